/*
 * Receives the install callback for each reinstall started by ConfigUpdater and logs the package
 * name and result code.
 */
package com.teltario.configupdater;

import android.content.pm.IPackageInstallObserver;
import android.util.Log;

final class ReinstallObserver extends IPackageInstallObserver.Stub {
    ReinstallObserver(ConfigUpdater updater) {
    }

    @Override
    public final void packageInstalled(String packageName, int result) {
        Log.i("AsusConfigUpdater", packageName + " reinstalled!! > " + result);
    }
}
