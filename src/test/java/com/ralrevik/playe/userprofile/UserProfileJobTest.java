package com.ralrevik.playe.userprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.ralrevik.activity.Member;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** The profile page: a name edit saved on the server, then an address added from the address list. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileJobTest {
    StandInServer server;
    UserProfile page;

    @Before
    public void start() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server = StandInServer.start();
        Member.signIn();
        page = Robolectric.buildActivity(UserProfile.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    private void type(int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    @Test
    public void editsTheNameAndAddsAnAddress() throws Exception {
        page.findViewById(R.id.imgFirstNameEdit).performClick();
        type(R.id.edtProfileFirstName, "Mya");
        page.findViewById(R.id.imgFirstNameDone).performClick();
        page.findViewById(R.id.btnEditCustomerSave).performClick();
        Member.await(() -> "Mya".equals(PlayeApp.instance.getProfile().firstName) && PlayeApp.instance.getProfileItems() != null
                && PlayeApp.instance.getProfileItems().size() == 1);
        assertEquals("Mya", PlayeApp.instance.loadProfile().firstName);

        page.findViewById(R.id.txChangeAddr).performClick();
        ListView list = page.findViewById(R.id.lvAddrList);
        assertEquals(1, list.getAdapter().getCount());
        page.findViewById(R.id.txAddNewAddr).performClick();
        type(R.id.edtAddrFirstName, "Mia");
        type(R.id.edtAddrLastName, "Tan");
        type(R.id.edtAddr1, "2 Bukit Timah Road");
        type(R.id.edtMobileNo, "91234567");
        type(R.id.edtPostCode, "229899");
        page.findViewById(R.id.btnSaveAddr).performClick(); // city left empty
        assertEquals(page.getString(R.string.STR_CHECK_ADDRESS), ShadowToast.getTextOfLatestToast());
        type(R.id.edtCity, "Singapore");
        page.findViewById(R.id.btnSaveAddr).performClick();
        Member.await(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, list.getAdapter().getCount());
    }
}
