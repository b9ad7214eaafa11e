package com.ralrevik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralrevik.customview.SmsVerifyDialog;
import com.ralrevik.data.AchievementDataItem;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;
import com.ralrevik.playe.userprofile.UserProfile;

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

/** Signed in as the seed's customer: a new mobile number through its SMS code; the achievements list. */
@RunWith(RobolectricTestRunner.class)
public class SignedInJobsTest {
    StandInServer server;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        SignIn.seedCustomer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Save, then the code sent to the new number, typed into the dialog that asks for it. */
    void saveWithCode(UserProfile page, boolean right) {
        page.findViewById(R.id.btnEditCustomerSave).performClick();
        SignIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SmsVerifyDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtVfy)).setText(right ? server.smsCodeSentTo("+6587654321") : "000000");
        dialog.findViewById(R.id.btnPopuOk).performClick();
    }

    @Test
    public void changedMobileIsSavedThroughItsSmsCode() {
        UserProfile page = Robolectric.buildActivity(UserProfile.class).setup().get();
        page.findViewById(R.id.imgMobileEdit).performClick();
        ((EditText) page.findViewById(R.id.edtMobile)).setText("87654321");
        page.findViewById(R.id.imgMobileDone).performClick();
        saveWithCode(page, false);
        SignIn.waitFor(() -> "Invalid verification code".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("Invalid verification code", ShadowToast.getTextOfLatestToast());
        assertEquals("+6591234567", PlayeApp.instance.getProfile().phoneNumber);
        saveWithCode(page, true);
        SignIn.waitFor(() -> "+6587654321".equals(PlayeApp.instance.getProfile().phoneNumber));
        assertEquals("+6587654321", PlayeApp.instance.loadProfile().phoneNumber);
    }

    @Test
    public void aGoalNotReachedDoesNotReadAsAchieved() {
        AchievementPageActivity page = Robolectric.buildActivity(AchievementPageActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) page.findViewById(R.id.achievement_lv)).getRefreshableView();
        SignIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof AchievementDataItem
                    && "Collector".equals(((AchievementDataItem) list.getAdapter().getItem(i)).name)) {
                View row = list.getAdapter().getView(i, null, list);
                assertEquals(View.GONE, row.findViewById(R.id.achieve_underlock).getVisibility());
                assertFalse(((TextView) row.findViewById(R.id.timestamp)).getText().toString().contains("Achieved"));
                return;
            }
        }
        throw new AssertionError("no Collector row");
    }
}
