/*
 * Drives the netipay registration and password-recovery screens under Robolectric, with a plain
 * Application. Before each test netipayService is built and its binder is registered with the
 * shadow application, so an activity's bindService reaches that service once the main looper runs.
 * The helpers type into a field, tap imgvNext and read the toast. Each SMS code is taken from the
 * last text the shadow SmsManager saw, with its non-digits stripped. The last test also starts a
 * server and checks the toasts its answers produce.
 */
package com.elvalia.netipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetipayScreensTest {
    private Application app;

    @Before
    public void bindService() {
        // Robolectric hands this binder to any bindService call for netipayService from the app.
        app = RuntimeEnvironment.getApplication();
        netipayService service = Robolectric.buildService(netipayService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, netipayService.class), service.onBind(new Intent()));
    }

    private void simReady(boolean ready) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing SIM is what makes registration close at once, as registerWithoutSimCloses
        // checks.
        shadowOf(tm).setSimState(ready ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
    }

    /** Types into the field, taps next, and returns the toast shown (or null). */
    private String next(Activity a, int field, String text) {
        // The reset comes first so that a toast from an earlier step is not mistaken for this
        // tap's; null means this tap showed none.
        ShadowToast.reset();
        // A field of 0 means tap next without typing, for pages that take no input.
        if (field != 0) {
            ((EditText) a.findViewById(field)).setText(text);
        }
        a.findViewById(R.id.imgvNext).performClick();
        return ShadowToast.getLatestToast() == null ? null : ShadowToast.getTextOfLatestToast();
    }

    private String s(int id) {
        return app.getString(id);
    }

    private boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void registerWithoutSimCloses() {
        simReady(false);
        Activity a = Robolectric.buildActivity(RegeditActivity.class).create().get();
        // create() alone is enough, because the SIM check finishes the activity and shows the
        // toast during onCreate.
        assertTrue(a.isFinishing());
        assertEquals(s(R.string.STR_SIM_ABNORMAL), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerChecksEachStep() {
        simReady(true);
        Activity a = Robolectric.buildActivity(RegeditActivity.class).create().start().resume().get();
        // A blank phone number and a 3-digit one are refused with their own toasts. The 8-digit
        // number sends the code and moves the page to lySecond.
        assertEquals(s(R.string.STR_INPUT_PHONENUMBER), next(a, R.id.etfPhone, " "));
        assertEquals(s(R.string.STR_PHONE_NUMER_LIMIT), next(a, R.id.etfPhone, "123"));
        assertEquals(s(R.string.STR_CODE_SEND), next(a, R.id.etfPhone, "91234567"));
        assertTrue(shown(a, R.id.lySecond));
        ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertTrue(sms.getDestinationAddress().endsWith("91234567"));
        // The code is recovered from the SMS text by removing every non-digit character.
        String code = sms.getText().replaceAll("\\D", "");

        assertEquals(s(R.string.STR_INPUT_CODE_RECEIVED), next(a, R.id.etsCode, ""));
        // Appending a digit makes a wrong code, which must be refused.
        assertEquals(s(R.string.STR_CODE_WRONG), next(a, R.id.etsCode, code + "1"));
        next(a, R.id.etsCode, code);
        assertTrue(shown(a, R.id.lyThrid));

        ((EditText) a.findViewById(R.id.ettPassword)).setText("abc123");
        // The password already holds a valid value, so each toast here comes from the nickname
        // rules alone: empty, 3 characters, and a space.
        assertEquals(s(R.string.STR_INPUT_NICKNAME), next(a, R.id.ettNick, ""));
        assertEquals(s(R.string.STR_NICKNAME_LIMIT), next(a, R.id.ettNick, "abc"));
        assertEquals(s(R.string.STR_NICKNAME_CONSISTS), next(a, R.id.ettNick, "ab cd"));
        ((EditText) a.findViewById(R.id.ettNick)).setText("abcd");
        // With a valid nickname set, the password is refused at 5 characters and again with an
        // underscore.
        assertEquals(s(R.string.STR_PASSWORD_LIMIT), next(a, R.id.ettPassword, "abc12"));
        assertEquals(s(R.string.STR_PASSWORD_CONSISTS), next(a, R.id.ettPassword, "abc_123"));
        next(a, R.id.ettPassword, "abc123");
        assertTrue(shown(a, R.id.lyfour));

        ((EditText) a.findViewById(R.id.etRePayPass)).setText("pay123");
        // The pay password and its repeat must match; on a mismatch the page stays at lyfour.
        assertEquals(s(R.string.STR_DIFFERENT_PASSWORD), next(a, R.id.etftPay, "pay124"));
        assertTrue(shown(a, R.id.lyfour));
        next(a, R.id.etftPay, "pay123");
        assertTrue(shown(a, R.id.lyfive));
        // On the last page next is hidden, and back returns to the page before.
        assertEquals(View.GONE, a.findViewById(R.id.imgvNext).getVisibility());
        a.findViewById(R.id.imgvBack).performClick();
        assertTrue(shown(a, R.id.lyfour));
    }

    @Test
    public void retrieveChecksTheNewPasswords() {
        Activity a = Robolectric.buildActivity(RetrieveLoginPasswordActivity.class).create().start().resume().get();
        // The first recovery page takes no input, so next is tapped with field 0 to reach
        // lyReSecond.
        next(a, 0, null);
        assertTrue(shown(a, R.id.lyReSecond));
        assertEquals(s(R.string.STR_INPUT_PHONENUMBER), next(a, R.id.etfPhone, ""));
        next(a, R.id.etfPhone, "91234567");
        String code = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getText().replaceAll("\\D", "");
        next(a, R.id.etsCode, code);
        // This screen's pay-password field follows the same length rule, so 12 is too short.
        assertEquals(s(R.string.STR_PASSWORD_LIMIT), next(a, R.id.etRePayPass, "12"));
        next(a, R.id.etRePayPass, "pay123");
        assertTrue(shown(a, R.id.lyReFive));
        ((EditText) a.findViewById(R.id.etNewLoginPassword)).setText("new123");
        // The new login password and its repeat must match, or the page stays at lyReFive.
        assertEquals(s(R.string.STR_DIFFERENT_PASSWORD), next(a, R.id.ettNewLoginPassword, "new124"));
        assertTrue(shown(a, R.id.lyReFive));
    }

    /**
     * Polls up to 100 times, about 5 s of real time. It returns whatever toast is latest, so on a
     * timeout the caller's assertEquals reports the actual text.
     */
    private String await(String expected) throws InterruptedException {
        for (int i = 0; i < 100 && !expected.equals(ShadowToast.getTextOfLatestToast()); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Registers 91230000 through every step and draws the pattern 1-2-3-5; returns the toast the server's answer gives. */
    private String register(String expected) throws InterruptedException {
        Activity a = Robolectric.buildActivity(RegeditActivity.class).create().start().resume().get();
        // Idling the looper lets the bound service connect before the first tap sends anything to
        // it.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(); // the service connects
        next(a, R.id.etfPhone, "91230000");
        String code = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getText().replaceAll("\\D", "");
        next(a, R.id.etsCode, code);
        ((EditText) a.findViewById(R.id.ettNick)).setText("wendy");
        next(a, R.id.ettPassword, "abc123");
        ((EditText) a.findViewById(R.id.etRePayPass)).setText("pay123");
        next(a, R.id.etftPay, "pay123");
        ShadowToast.reset();
        // After the last page, next opens a dialog with a keypad. The buttons labelled 1, 2, 3 and
        // 5, then the confirm label, are clicked in turn, each found by its text and the first
        // match taken.
        next(a, 0, null);
        android.view.ViewGroup pad = (android.view.ViewGroup) org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (String label : new String[] {"1", "2", "3", "5", s(R.string.STR_CONFIRM)}) {
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            pad.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
            found.get(0).performClick();
        }
        return await(expected);
    }

    @Test
    public void registerAndResetAgainstTheServer() throws Exception {
        simReady(true);
        // The server is stopped in finally, so a failed assert does not leave it running for later
        // tests.
        server.StandInServer standIn = server.StandInServer.start();
        try {
            Activity probe = Robolectric.buildActivity(RegeditActivity.class).create().get();
            // The expected mobile is the prefix shown in tvfCode followed by the number typed in.
            String mobile = ((android.widget.TextView) probe.findViewById(R.id.tvfCode)).getText() + "91230000";
            String done = s(R.string.STR_REGEDIT_SUCC) + " " + mobile;
            assertEquals(done, register(done));
            // Registering the same number a second time must bring the server's data-error toast.
            assertEquals(s(R.string.STR_REGEDIT_DATA_ERROR), register(s(R.string.STR_REGEDIT_DATA_ERROR)));
            // a new login password, proved by the pay password: a wrong one is refused
            for (String pay : new String[] {"pay999", "pay123"}) {
                // Each round runs the whole recovery flow. pay999 is refused with the pay-password
                // toast, and pay123 changes the login password.
                Activity a = Robolectric.buildActivity(RetrieveLoginPasswordActivity.class).create().start().resume().get();
                org.robolectric.shadows.ShadowLooper.idleMainLooper(); // the service connects
                next(a, 0, null);
                next(a, R.id.etfPhone, "91230000");
                String code = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getText().replaceAll("\\D", "");
                next(a, R.id.etsCode, code);
                next(a, R.id.etRePayPass, pay);
                ((EditText) a.findViewById(R.id.etNewLoginPassword)).setText("new123");
                String expected = s(pay.equals("pay123") ? R.string.STR_MODIFY_PASSWORD_SUCC : R.string.STR_PAY_PASSWORD_WRONG);
                next(a, R.id.ettNewLoginPassword, "new123");
                assertEquals(expected, await(expected));
            }
        } finally {
            standIn.stop();
        }
    }
}
