/*
 * Tracks which permissions one request is still waiting for and turns the results into a single
 * notification posted to the main thread. PermissionManager calls addPendingPermissions when it
 * registers the callback, then dispatchResult or reportResult once per permission. The boolean
 * they return tells the manager whether the callback has finished and can be dropped. Subclasses
 * implement onAllPermissionsGranted and onPermissionDenied, and may override onPermissionNotFound
 * to decide whether an unknown permission counts as denied.
 */
package com.ralrevik.permission;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Callback for user permission request.
 */

public abstract class PermissionCallback {

    private static final String TAG = PermissionCallback.class.getSimpleName();

    private final Set<String> pendingPermissions;
    private Looper mainLooper;

    public PermissionCallback() {
        this.pendingPermissions = new HashSet<>(1);
        this.mainLooper = Looper.getMainLooper();
    }

    /**
     * Called when all required permissions are granted.
     */
    public abstract void onAllPermissionsGranted();

    /**
     * Called when any of the required permissions is denied.
     */
    public abstract void onPermissionDenied(String permission);

    /**
     * Called when any of the required permissions cannot be found.
     */
    public synchronized boolean onPermissionNotFound(String permission) {
        Log.d(TAG, "Permission not found: " + permission);
        return true;
    }

    @CallSuper
    protected final synchronized boolean reportResult(@NonNull final String permission, int result) {
        return (result == PackageManager.PERMISSION_GRANTED) ?
                dispatchResult(permission, PermissionState.GRANTED) :
                dispatchResult(permission, PermissionState.DENIED);
    }

    @CallSuper
    protected final synchronized boolean dispatchResult(@NonNull final String permission, PermissionState state) {
        // The permission is removed first so the checks below see the set after this result. A
        // grant completes the request only when nothing else is pending; otherwise false is
        // returned and the callback stays registered.
        this.pendingPermissions.remove(permission);

        if (state == PermissionState.GRANTED) {
            if (this.pendingPermissions.isEmpty()) {
                // The notification is posted rather than called directly, so subclass code runs
                // later on the main thread and outside this object's lock.
                new Handler(this.mainLooper).post(new Runnable() {
                    @Override
                    public void run() {
                        onAllPermissionsGranted();
                    }
                });
                return true;
            }
        }
        else if (state == PermissionState.DENIED) {
            // A single denial ends the request at once, even while other permissions are still
            // pending.
            new Handler(this.mainLooper).post(new Runnable() {
                @Override
                public void run() {
                    onPermissionDenied(permission);
                }
            });
            return true;
        }
        else if (state == PermissionState.NOT_FOUND) {
            // If onPermissionNotFound returns false, the unknown permission becomes a denial; the
            // default true treats it like a grant.
            if (!onPermissionNotFound(permission)) {
                new Handler(this.mainLooper).post(new Runnable() {
                    @Override
                    public void run() {
                        onPermissionDenied(permission);
                    }
                });
                return true;
            }
            else if (this.pendingPermissions.isEmpty()) {
                new Handler(this.mainLooper).post(new Runnable() {
                    @Override
                    public void run() {
                        onAllPermissionsGranted();
                    }
                });
                return true;
            }
        }

        return false;
    }

    @CallSuper
    protected final synchronized void addPendingPermissions(@NonNull String[] permissions) {
        Collections.addAll(this.pendingPermissions, permissions);
    }

}
