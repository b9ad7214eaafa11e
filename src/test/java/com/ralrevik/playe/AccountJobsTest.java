/*
 * Drives the account screens against a local HTTP server that StandInServer starts before each
 * test and stops after it: sign-in and sign-out, registration with its SMS code, error messages,
 * the region switch and the currency choice. SignIn performs sign-ins and polls with waitFor until
 * asynchronous server work shows up in PlayeApp.instance or in the views, so no assertion runs
 * before its request has answered. Static state such as the profile held by PlayeApp and the
 * region in RegionManager outlives a single test, which is why the region test restores the region
 * in a finally block.
 */
package com.ralrevik.playe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrevik.activity.LeftMenuAdapter;
import com.ralrevik.activity.CurrencyActivity;
import com.ralrevik.activity.MainPageActivity;
import com.ralrevik.activity.SettingsActivity;
import com.ralrevik.activity.SplashActivity;
import com.ralrevik.customview.PickerView;
import com.ralrevik.helper.SmsParserTest;
import com.ralrevik.region2.RegionManager;
import com.ralrevik.user.UserProfile2;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;
import testsupport.SignIn;

/** Account jobs against the stand-in server: sign in, sign out, register, region, currency. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Started anew before each test and stopped after it.
     */
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signInStoresReloadsAndShowsTheCustomer() {
        LoginActivity login = SignIn.as(SignIn.EMAIL, SignIn.PASSWORD).get();
        assertEquals(2, PlayeService.getRequestState());
        assertTrue(login.isFinishing());
        UserProfile2 stored = PlayeApp.instance.refreshProfile();
        assertEquals(SignIn.EMAIL, stored.email);
        assertEquals("Ann Lee", stored.getFullName());
        assertEquals("+6591234567", stored.phoneNumber);
        // the session cookie is kept, its attributes (Set-Cookie's "; Path=/") are not cookies
        String cookies = PlayeApp.instance.getCookieString();
        assertTrue(cookies, cookies.contains("frontend=") && !cookies.contains("Path"));
    }

    @Test
    public void mainPageShowsTheUserAndItsMenuSignsOut() {
        SignIn.as(SignIn.EMAIL, SignIn.PASSWORD);
        MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        assertEquals("Ann Lee", ((TextView) main.findViewById(R.id.tvNickname)).getText().toString());
        GridView menu = main.findViewById(R.id.gvMenu);
        // Scans adapter positions until the item whose menuId is 1000000; that position is clicked
        // and its confirmation accepted, after which the profile must be cleared.
        int logout = 0;
        while (((LeftMenuAdapter.MenuItem) menu.getAdapter().getItem(logout)).menuId != 1000000) {
            logout++;
        }
        menu.performItemClick(null, logout, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPopuOk).performClick();
        // Sign-out finishes asynchronously, so the test polls until the in-memory profile is null
        // before checking the reloaded profile and the nickname label.
        SignIn.waitFor(() -> PlayeApp.instance.getProfile() == null);
        assertNull(PlayeApp.instance.refreshProfile());
        assertEquals(main.getText(R.string.STR_PLEASE_LOGIN), ((TextView) main.findViewById(R.id.tvNickname)).getText());
    }

    /**
     * Fills every registration field with valid values, picks the second entry of each date
     * spinner and ticks the terms box; only the e-mail varies, so one form serves both the
     * successful case and the taken-address case.
     */
    private static RegisterActivity fillRegister(String email) {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        int[] ids = {R.id.edtEmail, R.id.edtPassword, R.id.edtConfirmPassword, R.id.edtFirstName, R.id.edtLastName, R.id.edtMobile};
        String[] texts = {email, "pass1234", "pass1234", "Bo", "Tan", "81234567"};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) reg.findViewById(ids[i])).setText(texts[i]);
        }
        for (int id : new int[] {R.id.spDay, R.id.spMonth, R.id.spYear}) {
            ((Spinner) reg.findViewById(id)).setSelection(1);
        }
        ((CheckBox) reg.findViewById(R.id.cbTermsAndCondiTions)).setChecked(true);
        return reg;
    }

    @Test
    public void registerSignsTheNewAccountInAndChecksItsSmsCode() {
        SignIn.bindService();
        RegisterActivity reg = fillRegister("bo.tan@shop.example");
        reg.findViewById(R.id.tvSelectStore).performClick(); // the stores to register at
        TextView store = reg.findViewById(R.id.tvSelectStore);
        // The store list comes from the server, so the label is polled until the expected store
        // name shows.
        SignIn.waitFor(() -> "Jurong Store".equals(store.getText().toString()));
        assertEquals("Jurong Store", store.getText().toString());
        // A fresh view given the btnResend id is passed straight to onClick, so the resend path
        // runs because of the id alone, without finding the button in the layout.
        View resend = new View(reg);
        resend.setId(R.id.btnResend);
        reg.onClick(resend);
        // bindTitleClick yields the mobile number the code went to; the server records one code
        // per number, and the test polls until that code exists.
        String mobile = reg.bindTitleClick();
        SignIn.waitFor(() -> server.smsCodeSentTo(mobile) != null);
        String code = server.smsCodeSentTo(mobile);
        // An SMS broadcast built from a PDU that carries the code must reach the activity's
        // receiver and fill the verification field once the main looper runs.
        reg.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {SmsParserTest.pdu("6590000000", "Your code is " + code)}));
        ShadowLooper.idleMainLooper();
        assertEquals(code, ((EditText) reg.findViewById(R.id.edtVerificationCode)).getText().toString());

        // Registration finishes the activity with RESULT_OK and leaves the new account as the
        // stored profile.
        reg.findViewById(R.id.btnRegister).performClick();
        SignIn.waitFor(reg::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(reg).getResultCode());
        assertEquals("bo.tan@shop.example", PlayeApp.instance.refreshProfile().email);

        // A wrong code shows the server's message as a toast; the right code then shows the
        // success string, and the account is signed in again, which the test checks by polling the
        // request state.
        reg.checkVerificationCode("000000");
        SignIn.waitFor(() -> "Invalid verification code".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        reg.checkVerificationCode(code);
        CharSequence verified = reg.getText(R.string.STR_NUMBER_VERIFY_SUCCESS);
        SignIn.waitFor(() -> verified.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(verified, ShadowToast.getTextOfLatestToast());
        SignIn.waitFor(() -> PlayeService.getRequestState() == 2); // signed in again after the check
        // the new account's own pages answer, fresh: its wallet
        TextView balance = Robolectric.buildActivity(com.ralrevik.activity.PlayeWalletActivity.class).setup().get().findViewById(R.id.tvCount);
        // A wallet page opened for the new account must show a zero balance once its request
        // answers.
        SignIn.waitFor(() -> balance.getText().toString().equals("S$0.00"));
        assertEquals("S$0.00", balance.getText().toString());
    }

    @Test
    public void errorPathsShowTheirMessages() {
        // wrong password: the server's message, nobody signed in
        SignIn.as(SignIn.EMAIL, "wrong-password");
        assertEquals("Invalid login or password.", ShadowToast.getTextOfLatestToast());
        assertNull(PlayeApp.instance.getProfile());
        // empty password: the form's own message, nothing sent
        LoginActivity login = SignIn.as(SignIn.EMAIL, "").get();
        assertEquals(PlayeApp.instance.getText(R.string.STR_INPUT_PASSWORD), ShadowToast.getTextOfLatestToast());
        // social sign-in: the ShareSDK stand-in answers as a user who cancelled
        login.findViewById(R.id.btnFacebook).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(login.getText(R.string.STR_AUTH_CANCEL), ShadowToast.getTextOfLatestToast());
        // Cancelling leaves no login platform recorded.
        assertNull(PlayeApp.instance.getLoginPlatform());
        // taken e-mail: registration stays open with the server's message
        RegisterActivity reg = fillRegister(SignIn.EMAIL);
        reg.findViewById(R.id.btnRegister).performClick();
        // The wait matches only the message prefix; the full text is checked afterwards, and the
        // form must stay open.
        SignIn.waitFor(() -> ShadowToast.getTextOfLatestToast().toString().startsWith("There is"));
        assertEquals("There is already an account with this email address.", ShadowToast.getTextOfLatestToast());
        assertFalse(reg.isFinishing());
        // empty first name: its message and focus
        ((EditText) reg.findViewById(R.id.edtFirstName)).setText("");
        reg.findViewById(R.id.btnRegister).performClick();
        assertEquals(reg.getText(R.string.STR_INPUT_FIRST_NAME), ShadowToast.getTextOfLatestToast());
        assertTrue(reg.findViewById(R.id.edtFirstName).isFocused());
    }

    /** Ends a drag on the latest picker at this row: the picker reports it as its snap-back timer does. */
    private static void pick(int index) throws Exception {
        PickerView picker = ShadowDialog.getLatestDialog().findViewById(R.id.pickerDate);
        // setSelected only moves the row; the private notifySelected is reached by reflection
        // because it is the call that tells the listener.
        picker.setSelected(index);
        Method settle = PickerView.class.getDeclaredMethod("notifySelected");
        settle.setAccessible(true);
        settle.invoke(picker);
    }

    @Test
    public void settingsRegionChangesBaseUrlsAndCurrency() throws Exception {
        SignIn.bindService();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The title opens the picker; choosing row 1 enables Save, and accepting the confirmation
        // dialog applies the change.
        settings.findViewById(R.id.btnTitle).performClick();
        pick(1);
        assertTrue(settings.findViewById(R.id.btnSave).isEnabled());
        settings.findViewById(R.id.btnSave).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPopuOk).performClick();
        // After the save, the base URL, currency code and symbol all follow the chosen region, and
        // the app restarts at SplashActivity.
        try {
            assertEquals("https://hkapi1.service.example/", PlayeService.getBaseUrl());
            assertEquals("HKD", PlayeApp.instance.currency.code);
            assertEquals("Hk$", PlayeApp.instance.getCurrencySymbol());
            assertEquals(SplashActivity.class.getName(),
                    Shadows.shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        } finally {
            RegionManager.getInstance().setRegionWithoutSave("Singapore"); // a static that outlives the test
        }
    }

    @Test
    public void currencyChoiceIsKeptForTheUser() throws Exception {
        SignIn.as(SignIn.EMAIL, SignIn.PASSWORD);
        SignIn.bindService().sendHeartbeat(); // the currency list request
        // Polls until the three currencies from the server are loaded, before the currency page is
        // built.
        SignIn.waitFor(() -> PlayeApp.instance.getCurrencyList().size() == 3);
        assertEquals(3, PlayeApp.instance.getCurrencyList().size());
        CurrencyActivity page = Robolectric.buildActivity(CurrencyActivity.class).setup().get();
        page.findViewById(R.id.tvNewCurrency).performClick();
        pick(1);
        assertEquals("US Dollar(US$)", ((TextView) page.findViewById(R.id.tvNewCurrency)).getText().toString());
        // Saving sets the currency at once; logout falls back to SGD and signing in again brings
        // back USD, so the choice is kept for the user across sessions.
        page.findViewById(R.id.btnSaveCurrency).performClick();
        assertEquals("USD", PlayeApp.instance.currency.code);
        PlayeApp.instance.logout();
        assertEquals("SGD", PlayeApp.instance.currency.code);
        SignIn.as(SignIn.EMAIL, SignIn.PASSWORD);
        assertEquals("USD", PlayeApp.instance.currency.code);
    }
}
