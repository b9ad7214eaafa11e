/*
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult
 * (com.google.android.youtube.player), which is not served: the one result the app names, with a
 * plain dialog that says so.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SERVICE_MISSING("No YouTube app is installed to play this video.");

    private final String message;

    YouTubeInitializationResult(String message) {
        this.message = message;
    }

    /** The request code is kept for the caller's signature; the dialog starts nothing. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
