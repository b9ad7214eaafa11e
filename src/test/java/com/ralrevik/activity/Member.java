package com.ralrevik.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;

import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeService;
import com.ralrevik.user.UserProfile2;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Signs in seed.json's "k12_members" customer the way the app restores one at start: the saved
 * user and session cookie in AppDatabase, read back by PlayeApp.loadSettings. (To be replaced by
 * testsupport.SignIn.) Also lets activities bind PlayeService as the system would.
 */
public final class Member {
    public static final String ID = "9001";

    public static PlayeService signIn() {
        UserProfile2 user = new UserProfile2();
        user.customerId = user.nickname = ID;
        user.sessionId = "k12-session-9001";
        user.email = user.title = "mia@member.example";
        user.firstName = "Mia";
        user.lastName = "Tan";
        user.birthday = "1990-03-12";
        user.phoneNumber = "+6591234567";
        user.points = 1;
        PlayeApp app = PlayeApp.instance;
        // storage as granted at the splash (READ comes with WRITE, one permission group)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        app.setProfile(user);
        app.setCookie("frontend", "k12-session-9001");
        app.loadSettings();
        PlayeService service = Robolectric.setupService(PlayeService.class);
        // what the connectivity broadcast sets on a device (Robolectric keeps the IntentFilter
        // object that onCreate goes on to give a "file" scheme, so the broadcast misses it)
        PlayeService.connected = true;
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayeService.class),
                service.onBind(new Intent(app, PlayeService.class)));
        return service;
    }

    /** Runs the looper until the condition holds (network answers arrive on other threads). */
    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }
}
