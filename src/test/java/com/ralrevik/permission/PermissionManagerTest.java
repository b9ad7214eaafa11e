/*
 * Checks, under Robolectric, how PermissionManager answers permission queries and requests, and
 * how a PermissionCallback turns per-permission results into callbacks. Both manager tests use the
 * same singleton from getInstance, so each test grants what it needs through the application's
 * shadow. Before each check of the recorded events, the test drains the main looper so that any
 * callback posted there has run.
 */
package com.ralrevik.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermissionManagerTest {

    /**
     * Records each callback as a string in call order, so one assertEquals can compare the whole
     * sequence; a denial carries its permission name, so two denials stay distinct.
     */
    static class Recorder extends PermissionCallback {
        final List<String> events = new ArrayList<>();

        @Override
        public void onAllPermissionsGranted() {
            events.add("granted");
        }

        @Override
        public void onPermissionDenied(String permission) {
            events.add("denied " + permission);
        }
    }

    @Test
    public void hasPermissionFollowsGrantsAndUnknownNames() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionManager manager = PermissionManager.getInstance();
        // A null context is answered false, while a custom name the platform does not declare is
        // answered true for a real activity; the request test below relies on the same rule.
        assertFalse(manager.hasPermission(null, "com.example.OWN"));
        assertTrue(manager.hasPermission(activity, "com.example.OWN"));
        assertFalse(manager.hasPermission(activity, Manifest.permission.CAMERA));
        // Granting through the application's shadow flips the answer for the same activity from
        // false to true.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(manager.hasPermission(activity, Manifest.permission.CAMERA));
    }

    @Test
    public void requestReportsGrantDenialAndUnknownPermissions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionManager manager = PermissionManager.getInstance();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        Recorder known = new Recorder();
        // CAMERA is granted and the custom name counts as held, so the request completes with a
        // single granted event and no denial.
        manager.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, "com.example.OWN"}, known);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("granted"), known.events);

        Recorder asked = new Recorder();
        manager.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, asked);
        ShadowLooper.idleMainLooper();
        // READ_CONTACTS is not granted, so the request waits for a result and nothing is reported
        // yet.
        assertTrue(asked.events.isEmpty());
        // The result is fed in directly; the denied code produces one denial naming the
        // permission, not a granted event.
        manager.onRequestPermissionsResult(new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("denied " + Manifest.permission.READ_CONTACTS), asked.events);

        Recorder later = new Recorder();
        // Here the result is delivered before the looper is drained, and the grant still reaches
        // this newer callback.
        manager.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, later);
        manager.onRequestPermissionsResult(new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("granted"), later.events);
    }

    @Test
    public void stateDecidesTheCallback() {
        Recorder callback = new Recorder();
        // Both names are pending, so settling a returns false because b remains; settling b with
        // NOT_FOUND returns true and, with no denial among them, reports granted.
        callback.addPendingPermissions(new String[]{"a", "b"});
        assertFalse(callback.dispatchResult("a", PermissionState.GRANTED));
        assertTrue(callback.dispatchResult("b", PermissionState.NOT_FOUND));
        // c was never pending, yet a denied platform code is still reported by name and returns
        // true.
        assertTrue(callback.reportResult("c", PackageManager.PERMISSION_DENIED));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("granted", "denied c"), callback.events);
    }
}
