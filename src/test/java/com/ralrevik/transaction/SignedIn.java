package com.ralrevik.transaction;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.ralrevik.content.AppDatabase;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeService;
import com.ralrevik.user.UserProfile2;

import org.robolectric.Robolectric;

/**
 * Restores the seeded customer "k9_customer" signed in as the app does at start (saved user and
 * session cookie, then loadSettings), and lets activities bind PlayeService as the system would.
 */
final class SignedIn {
    static PlayeService restore() {
        UserProfile2 user = new UserProfile2();
        user.email = "k9.buyer@shop.example";
        user.customerId = "9009";
        user.sessionId = "k9-session";
        user.points = 1;
        AppDatabase db = new AppDatabase(PlayeApp.instance);
        db.saveUser(user);
        db.saveCookie("frontend", "k9-session");
        PlayeApp.instance.loadSettings();
        PlayeApp.instance.saveClientId(user.customerId, false); // the customer's wallet is registered
        // the user has let the app read the phone cell (cart location) and storage (saved answers)
        shadowOf(PlayeApp.instance).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        PlayeService service = Robolectric.setupService(PlayeService.class);
        shadowOf(PlayeApp.instance).setComponentNameAndServiceForBindService(
                new ComponentName(PlayeApp.instance, PlayeService.class),
                service.onBind(new Intent(PlayeApp.instance, PlayeService.class)));
        // the system tells the service's new receiver the network state
        PlayeApp.instance.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return service;
    }
}
