/*
 * Checks ConfigUpdater rules in isolation under Robolectric: which pending packages get
 * reinstalled, where the downloaded base file lands, and which patches a version file yields. The
 * reinstall test reaches the private pendingPackages set and the private reinstallPackages method
 * by reflection, so renaming either one breaks it.
 */
package com.teltario.configupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.pm.PackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstallerShadow.class)
public class RulesTest {
    @Test
    public void reinstallsOnlyInstalledPackagesWhoseVersionMatches() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        InstallerShadow.install("p.exact", "1.0");
        InstallerShadow.install("p.any", "9");
        InstallerShadow.install("p.prefix", "1.2.5");
        InstallerShadow.install("p.longer", "1.20.0");
        InstallerShadow.install("p.other", "2.0");
        ConfigUpdater updater = new ConfigUpdater(RuntimeEnvironment.getApplication(), 1, false);
        Field pending = ConfigUpdater.class.getDeclaredField("pendingPackages");
        pending.setAccessible(true);
        ((Set) pending.get(updater)).addAll(Arrays.asList(new PackageEntry("p.exact", "1.0", ""),
                new PackageEntry("p.any", "*", ""), new PackageEntry("p.prefix", "1.2.*", ""),
                new PackageEntry("p.longer", "1.2.*", ""), new PackageEntry("p.other", "1.0", ""),
                new PackageEntry("p.missing", "*", "")));
        Method reinstall = ConfigUpdater.class.getDeclaredMethod("reinstallPackages");
        reinstall.setAccessible(true);
        reinstall.invoke(updater);
        InstallerShadow installer = Shadow.extract(pm);
        // Sorting makes the check independent of the set's iteration order.
        installer.installs.sort(null);
        // An exact 1.0 matches, * matches any installed version, 1.2.* matches 1.2.5 but not
        // 1.20.0, 2.0 differs from 1.0, and p.missing is skipped because it is not installed.
        assertEquals(Arrays.asList("file:///data/app/p.any 2 p.any", "file:///data/app/p.exact 2 p.exact",
                "file:///data/app/p.prefix 2 p.prefix"), installer.installs);
    }

    @Test
    public void downloadedBaseIsTheFileThatConfigFileReads() {
        for (int i = 0; i < UpdateConfig.localDirs.length; i++) {
            // The concatenated string and the File path agree only when each localDirs entry ends
            // with a slash, since File inserts its own separator.
            assertEquals(UpdateConfig.localDirs[i] + UpdateConfig.configFileNames[i],
                    new File(UpdateConfig.localDirs[i], UpdateConfig.configFileNames[i]).getPath());
        }
    }

    @Test
    public void versionFileListsOnlyNewerPatchesOfTheSameBase() {
        // The current base is 4 and the current patch is 5, so the listed base 4 is not new and
        // only patch 6 is newer.
        VersionParser parser = new VersionParser("<?xml version=\"1.0\"?><base>4</base><patch>5</patch><patch>6</patch>", "4", "5");
        assertFalse(parser.hasNewBase);
        assertEquals(Arrays.asList("6"), parser.newPatches);
    }
}
