/*
 * Holds per-feature settings as parallel arrays of nine entries each, all indexed by the same
 * feature index. ConfigUpdater picks its feature's name, version and config file names, server
 * base URL and local directory from here by that index, so a new feature needs an entry at the
 * same position in every array.
 */
package com.teltario.configupdater;

public final class UpdateConfig {
    /**
     * Feature names, used in ConfigUpdater's log messages.
     */
    public static final String[] featureNames =
            { "X86-Compatibility", "Auto-Start advanced mode", "Auto-Start pure mode", "Force-uninstall", "Performance monitor",
              "APP2SD black list", "DozeMode white list", "PowerSaver audiomix white list", "PowerSaver white list"};

    static {
        String[] maintainers =
                { "Alex Doe", "Blake Roe", "Blake Roe", "Casey Poe", "Drew Moe", "Casey Poe", "Evan Loe", "Finn Koe",
                  "Finn Koe" };
    }

    /**
     * Per-feature 0 or 1 flags, in the same index order as featureNames.
     */
    public static final int[] enabledFlags = { 0, 1, 1, 1, 1, 1, 1, 1, 1 };
    public static final int[] defaultFlags = { 1, 0, 0, 1, 0, 1, 0, 0, 0 };
    /**
     * Version file fetched first from the server directory; its base and patch entries drive the
     * update.
     */
    public static final String[] versionFileNames =
            { "version.xml", "asm_advanced_mode_apps_version.xml", "asm_pure_mode_apps_version.xml", "force_uninstall_version.xml",
              "cmd_version.xml", "blacklist_app2sd_version.xml", "asus_doze_list_version.xml",
              "power_saving_audiomix_wakelock_app_white_list_version.xml", "power_saving_wakelock_app_white_list_version.xml" };

    /**
     * Each name serves both as the full base file on the server and as the local file name under
     * localDirs.
     */
    public static final String[] configFileNames =
            { "asus_check.xml", "asm_advanced_mode_apps.xml", "asm_pure_mode_apps.xml", "force_uninstall.xml", "commands.xml",
              "blacklist_app2sd.xml", "asus_doze_list.xml", "power_saving_audiomix_wakelock_app_white_list.xml",
              "power_saving_wakelock_app_white_list.xml"};

    /**
     * Used when debugging is off; start() appends the SDK level directly, so each URL ends with a
     * slash. Indices 1, 2 and 4, and 7 and 8, share a directory and differ only by file names.
     */
    public static final String[] baseUrls =
            { "http://config-server.example/Rel/X86/",
              "http://config-server.example/Rel/App/MobileManager/",
              "http://config-server.example/Rel/App/MobileManager/",
              "http://config-server.example/Rel/App/SysConfig/ForceUninstall/",
              "http://config-server.example/Rel/App/MobileManager/",
              "http://config-server.example/Rel/App/SysConfig/APP2SD/",
              "http://config-server.example/Rel/App/DozeMode/",
              "http://config-server.example/Rel/App/PowerSaver/",
              "http://config-server.example/Rel/App/PowerSaver/"};

    /**
     * Base URLs used instead of baseUrls when debugging is enabled.
     */
    public static final String[] cdnBaseUrls =
            { "http://staging-cdn.example/x86/", "http://staging-cdn.example/MobileManager/",
              "http://staging-cdn.example/MobileManager/", "http://staging-cdn.example/SysConfig/ForceUninstall/",
              "http://staging-cdn.example/MobileManager/", "http://staging-cdn.example/SysConfig/APP2SD/",
              "http://staging-cdn.example/DozeMode/", "http://staging-cdn.example/PowerSaver/",
              "http://staging-cdn.example/PowerSaver/"};

    public static final String[] versionPrefixes =
            { "", "asm_advanced_mode_apps_version", "asm_pure_mode_apps_version", "force_uninstall_version",
              "performance_monitor_version", "blacklist_app2sd_version", "asus_doze_list_version",
              "power_saving_audiomix_wakelock_app_version", "power_saving_wakelock_app_version"};

    /**
     * Joined directly with configFileNames, so entries end with a slash; indices 1 and 2, and 7
     * and 8, share a directory and rely on distinct file names.
     */
    public static final String[] localDirs =
            { "/data/system/houdini/", "/data/system/mobilemanager/", "/data/system/mobilemanager/", "/data/system/blacklist/",
              "/data/system/performancemonitor/", "/data/system/APP2SD/", "configs/", "/data/system/powersaver/",
              "/data/system/powersaver/"};

    public static final int[] builtInFlags = { 1, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Per-feature strings in the same index order, like the arrays below.
     */
    public static final String[] updateIntentActions =
            { "", "asus.intent.action.CDN_FILE_UPDATED", "asus.intent.action.CDN_FILE_UPDATED", "",
              "asus.intent.action.DUMP_CMD_UPDATED", "asus.intent.action.BLACKLIST_UPDATE",
              "asus.intent.action.DOZEMODE_WHITELIST_UPDATED", "com.teltario.powersaver.cdnupdate", "com.teltario.powersaver.cdnupdate"};

    public static final String[] targetPackages =
            { "", "com.teltario.mobilemanager", "com.teltario.mobilemanager", "", "com.teltario.sysmonitor", "", "com.android.settings",
              "com.teltario.powersaver", "com.teltario.powersaver"};
    public static final String[] serviceClassNames =
            { "", ".Initializer$InitializerService", ".Initializer$InitializerService", "", ".PerfMonitorService", "",
              ".fuelgauge.UpdateDozeModeWhiteListService", ".powerconsumption.SuspiciousAppDetectionService",
              ".powerconsumption.SuspiciousAppDetectionService"};
    /**
     * Per-feature commands, each "stop_" followed by a form of the feature's name.
     */
    public static final String[] stopCommands =
            { "stop_x86_compatibility", "stop_asm_advanced_mode", "stop_asm_pure_mode", "stop_force_uninstall",
              "stop_performance_monitor", "stop_blacklist_app2sd", "stop_asus_doze_list", "stop_power_saving_audiomix_wakelock_app",
              "stop_power_saving_wakelock_app" };

}
