/*
 * Runs the app's background work under Robolectric against a StandInServer shared by the class:
 * PlayeService making its folders, starting DaemonService and following the network through its
 * receiver, the update check and the download and install of the new package, the crash log and
 * its upload, the download queue's error reports, the first-launch shortcut, the screen-record
 * page and a denied camera permission. Private fields such as the service's manager and job
 * manager are reached through ReflectionHelpers. Static state the app keeps per process is cleared
 * before and after each test, and startOnline is the common way to bring the service up with
 * storage and network in place.
 */
package com.ralrevik.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.ralrevik.activity.SplashActivity;
import com.ralrevik.daemon.DaemonService;
import com.ralrevik.download.DownloadTask;
import com.ralrevik.download.JobManager;
import com.ralrevik.download.MultipartUploadTask;
import com.ralrevik.playe.AppUpdater;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeManager;
import com.ralrevik.playe.PlayeService;
import com.ralrevik.playe.R;
import com.ralrevik.playe.analytics.AnalyticScreenRecordStartActivity;
import com.ralrevik.playe.analytics.AnalyticsTracker;
import com.ralrevik.playe.userprofile.UserProfile;
import com.ralrevik.storage.PlayeDirectory;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

/**
 * Background jobs: the service (folders, daemon, network receiver, download queue), the app update,
 * the crash log, the first-launch shortcut, the screen-record page and a denied permission.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    static StandInServer server;
    /**
     * Robolectric's application for the current test.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Each test has its own external storage and network; the app keeps them once per process. */
    @Before
    @After
    public void forgetProcessState() {
        // Clearing the cached path makes ensurePlayeDir work it out again on this test's external
        // storage.
        ReflectionHelpers.setStaticField(PlayeDirectory.class, "playeDirPath", null);
        PlayeService.connected = false;
    }

    /**
     * Order matters: storage is mounted and permissions granted before the service is created, and
     * the connectivity broadcast goes out after, so the receiver it registers is there to set
     * connected when the looper runs.
     */
    PlayeService startOnline() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        PlayeService service = Robolectric.buildService(PlayeService.class).create().get();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertTrue(PlayeService.connected);
        return service;
    }

    /**
     * Polls done up to 100 times, each time sleeping 50 ms and advancing the main looper by 100
     * ms; it never fails on its own, so callers assert the state afterwards.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void newerVersionIsStoredDownloadedAndHandedToTheInstaller() throws Exception {
        PlayeManager manager = ReflectionHelpers.getField(startOnline(), "manager");
        // Five seconds of looper time lets the first update check, which is scheduled rather than
        // run at once, go out.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); // the first check
        await(() -> PlayeApp.instance.getSettingsStore() != null);
        AppUpdater.SettingsEntry update = PlayeApp.instance.getSettingsStore();
        // The server offers version 2 with its package URL and change text.
        assertEquals(2, update.versionCode);
        assertEquals("http://updates.example/apkupdate/playe-2.apk", update.url);
        assertEquals("Faster checkout", update.content);

        manager.installDownloadedUpdate();
        // The first id in the manager's downloadIds is the one installDownloadedUpdate just queued
        // with the system DownloadManager.
        long id = ReflectionHelpers.<List<Long>>getField(manager, "downloadIds").get(0);
        DownloadManager.Request request =
                shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
        // The update is saved as playe.apk in the app's own folder.
        File apk = new File(PlayeDirectory.ensurePlayeDir(), "playe.apk");
        assertEquals(update.url, shadowOf(request).getUri().toString());
        assertEquals(apk.getPath(), shadowOf(request).getDestination().getPath());

        // the system's download finishes: a package of this app, signed like it
        Files.write(apk.toPath(), "package version 2".getBytes());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The archive and the installed app are given the same package name and the same signature
        // array, so the downloaded file matches the running app on both counts.
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] {new Signature("abcd")};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                archive.signatures;
        // The completion broadcast carries the queued id, which is how the finished download is
        // matched to the update.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets a content URI from the file provider, not a file path.
        assertEquals("content://com.ralrevik.playe.fileProvider/playe/playe.apk", install.getDataString());
    }

    @Test
    public void sameVersionIsNoUpdate() throws Exception {
        // Raising the installed versionCode to 2 makes it equal to the version the server offers.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        PlayeManager manager = ReflectionHelpers.getField(startOnline(), "manager");
        manager.refresh();
        // The check time being set shows that a check ran, while no settings entry being stored
        // shows that no update was found.
        await(() -> PlayeApp.instance.getCheckUpdateTime() != 0);
        assertNotEquals(0, PlayeApp.instance.getCheckUpdateTime());
        assertNull(PlayeApp.instance.getSettingsStore());
    }

    @Test
    public void crashIsLoggedAndUploadedOnTheNextStart() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The exception is thrown on a plain thread with no handler of its own, so the test
        // expects it to reach the app's default handler, which writes the log; join waits for that
        // before the file is read.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("checkout broke");
        });
        crashing.start();
        crashing.join();
        File log = new File(PlayeApp.instance.getUploadFilePath());
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("IllegalStateException: checkout broke"));

        // Starting the service with a network is what sends the saved log.
        startOnline();
        await(() -> !log.exists());
        assertFalse(log.exists());
        // The first feedback form the server received holds the log text and the crash marker.
        Map<String, String> sent = server.shop().feedback.get(0);
        assertEquals(text, sent.get("upload"));
        assertEquals("crash-playe", sent.get("msg"));
        // the device's ids and the user's e-mail go over https only
        assertTrue(server.requests.stream().anyMatch(u -> u.startsWith("https://api.feedback.example") && u.contains("/chat/feedback")));
        assertFalse(server.requests.stream().anyMatch(u -> u.startsWith("http://api.feedback.example")));
    }

    @Test
    public void logIsKeptWhenTheUploadGetsNoReply() throws Exception {
        File log = new File(PlayeApp.instance.getUploadFilePath());
        // A log is left from a previous run before the service starts.
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "crash".getBytes());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With the server down the upload gets no reply.
        server.stop();
        try {
            startOnline();
            // Exactly one MultipartUploadTask is alive while the upload runs, and it leaves
            // instances when it ends.
            assertEquals(1, MultipartUploadTask.instances.size());
            await(MultipartUploadTask.instances::isEmpty);
            assertTrue(log.exists());
        } finally {
            // Restarted in finally so later tests still have a server and the @AfterClass stop has
            // one to stop.
            server = StandInServer.start();
        }
    }

    @Test
    public void serviceMakesItsFoldersDaemonRestartsItReceiverFollowsTheNetwork() {
        startOnline();
        // Each of these folders exists under the app folder once the service has started.
        for (String dir : new String[] {"slider", ".user", ".other", "productlist", "productdetail"}) {
            assertTrue(new File(PlayeDirectory.ensurePlayeDir(), dir).isDirectory());
        }
        // The service starts DaemonService; clearing the started services afterwards makes the
        // next check see only what the daemon starts.
        Intent daemon = shadowOf(app).getNextStartedService();
        assertEquals(DaemonService.class.getName(), daemon.getComponent().getClassName());
        shadowOf(app).clearStartedServices();

        // Flags 0 and start id 1.
        Robolectric.buildService(DaemonService.class, daemon).create().startCommand(0, 1);
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The daemon schedules itself every 60000 ms, one minute, through an alarm whose intent
        // names DaemonService.
        assertEquals(60000, alarm.getIntervalMs());
        assertEquals(DaemonService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The daemon's start command starts PlayeService again.
        assertEquals(PlayeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marking the mobile network as disconnected and sending the broadcast again makes the
        // receiver clear connected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertFalse(PlayeService.connected);
    }

    @Test
    public void failedAndOfflineDownloadsReportTheirStatus() throws Exception {
        PlayeService service = startOnline();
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
        // The URL names a package the server does not have, so the download fails.
        DownloadTask missing = new DownloadTask(1, listener, null);
        missing.setUrl("http://updates.example/apkupdate/playe-9.apk");
        jobs.submit(missing);
        await(() -> !states.isEmpty());
        // The test expects exactly one error, with state 1, and no cache file left under the
        // task's fileId.
        assertEquals(List.of(1), states);
        assertFalse(new File(JobManager.cacheDir, String.valueOf(missing.fileId)).exists());

        // With connected false the error comes back during submit itself, before any wait, with
        // state 2.
        PlayeService.connected = false;
        DownloadTask offline = new DownloadTask(2, listener, null);
        offline.setUrl("http://updates.example/apkupdate/playe-2.apk");
        jobs.submit(offline);
        assertEquals(List.of(1, 2), states);
    }

    @Test
    public void firstLaunchAsksTheLauncherForOneShortcut() {
        Robolectric.buildActivity(SplashActivity.class).create();
        // A second launch of the splash page must not send the shortcut again.
        Robolectric.buildActivity(SplashActivity.class).create();
        long shortcuts = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count();
        assertEquals(1, shortcuts);
        // The shortcut is expected to be the first broadcast sent; its launch intent opens
        // SplashActivity and its name is the app_name string.
        Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
        Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(app.getString(com.zxing.R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    }

    @Test
    public void screenRecordPageStartsRecordingAndCloses() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // The tracker starts the record page from the given activity.
        AnalyticsTracker.startScreenRecordActivity(page);
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(AnalyticScreenRecordStartActivity.class.getName(), started.getComponent().getClassName());
        Activity record = Robolectric.buildActivity(AnalyticScreenRecordStartActivity.class, started).create().get();
        // Creating the page is enough for it to finish.
        assertTrue(record.isFinishing());
    }

    @Test
    public void deniedCameraShowsTheDenialAndTakesNoPhoto() {
        UserProfile profile = Robolectric.buildActivity(UserProfile.class).setup().get();
        profile.findViewById(R.id.txAvatarPhoto).performClick();
        // Tapping the avatar photo asks for the camera first instead of taking a picture.
        assertEquals(Manifest.permission.CAMERA, shadowOf(profile).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1 and a denial, as the system would deliver them.
        profile.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        // The toast names the denied permission.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(Manifest.permission.CAMERA));
        // Every started activity is drained, and none may be the camera capture.
        for (Intent i; (i = shadowOf(profile).getNextStartedActivity()) != null; ) {
            assertNotEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, i.getAction());
        }
    }
}
