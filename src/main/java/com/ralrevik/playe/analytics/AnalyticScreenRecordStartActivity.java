/*
 * Shows a titleless layout, starts Appsee recording through AnalyticsTracker and closes itself at
 * once; AnalyticsTracker.startScreenRecordActivity is what launches it.
 */
package com.ralrevik.playe.analytics;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.R;

// Short-lived activity that starts Appsee recording and closes itself right away.
public class AnalyticScreenRecordStartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.playe_analytics_screen_record_start);

        PlayeUtils.logError("[Appsee] Fake activity started");

        AnalyticsTracker.startAppseeRecording();

        finish();
    }
}
