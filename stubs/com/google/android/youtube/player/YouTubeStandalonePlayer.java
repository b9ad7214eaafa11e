/*
 * Stand-in for the YouTube Android Player API's YouTubeStandalonePlayer
 * (com.google.android.youtube.player), which is not served. No player: createVideoIntent returns a
 * plain view intent for the video id (start time, autoplay and lightbox ride along as extras);
 * whatever activity handles it plays the video, if any does.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeStandalonePlayer {

    private YouTubeStandalonePlayer() {
    }

    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId,
            int timeMillis, boolean autoplay, boolean lightboxMode) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId))
                .putExtra("start_time_millis", timeMillis)
                .putExtra("autoplay", autoplay)
                .putExtra("lightbox_mode", lightboxMode);
    }
}
