/*
 * Keeps one feature's local package list in step with a server copy and reinstalls the packages it
 * affects. start() picks a server directory from the base URL, SDK level and device model, fetches
 * the version file and lets VersionParser compare it with the base and version held by the local
 * ConfigFile. A newer base is downloaded whole and reloaded, then each newer patch's additions and
 * removals are applied in order. Every entry touched on the way collects in pendingPackages, and
 * if anything changed the file is saved and matching installed packages are reinstalled. The
 * private steps rely on start() having set currentUrl and patchNames first.
 */
package com.teltario.configupdater;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemProperties;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ConfigUpdater {
    /**
     * Server directory chosen by start(), ending in a separator; downloadBaseFile() and
     * applyPatches() append file names to it.
     */
    private String currentUrl;
    /**
     * Index into every parallel UpdateConfig array, selecting this feature's names, URLs and local
     * paths.
     */
    private int featureIndex;
    private boolean debugEnabled;
    private ConfigFile configFile;
    private String baseServerUrl;
    private Context mContext;
    /**
     * Patch identifiers newer than the local version, in version-file order; null until start()
     * assigns them.
     */
    private List<String> patchNames = null;
    /**
     * Entries from a new base and from every patch, additions and removals alike; the HashSet
     * keeps one copy per package name and versionName pair, since PackageEntry equality ignores
     * the entry text.
     */
    private Set<PackageEntry> pendingPackages = new HashSet<>();
    private PackageManager packageManager;
    /**
     * SDK level from the system property, "0" if unset; it becomes a path segment of the server
     * URL.
     */
    private final String sdkVersion = SystemProperties.get("ro.build.version.sdk", "0");
    private final String deviceModel = SystemProperties.get("ro.product.model", "UNKNOWN");

    /**
     * Reads the local config file at once; when it does not exist ConfigFile keeps base and
     * version at "0", so a server base other than "0" counts as new.
     */
    public ConfigUpdater(Context context, int featureIndex, boolean debugEnabled) {
        this.featureIndex = featureIndex;
        this.mContext = context;
        this.debugEnabled = debugEnabled;
        this.baseServerUrl = this.debugEnabled ? UpdateConfig.cdnBaseUrls[this.featureIndex] : UpdateConfig.baseUrls[this.featureIndex];
        this.configFile = new ConfigFile(UpdateConfig.localDirs[this.featureIndex] + UpdateConfig.configFileNames[this.featureIndex]);
        this.packageManager = this.mContext.getPackageManager();
    }

    /**
     * Fetches the full config file, with up to three attempts 30 seconds apart, and returns true
     * once it is stored and reloaded. A missing body, or one not starting with the XML declaration
     * marker, counts as a failed attempt. After saving, configFile is replaced by a fresh parse of
     * the new file, so later patches build on the new base, and all its entries join
     * pendingPackages.
     */
    private boolean downloadBaseFile() {
        int retries = 0;
        while (retries < 3) {
            try {
                Log.i("AsusConfigUpdater", UpdateConfig.featureNames[this.featureIndex] + " ,get base file: " +
                        this.currentUrl + UpdateConfig.configFileNames[this.featureIndex]);
                String baseContent = httpGet(this.currentUrl + UpdateConfig.configFileNames[this.featureIndex]);
                File localDir = new File(UpdateConfig.localDirs[this.featureIndex]);
                if (baseContent != null) {
                    if (baseContent.startsWith("<?")) {
                        if (this.debugEnabled) {
                            Log.d("AsusConfigUpdater", UpdateConfig.featureNames[this.featureIndex] + ", " +
                                    UpdateConfig.configFileNames[this.featureIndex] + "\n---\n" + baseContent + "\n---");
                        }
                        FileOutputStream fos = null;
                        try {
                            // A new directory gets read and search permission for all users; an
                            // existing one is left as it is.
                            if (!localDir.exists()) {
                                localDir.mkdirs();
                                localDir.setExecutable(true, false);
                                localDir.setReadable(true, false);
                            }
                            File baseFile = new File(localDir, UpdateConfig.configFileNames[this.featureIndex]);
                            fos = new FileOutputStream(baseFile);
                            // The FileOutputStream has already created the file, so the read
                            // permission for all users applies to it.
                            baseFile.setReadable(true, false);
                            fos.write(baseContent.getBytes());
                            fos.close();
                        } catch (Exception e) {
                            if (fos != null) {
                                fos.close();
                            }
                            throw e;
                        }
                        this.configFile = new ConfigFile(UpdateConfig.localDirs[this.featureIndex] + UpdateConfig.configFileNames[this.featureIndex]);
                        this.pendingPackages.addAll(this.configFile.getPackages());
                    } else {
                        throw new Exception("The format of Base file is not correct.");
                    }
                } else {
                    throw new Exception("No Base file!!");
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                retries++;
                try {
                    Thread.sleep(30000L);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }
        Log.w("AsusConfigUpdater", UpdateConfig.featureNames[this.featureIndex] + ", retry " + retries + " times failed.");
        return false;
    }

    /**
     * Applies each patch in order, with up to three fetch attempts each, and returns true if at
     * least one was applied. Both lists of a patch join pendingPackages, and ConfigFile.applyPatch
     * sets the version to the patch name, removes entries equal by package name and versionName,
     * then appends the additions.
     */
    private boolean applyPatches() {
        boolean patchApplied = false;
        for (int i = 0; i < this.patchNames.size(); i++) {
            String patchFileName = this.patchNames.get(i) + ".xml";
            int retries = 0;
            while (retries < 3) {
                try {
                    Log.i("AsusConfigUpdater", UpdateConfig.featureNames[this.featureIndex] + ", get patch file: " +
                            this.currentUrl + patchFileName);
                    String patchContent = httpGet(this.currentUrl + patchFileName);
                    if (patchContent != null) {
                        if (patchContent.startsWith("<?")) {
                            PatchParser patchParser = new PatchParser(patchContent);
                            this.pendingPackages.addAll(patchParser.additions);
                            this.pendingPackages.addAll(patchParser.removals);
                            this.configFile.applyPatch(this.patchNames.get(i), patchParser.additions, patchParser.removals);
                            patchApplied = true;
                        } else {
                            throw new Exception("The format of Increment file is not correct.");
                        }
                    } else {
                        throw new Exception("No Increment file!!");
                    }
                    // Success leaves the retry loop with retries below three, so the check after
                    // it lets the next patch run.
                    break;
                } catch (Exception e) {
                    Log.w("AsusConfigUpdater", UpdateConfig.featureNames[this.featureIndex] + ", " + e);
                    retries++;
                    try {
                        Thread.sleep(30000L);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
            }
            // Three failures stop the whole sequence, so no later patch is applied over a gap.
            // Example: local version 3 with patches 4, 5, 6 listed; if patch 5 fails three times,
            // 4 is applied, the version stays 4 and 6 is not fetched.
            if (retries >= 3) {
                Log.w("AsusConfigUpdater", UpdateConfig.featureNames[this.featureIndex] + ", retry " + retries + " times failed.");
                break;
            }
        }
        return patchApplied;
    }

    /**
     * For each pending entry that is installed with a matching versionName, asks the package
     * manager to reinstall it from its own APK path with the replace-existing flag. Packages not
     * installed are skipped, and each install result goes to a ReinstallObserver.
     */
    private void reinstallPackages() {
        if (this.debugEnabled) {
            Log.d("AsusConfigUpdater", UpdateConfig.configFileNames[this.featureIndex] + ", finish HTTP GET for new asus_check.xml");
        }
        if (!this.pendingPackages.isEmpty()) {
            Log.i("AsusConfigUpdater", UpdateConfig.configFileNames[this.featureIndex] + ", start to reinstall packages");
            for (PackageEntry entry : this.pendingPackages) {
                PackageInfo pkgInfo;
                try {
                    pkgInfo = this.packageManager.getPackageInfo(entry.packageName, 0);
                    Log.i("AsusConfigUpdater", UpdateConfig.featureNames[this.featureIndex] + ", " + pkgInfo.applicationInfo.packageName + " exists!");
                } catch (PackageManager.NameNotFoundException e) {
                    if (this.debugEnabled) {
                        e.printStackTrace();
                    }
                    continue;
                }
                if (pkgInfo != null && pkgInfo.versionName != null) {
                    String installedVersion = pkgInfo.versionName;
                    String xmlVersion = entry.versionName;
                    boolean versionMatch = false;
                    // A "*" in the listed version acts as a wildcard: leading "*" matches any version,
                    // otherwise the part before it is compared as a prefix.
                    int starIndex = xmlVersion.indexOf("*");
                    // Example: listed "2.1.*" gives starIndex 4 and prefix "2.1.", so installed
                    // "2.1.7" matches while "2.10.0" does not.
                    if (starIndex > 0) {
                        versionMatch = installedVersion.startsWith(xmlVersion.substring(0, starIndex));
                    } else if (starIndex == 0) {
                        versionMatch = true;
                    } else {
                        versionMatch = installedVersion.equals(xmlVersion);
                    }
                    if (versionMatch) {
                        // sourceDir is the installed APK file, so the package is reinstalled from
                        // the file it already runs from.
                        String codePath = pkgInfo.applicationInfo.sourceDir;
                        ReinstallObserver observer = new ReinstallObserver(this);
                        this.packageManager.installPackage(Uri.parse("file://" + codePath), observer, PackageManager.INSTALL_REPLACE_EXISTING, pkgInfo.packageName);
                    } else {
                        Log.i("AsusConfigUpdater", UpdateConfig.featureNames[this.featureIndex] + ", the versionName doesn't match, so skip the re-installation");
                    }
                }
            }
        }
    }

    /**
     * Returns the response body as one string, or null on a non-200 status or any IOException,
     * which includes a malformed URL. Lines are joined without their line breaks.
     */
    private String httpGet(String urlString) {
        StringBuilder sb = new StringBuilder();
        String result = null;
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    sb.append(line);
                }
                reader.close();
                result = sb.toString();
            } else {
                Log.w("AsusConfigUpdater", UpdateConfig.featureNames[this.featureIndex] + ", get entity of " + urlString + " failed !!!  response code: " + responseCode);
            }
            connection.disconnect();
        } catch (IOException e) {
            Log.w("AsusConfigUpdater", UpdateConfig.featureNames[this.featureIndex] + ", get entity of " + urlString + " failed !!!  Err: " + e.getMessage());
        }
        return result;
    }

    /**
     * Runs one update pass, retried up to three times 30 seconds apart when any step throws; a
     * pass that completes returns at once.
     */
    public final void start() {
        int retries = 0;
        while (retries < 3) {
            try {
                // Example: a base URL ending in "PowerSaver/", SDK "23" and model "M1" give a
                // directory ending in "PowerSaver/23/M1/"; File.separator is "/" on Android.
                this.currentUrl = this.baseServerUrl + this.sdkVersion + File.separator + this.deviceModel + File.separator;
                Log.i("AsusConfigUpdater", UpdateConfig.featureNames[this.featureIndex] + ", query " +
                        this.currentUrl + UpdateConfig.versionFileNames[this.featureIndex]);
                String versionContent = httpGet(this.currentUrl + UpdateConfig.versionFileNames[this.featureIndex]);
                if (versionContent == null) {
                    // Without a model-specific version file the SDK-level directory is tried, and
                    // currentUrl then stays there for the base and patch downloads.
                    this.currentUrl = this.baseServerUrl + this.sdkVersion + File.separator;
                    Log.i("AsusConfigUpdater", UpdateConfig.featureNames[this.featureIndex] + ", no Version file, using fallback URL: " +
                            this.currentUrl + UpdateConfig.versionFileNames[this.featureIndex]);
                    versionContent = httpGet(this.currentUrl + UpdateConfig.versionFileNames[this.featureIndex]);
                    if (versionContent == null) {
                        Log.w("AsusConfigUpdater", UpdateConfig.featureNames[this.featureIndex] + ", no Version file!!");
                        throw new Exception("No Version file!!");
                    }
                }
                if (this.debugEnabled) {
                    Log.d("AsusConfigUpdater", UpdateConfig.featureNames[this.featureIndex] + ", " +
                            UpdateConfig.versionFileNames[this.featureIndex] + "\n---\n" + versionContent + "\n---");
                }
                // A non-numeric patch or local version throws NumberFormatException from here,
                // which lands in the catch below and triggers a retry.
                VersionParser versionParser = new VersionParser(versionContent,
                        this.configFile.getBaseVersion(), this.configFile.getVersion());
                boolean isNewBase = versionParser.hasNewBase;
                this.patchNames = versionParser.newPatches;
                boolean configChanged = false;
                // The base is fetched before the patches so they apply to its entries; the patch
                // list was computed against the version read before that download.
                if (isNewBase) {
                    configChanged = downloadBaseFile();
                }
                if (this.patchNames != null && !this.patchNames.isEmpty()) {
                    configChanged |= applyPatches();
                }
                // save() rewrites the whole file from memory before the reinstall step; when
                // nothing changed, neither runs.
                if (configChanged) {
                    this.configFile.save();
                    reinstallPackages();
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                retries++;
                try {
                    Thread.sleep(30000L);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }
        Log.w("AsusConfigUpdater", UpdateConfig.featureNames[this.featureIndex] + ", retry " + retries + " times failed.");
    }
}
