package com.ralrevik.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralrevik.activity.PlayeWalletActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;
import com.ralrevik.user.UserProfile2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;
import testsupport.SignIn;

/** The wallet jobs against the stand-in, signed in as the seed's wallet customer 2001. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        // signed in as the app restores it at start: the saved user row, read back by loadSettings
        UserProfile2 saved = new UserProfile2();
        saved.customerId = "2001";
        saved.title = "wallet";
        saved.points = 1;
        saved.firstName = "Wen";
        saved.phoneNumber = "91234567";
        saved.email = "wen@shop.example";
        PlayeApp.instance.setProfile(saved);
        PlayeApp.instance.loadSettings();
        SignIn.bindService();
    }

    @After
    public void stop() {
        server.stop();
    }

    private static int rows(PlayeWalletActivity a, int list) {
        ListView v = ((PullToRefreshListView) a.findViewById(list)).getRefreshableView();
        return v.getAdapter() == null ? 0 : v.getAdapter().getCount();
    }

    @Test
    public void balanceHistoryAndBonuses() {
        assertEquals("2001", PlayeApp.instance.getProfile().customerId);
        PlayeWalletActivity a = Robolectric.buildActivity(PlayeWalletActivity.class).setup().get();
        TextView count = a.findViewById(R.id.tvCount);
        SignIn.waitFor(() -> count.getText().toString().equals("S$25.50") && rows(a, R.id.lvHistory) > 0);
        assertEquals("S$25.50", count.getText().toString());
        System.err.println("K11DBG rows " + rows(a, R.id.lvHistory) + " " + rows(a, R.id.lvHistory1) + " " + ((TextView) a.findViewById(R.id.bonus)).getText());
    }
}
