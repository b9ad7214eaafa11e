package com.ralrevik.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.ralrevik.daemon.DaemonService;
import com.ralrevik.download.DownloadTask;
import com.ralrevik.download.JobManager;
import com.ralrevik.playe.PlayeService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

/** PlayeService's daemon and network receiver, and the download queue it runs its requests through. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void daemonRestartsTheServiceAndTheReceiverFollowsTheNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppUpdaterTest.startOnline(app);
        Intent daemon = shadowOf(app).getNextStartedService();
        assertEquals(DaemonService.class.getName(), daemon.getComponent().getClassName());
        shadowOf(app).clearStartedServices();

        Robolectric.buildService(DaemonService.class, daemon).create().startCommand(0, 1);
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(60000, alarm.getIntervalMs());
        assertEquals(DaemonService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(PlayeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertFalse(PlayeService.connected);
    }

    @Test
    public void failedAndOfflineDownloadsReportTheirStatus() throws Exception {
        PlayeService service = AppUpdaterTest.startOnline(RuntimeEnvironment.getApplication());
        JobManager jobs = ReflectionHelpers.getField(service, "jobManager");
        List<Integer> states = new ArrayList<>();
        DownloadTask.DownloadListener listener = new DownloadTask.DownloadListener() {
            @Override
            public void onError(int state, Object tag, Object task) {
                states.add(state);
            }

            @Override
            public void onComplete(int state, Object tag, Object task) {
            }
        };
        DownloadTask missing = new DownloadTask(1, listener, null);
        missing.setUrl("http://updates.example/apkupdate/playe-9.apk");
        jobs.submit(missing);
        AppUpdaterTest.await(() -> !states.isEmpty());
        assertEquals(List.of(1), states);
        assertFalse(new File(JobManager.cacheDir, String.valueOf(missing.fileId)).exists());

        PlayeService.connected = false;
        DownloadTask offline = new DownloadTask(2, listener, null);
        offline.setUrl("http://updates.example/apkupdate/playe-2.apk");
        jobs.submit(offline);
        assertEquals(List.of(1, 2), states);
    }
}
