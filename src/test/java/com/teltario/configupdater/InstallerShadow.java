/*
 * Gives the tests a package manager whose installed packages they set up through install and whose
 * installPackage calls they read back from installs. The static helper and the instance list meet
 * because both go through the shadow of the application's package manager.
 */
package com.teltario.configupdater;

import android.app.ApplicationPackageManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.IPackageInstallObserver;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageManager;

/** Test stand-in for the device's installer: records each installPackage call and reports success to its observer. */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class InstallerShadow extends ShadowApplicationPackageManager {
    /**
     * Each entry has the form "uri flags installerPackageName", added in call order; tests compare
     * or sort it directly.
     */
    final List<String> installs = new ArrayList<>();

    /** Makes a package installed, its code under /data/app/<name>. */
    static void install(String name, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.sourceDir = "/data/app/" + name;
        ((ShadowPackageManager) Shadow.extract(RuntimeEnvironment.getApplication().getPackageManager())).installPackage(info);
    }

    @Implementation
    @Override
    protected void installPackage(Uri packageUri, Object observer, int flags, String installerPackageName) {
        installs.add(packageUri + " " + flags + " " + installerPackageName);
        // Reports status 1 to the observer on the calling thread before returning, so the caller
        // sees the result at once.
        try {
            ((IPackageInstallObserver) observer).packageInstalled(installerPackageName, 1);
        } catch (RemoteException e) {
            // A RemoteException is rethrown unchecked so the test fails instead of going on
            // silently.
            throw new RuntimeException(e);
        }
    }
}
