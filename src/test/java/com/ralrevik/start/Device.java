package com.ralrevik.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.apksig.ApkVerifier;
import com.ralrevik.playe.PlayeService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * What Android does around the app and Robolectric leaves to its caller: PlayeService created for
 * bindService and handed the network state, a user who allows what the app asks, the activities
 * the app starts brought up in turn (the running task's top activity with them), its downloads
 * done, the app installed signed, the main looper run in step with the clock.
 */
public final class Device {
    private Device() {
    }

    /** What the app asked other apps to show (the installer, a browser, ...), in order. */
    public static final List<Intent> handedOn = new ArrayList<>();

    /** PlayeService as bindService gets it, after Android's sticky connectivity broadcast. */
    public static PlayeService startService() throws Exception {
        installSigned();
        handedOn.clear();
        // a new process: the storage paths an earlier test's application kept in statics are not this one's
        java.lang.reflect.Field dir = com.ralrevik.storage.PlayeDirectory.class.getDeclaredField("playeDirPath");
        dir.setAccessible(true);
        dir.set(null, null);
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        PlayeService service = Robolectric.buildService(PlayeService.class).create().get();
        // Android delivers it after onCreate; Robolectric would inside registerReceiver
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                w.broadcastReceiver.onReceive(service, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                break;
            }
        }
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayeService.class), service.onBind(null));
        return service;
    }

    /** The app as installed: signed with the build's app key (target/update/sign.cer, stubs/server/update.sh). */
    static void installSigned() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(Files.readAllBytes(Paths.get("target/update/sign.cer")))};
    }

    /**
     * Android's download manager: each download the app queued is fetched to its destination and
     * announced done; a package is checked as Android checks one (apksig, which verifies what Robolectric
     * cannot on a JVM), so the app's package manager reads its version and signers.
     */
    static void download() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager manager = app.getSystemService(DownloadManager.class);
        for (long id = 0; shadowOf(manager).getRequest(id) != null; id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
            if (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
                continue;
            }
            File file = new File(request.getDestination().getPath());
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            PackageInfo archive = app.getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
            ApkVerifier.Result checked = new ApkVerifier.Builder(file).build().verify();
            if (archive != null && checked.isVerified()) {
                List<Signature> signers = new ArrayList<>();
                for (X509Certificate c : checked.getSignerCertificates()) {
                    signers.add(new Signature(c.getEncoded()));
                }
                archive.signatures = signers.toArray(new Signature[0]);
                shadowOf(app.getPackageManager()).setPackageArchiveInfo(file.getPath(), archive);
            }
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }

    /** The manifest's launcher activity, started as the home screen starts it. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        top(new ComponentName(app, name));
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup();
    }

    /**
     * Runs the app until done says so (false after timeoutMs): the main looper, its clock in step
     * with the network threads, permission requests allowed, each started activity brought up
     * over the last one. Returns the controller of the activity in front.
     */
    public static ActivityController<? extends Activity> run(ActivityController<? extends Activity> front,
            long timeoutMs, Predicate<Activity> done) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (long end = System.currentTimeMillis() + timeoutMs; !done.test(front.get()); ) {
            if (System.currentTimeMillis() > end) {
                return null;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            download();
            ShadowActivity shadow = shadowOf(front.get());
            ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
            if (asked != null && app.checkSelfPermission(asked.requestedPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                // Android grants the group the app asks in: storage reads come with writes
                shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                int[] granted = new int[asked.requestedPermissions.length];
                java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                front.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            }
            Intent next = shadow.getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                ActivityController<? extends Activity> started = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                front.pause();
                top(next.getComponent());
                started.setup();
                front.stop();
                if (front.get().isFinishing()) {
                    front.destroy();
                }
                front = started;
            } else if (next != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                handedOn.add(next); // (a permission request is answered above)
            }
        }
        return front;
    }

    /** The running task's top activity, as ActivityManager tells the app (PlayeApp.checkForeground asks on each resume). */
    public static void top(ComponentName activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setTasks(List.of(task));
    }

    /** The views under root that are shown, in drawing order: their tags, or their texts (TextViews). */
    public static List<Object> shown(View root, boolean texts) {
        List<Object> out = new ArrayList<>();
        if (root.isShown()) {
            if (texts && root instanceof TextView && ((TextView) root).getText().length() > 0) {
                out.add(((TextView) root).getText().toString());
            } else if (!texts && root.getTag() != null) {
                out.add(root.getTag());
            }
            for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(shown(((ViewGroup) root).getChildAt(i), texts));
            }
        }
        return out;
    }
}
