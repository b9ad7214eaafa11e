package com.ralrevik.playe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import com.ralrevik.activity.LeftMenuAdapter;
import com.ralrevik.activity.MainPageActivity;
import com.ralrevik.user.UserProfile2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;
import testsupport.SignIn;

/** Account jobs against the stand-in server: sign in, sign out, register, region, currency. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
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
    }

    @Test
    public void mainPageShowsTheUserAndItsMenuSignsOut() {
        SignIn.as(SignIn.EMAIL, SignIn.PASSWORD);
        MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        assertEquals("Ann Lee", ((TextView) main.findViewById(R.id.tvNickname)).getText().toString());
        GridView menu = main.findViewById(R.id.gvMenu);
        int logout = 0;
        while (((LeftMenuAdapter.MenuItem) menu.getAdapter().getItem(logout)).menuId != 1000000) {
            logout++;
        }
        menu.performItemClick(null, logout, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPopuOk).performClick();
        SignIn.waitFor(() -> PlayeApp.instance.getProfile() == null);
        assertNull(PlayeApp.instance.refreshProfile());
        assertEquals(main.getText(R.string.STR_PLEASE_LOGIN), ((TextView) main.findViewById(R.id.tvNickname)).getText());
    }
}
