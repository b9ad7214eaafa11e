/*
 * Keeps one app-wide registry of runtime permission requests and of the callbacks waiting on them.
 * requestPermissions registers the callback. Below API level M it reports each permission's
 * current state at once; from M on it reports granted and unknown permissions directly and asks
 * the system only for ungranted ones that are not already in flight. The activity must pass the
 * system's answer to onRequestPermissionsResult, which hands the results to the callbacks and
 * clears the in-flight marks. Callbacks are held through weak references, so a callback nobody
 * else references may be collected and is then discarded.
 */
package com.ralrevik.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Singleton class to manage runtime user permissions.
 */

public class PermissionManager {

    private static final String TAG = PermissionManager.class.getSimpleName();

    private static PermissionManager instance = null;

    /**
     * These are permissions handed to the system that are still awaiting an answer; they are
     * tracked so the same permission is not asked for twice.
     */
    private final Set<String> requestedPermissions;
    /**
     * Holds every string constant declared in Manifest.permission; a permission outside this set
     * is treated as unknown.
     */
    private final Set<String> manifestPermissions;
    private final List< WeakReference<PermissionCallback> > callbacks;

    private PermissionManager() {
        this.requestedPermissions = new HashSet<>(1);
        this.manifestPermissions = new HashSet<>(1);
        this.callbacks = new ArrayList<>(1);

        loadManifestPermissions();
    }

    /**
     * Gets the singleton instance.
     */
    public static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    private synchronized void loadManifestPermissions() {
        for (Field field : Manifest.permission.class.getFields()) {
            String value = null;
            try {
                // Each public static field is read by reflection, and the argument is ignored for
                // static fields. A field that can't be read adds null to the set.
                value = (String) field.get("");
            }
            catch (IllegalAccessException | IllegalArgumentException ex) {
                Log.e(TAG, "Could not access field", ex);
            }

            this.manifestPermissions.add(value);
        }
    }

    /**
     * Only a non-null callback is registered, and it learns its pending permissions before it is
     * added to the list.
     */
    private synchronized void registerCallback(@NonNull String[] permissions, @Nullable PermissionCallback callback) {
        if (callback != null) {
            callback.addPendingPermissions(permissions);
            this.callbacks.add(new WeakReference<PermissionCallback>(callback));
        }
    }

    private synchronized void removeCallback(@Nullable PermissionCallback callback) {
        Iterator<WeakReference<PermissionCallback>> weakReferenceIterator = this.callbacks.iterator();
        WeakReference<PermissionCallback> weakRef;
        while (weakReferenceIterator.hasNext()) {
            weakRef = weakReferenceIterator.next();
            // This also prunes entries whose callback has been collected, so a null argument
            // removes only those.
            if (weakRef.get() == callback || weakRef.get() == null) {
                weakReferenceIterator.remove();
            }
        }
    }

    /**
     * Checks for a permission.
     */
    public synchronized boolean hasPermission(@Nullable Context context, @NonNull String permission) {
        // A null context yields false. A permission missing from the manifest constants counts as
        // granted.
        return (context != null) && (
                (ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) ||
                        (!this.manifestPermissions.contains(permission)));
    }

    /**
     * Request the use of specified permissions.
     */
    public synchronized void requestPermissions(@Nullable Activity activity, @NonNull String[] permissions, @Nullable PermissionCallback callback) {
        if (activity == null) {
            return;
        }

        // Registration comes first so that results dispatched synchronously below find the pending
        // set already filled.
        registerCallback(permissions, callback);

        // Before M, permissions are granted at install time, so the current states are reported
        // without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            reportPermissionStates(activity, permissions, callback);
        }
        else {
            // Only request permissions that are not granted and not already pending
            List<String> ungrantedPermissions = collectUngrantedPermissions(activity, permissions, callback);
            if (ungrantedPermissions.isEmpty()) {
                // With nothing left to ask for, the callback is dropped unless one of its
                // permissions is still in flight from an earlier request, whose answer will then
                // reach it.
                if (!containsRequestedPermission(permissions)) {
                    removeCallback(callback);
                }
            }
            else {
                String[] array = ungrantedPermissions.toArray(new String[ungrantedPermissions.size()]);
                // Permissions are marked in flight before asking, so a repeat request for them
                // before the answer arrives is skipped by collectUngrantedPermissions.
                this.requestedPermissions.addAll(ungrantedPermissions);
                ActivityCompat.requestPermissions(activity, array, 1);
            }
        }
    }

    /**
     * Called when a permission request response is received.
     */
    public synchronized void onRequestPermissionsResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only pairs present in both arrays are used; for example, 3 permissions with 2 results
        // handles the first two.
        int size = permissions.length;
        if (grantResults.length < size) {
            size = grantResults.length;
        }

        Iterator<WeakReference<PermissionCallback>> weakReferenceIterator = this.callbacks.iterator();
        PermissionCallback callback;
        boolean callbackReportedResult;
        while (weakReferenceIterator.hasNext()) {
            callback = weakReferenceIterator.next().get();

            callbackReportedResult = false;
            for (int i = 0; i < size; i++) {
                // A collected callback is removed at once. A live one is removed as soon as any
                // result completes it, and the remaining results are not passed to it.
                if (callback == null || callback.reportResult(permissions[i], grantResults[i])) {
                    callbackReportedResult = true;
                    break;
                }
            }

            if (callbackReportedResult) {
                weakReferenceIterator.remove();
            }
        }

        for (int i = 0; i < size; i++) {
            this.requestedPermissions.remove(permissions[i]);
        }

        // An empty results array processes no pairs above, so every in-flight mark is cleared here
        // to let later requests ask again.
        if (grantResults.length == 0) {
            this.requestedPermissions.clear();
        }
    }

    /**
     * Used below M: each permission is classified as unknown, denied or granted and dispatched
     * straight to the callback.
     */
    private void reportPermissionStates(@NonNull Activity activity, @NonNull String[] permissions, @Nullable PermissionCallback callback) {
        for (String permission : permissions) {
            if (callback != null) {
                if (!this.manifestPermissions.contains(permission)) {
                    callback.dispatchResult(permission, PermissionState.NOT_FOUND);
                }
                else if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    callback.dispatchResult(permission, PermissionState.DENIED);
                }
                else {
                    callback.dispatchResult(permission, PermissionState.GRANTED);
                }
            }
        }
    }

    @NonNull
    private List<String> collectUngrantedPermissions(@NonNull Activity activity, @NonNull String[] permissions, @Nullable PermissionCallback callback) {
        List<String> ungrantedPermissions = new ArrayList<>(permissions.length);

        for (String permission : permissions) {
            if (!this.manifestPermissions.contains(permission)) {
                if (callback != null) {
                    callback.dispatchResult(permission, PermissionState.NOT_FOUND);
                }
            }
            else if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                if (!this.requestedPermissions.contains(permission)) {
                    ungrantedPermissions.add(permission);
                }
            }
            else if (callback != null) {
                callback.dispatchResult(permission, PermissionState.GRANTED);
            }
        }

        return ungrantedPermissions;
    }

    private boolean containsRequestedPermission(@NonNull String[] permissions) {
        for (String permission : permissions) {
            if (this.requestedPermissions.contains(permission)) {
                return true;
            }
        }
        return false;
    }

}
