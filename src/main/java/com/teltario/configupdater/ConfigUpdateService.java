/*
 * Handles each start intent on the IntentService worker thread by starting a ConfigUpdater for
 * every index whose UpdateConfig.enabledFlags entry equals 1, passing that index and whether the
 * build is debuggable.
 */
package com.teltario.configupdater;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;

public final class ConfigUpdateService extends IntentService {
    static final boolean DEBUG = Build.IS_DEBUGGABLE;

    public ConfigUpdateService() {
        super("ConfigUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        for (int i = 0; i < UpdateConfig.enabledFlags.length; i++) {
            if (UpdateConfig.enabledFlags[i] == 1) {
                new ConfigUpdater(this, i, DEBUG).start();
            }
        }
    }
}
