package com.ralrevik.playe;

import android.content.Context;

import com.ralrevik.download.JobManager;

/**
 * The service's handle on the app updater. It starts the daily update check on creation (as
 * AppUpdater does); the update found is kept as a SettingsEntry (AppUpdater.SettingsEntry,
 * stored through PlayeApp.setSettingsStore).
 */
public class PlayeManager extends AppUpdater {

    public PlayeManager(JobManager jobManager, Context context) {
        super(jobManager, context);
    }

    /** Asks the update server now, without waiting for the next daily check. */
    public void refresh() {
        checkUpdate();
    }

    /** Drops the download receiver registered on the given context; called when the service ends. */
    public void detach(Context context) {
        unregister(context);
    }
}
