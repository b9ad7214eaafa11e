package com.ralrevik.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.ralrevik.activity.PlayeWalletActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeService;
import com.ralrevik.playe.R;
import com.ralrevik.user.UserProfile2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/** The wallet jobs against the stand-in, signed in as the seed's wallet customer. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        // signed in as the app restores it at start: the saved user row, read back by loadSettings
        UserProfile2 saved = new UserProfile2();
        saved.nickname = "W2001";
        saved.title = "wallet";
        saved.points = 1;
        saved.firstName = "Wen";
        saved.middleName = "91234567";
        saved.email = "wen@shop.example";
        PlayeApp.instance.setProfile(saved);
        PlayeApp.instance.loadSettings();
        PlayeService service = Robolectric.buildService(PlayeService.class).create().get();
        PlayeService.connected = true;
        shadowOf(PlayeApp.instance).setComponentNameAndServiceForBindService(
                new ComponentName(PlayeApp.instance, PlayeService.class), service.onBind(new Intent()));
    }

    @After
    public void stop() {
        server.stop();
        PlayeService.connected = false;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void balanceHistoryAndBonuses() throws Exception {
        assertEquals("W2001", PlayeApp.instance.getProfile().nickname);
        PlayeWalletActivity a = Robolectric.buildActivity(PlayeWalletActivity.class).setup().get();
        TextView count = a.findViewById(R.id.tvCount);
        for (int i = 0; i < 30; i++) { ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS); Thread.sleep(100); }
        System.err.println("K11DBG count=" + count.getText() + " page=" + a.getClass());
        await(() -> count.getText().toString().endsWith("25.50"));
        await(() -> a.findViewById(R.id.lvHistory) != null && ((android.widget.ListView) ((com.handmark.pulltorefresh.library.PullToRefreshListView) a.findViewById(R.id.lvHistory)).getRefreshableView()).getAdapter().getCount() >= 2);
    }
}
