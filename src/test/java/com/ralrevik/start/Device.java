package com.ralrevik.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrevik.playe.PlayeService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/**
 * What Android does around the app and Robolectric leaves to its caller: PlayeService created for
 * bindService and handed the network state, a user who allows what the app asks, the activities
 * the app starts brought up in turn (the running task's top activity with them), the main looper
 * run in step with the clock.
 */
public final class Device {
    private Device() {
    }

    /** PlayeService as bindService gets it, after Android's sticky connectivity broadcast. */
    public static PlayeService startService() {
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
