package com.ralrevik.playe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrevik.user.UserProfile2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + " connected=" + PlayeService.connected);
        assertEquals(2, PlayeService.getRequestState());
        assertTrue(login.isFinishing());
        UserProfile2 stored = PlayeApp.instance.refreshProfile();
        assertEquals(SignIn.EMAIL, stored.email);
        assertEquals("Ann Lee", stored.getFullName());
        assertEquals("+6591234567", stored.phoneNumber);
    }
}
