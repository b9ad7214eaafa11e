package testsupport;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.ralrevik.playe.LoginActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeService;
import com.ralrevik.playe.R;

import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** With StandInServer.start() running: SignIn.as(SignIn.EMAIL, SignIn.PASSWORD) signs the seeded customer in through LoginActivity's button (seedCustomer() also waits for the profile); bindService() alone gives activities the real PlayeService. */
public final class SignIn {
    public static final String EMAIL = "ann.lee@shop.example", PASSWORD = "secret123";
    private static PlayeService service;

    /** Creates PlayeService once per application and hands it to every bindService call; the running task shows the main page, the network is up. */
    public static PlayeService bindService() {
        if (service == null || PlayeApp.instance != service.getApplication()) {
            PlayeService.resetRequestState(); // a static left by an earlier test's application
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = new ComponentName(PlayeApp.instance, "com.ralrevik.activity.MainPageActivity");
            Shadows.shadowOf((ActivityManager) PlayeApp.instance.getSystemService(Context.ACTIVITY_SERVICE))
                    .setTasks(Collections.singletonList(task));
            service = Robolectric.buildService(PlayeService.class).create().get();
            Shadows.shadowOf(PlayeApp.instance).setComponentNameAndServiceForBindService(
                    new ComponentName(PlayeApp.instance, PlayeService.class), service.onBind(new Intent()));
            // the network state a device hands a newly registered receiver; delivered straight to it, as
            // Robolectric keeps the filter object the service goes on to change (adding the SD card's data scheme)
            for (ShadowApplication.Wrapper w : Shadows.shadowOf(PlayeApp.instance).getRegisteredReceivers()) {
                if (w.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    w.getBroadcastReceiver().onReceive(service, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                }
            }
            ShadowLooper.idleMainLooper();
        }
        return service;
    }

    /** Types the e-mail and password into LoginActivity, taps Login and waits until the request ends. */
    public static ActivityController<LoginActivity> as(String email, String password) {
        bindService();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) login.get().findViewById(R.id.edtEmail)).setText(email);
        ((EditText) login.get().findViewById(R.id.edtPassword)).setText(password);
        login.get().findViewById(R.id.btnLogin).performClick();
        waitFor(() -> PlayeService.getRequestState() != 1);
        return login;
    }

    /**
     * The seed's customer signed in through the login page, with what a user allows at the app's prompts
     * (phone state and location for the cart, storage), once the profile the server answers is loaded.
     */
    public static PlayeService seedCustomer() {
        Shadows.shadowOf(PlayeApp.instance).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        as(EMAIL, PASSWORD);
        waitFor(() -> PlayeApp.instance.getProfile() != null && PlayeApp.instance.getProfile().password_hash != null);
        return service;
    }

    /** Runs the main looper, its clock 100 ms on each pass (JobManager polls on it), until the condition holds; at most 10 s. */
    public static void waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
