/*
 * Keeps one eagerly created instance that guards Appsee start, pause and resume with a single
 * recordingStarted flag. The first start call picks the test or production API key from string
 * resources, tags the session with the customer ID when the profile has one, and registers a
 * listener that only logs session and screen events. Later start calls are ignored, and pause or
 * resume do nothing until a start has gone through. AnalyticsTracker's static methods call these
 * package-private methods.
 */
package com.ralrevik.playe.analytics;

import com.appsee.Appsee;
import com.appsee.AppseeListener;
import com.appsee.AppseeScreenDetectedInfo;
import com.appsee.AppseeSessionEndedInfo;
import com.appsee.AppseeSessionEndingInfo;
import com.appsee.AppseeSessionStartedInfo;
import com.appsee.AppseeSessionStartingInfo;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.R;
import com.ralrevik.user.UserProfile2;

class AppseeRecorder {

    /**
     * Created when the class loads, so getInstance never returns null and every caller shares the
     * same flag.
     */
    private static AppseeRecorder instance = new AppseeRecorder();

    static AppseeRecorder getInstance() {
        return instance;
    }

    /**
     * Each callback only writes a log line; none of them changes the recording state.
     */
    private AppseeListener listener = new AppseeListener() {

        @Override
        public void onAppseeSessionStarting(AppseeSessionStartingInfo info) {
            PlayeUtils.logError("[Appsee] Event: Session Starting");
        }

        @Override
        public void onAppseeSessionStarted(AppseeSessionStartedInfo info) {
            PlayeUtils.logError("[Appsee] Event: Session Started");
        }

        @Override
        public void onAppseeSessionEnding(AppseeSessionEndingInfo info) {
            PlayeUtils.logError("[Appsee] Event: Session Ending");
        }

        @Override
        public void onAppseeSessionEnded(AppseeSessionEndedInfo info) {
            PlayeUtils.logError("[Appsee] Event: Session Ended");
        }

        @Override
        public void onAppseeScreenDetected(AppseeScreenDetectedInfo info) {
            PlayeUtils.logError("[Appsee] Event: Screen " + info.getScreenName());
        }
    };

    /**
     * Set once and never cleared in this class, so after the first start, pause and resume are
     * always forwarded to Appsee and any later start is refused.
     */
    private boolean recordingStarted = false;
    private AppseeRecorder() {
    }

    void startRecording(boolean useTestAPIKey) {
        if (!recordingStarted) {
            // The flag is set before Appsee.start, so a second call is ignored even if this one
            // fails partway through.
            recordingStarted = true;
            if (useTestAPIKey) {
                PlayeUtils.logError("[Appsee] Start (test) record");
                Appsee.start(PlayeApp.instance.getString(R.string.com_appsee_apikey_test));
            } else {
                PlayeUtils.logError("[Appsee] Start record");
                Appsee.start(PlayeApp.instance.getString(R.string.com_appsee_apikey));
            }

            // The user ID is read only here, at start, so a profile that gains a customerId later
            // is not passed to Appsee by this class.
            UserProfile2 profile = PlayeApp.instance.getProfile();
            if (profile != null && profile.customerId != null) {
                Appsee.setUserId(profile.customerId);
            } else {
                PlayeUtils.logError("[Appsee] Missing user ID");
            }

            // Registered only inside the first-start branch, so the listener is added once.
            Appsee.addAppseeListener(listener);

        } else {
            PlayeUtils.logError("[Appsee] Already started. Ignoring command: Start recording");
        }
    }

    void pauseRecording() {
        if (!recordingStarted) {
            PlayeUtils.logError("[Appsee] Not started. Ignoring command: Pause recording");
        } else {
            PlayeUtils.logError("[Appsee] Pause record");
            Appsee.pause();
        }
    }

    void resumeRecording() {
        if (!recordingStarted) {
            PlayeUtils.logError("[Appsee] Not started. Ignoring command: Resume recording");
        } else {
            PlayeUtils.logError("[Appsee] Resume record");
            Appsee.resume();
        }
    }
}
