/*
 * Exercises the profile page for the customer the SignedInCustomer rule provides, together with
 * its server: editing and saving the name; adding, validating, editing and deleting addresses;
 * changing the mobile number through an SMS code dialog; and uploading a cropped avatar. Each test
 * gets a freshly built page and waits with SignIn.waitFor until server-backed changes reach
 * PlayeApp.instance before asserting. Some checks then reload the profile or sign in again to show
 * that the server kept the change.
 */
package com.ralrevik.playe.userprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.elvalia.crop.CropImage;
import com.ralrevik.customview.SmsVerifyDialog;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.SignIn;
import testsupport.SignedInCustomer;

/** The profile page: a name edit saved on the server; addresses added, edited and deleted; the avatar. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileJobTest {
    /**
     * Its server field is read for the SMS code sent to the new number.
     */
    @Rule
    public final SignedInCustomer customer = new SignedInCustomer();
    UserProfile page;

    @Before
    public void start() throws Exception {
        // Built after the rule has run, since JUnit applies rules before @Before methods.
        page = Robolectric.buildActivity(UserProfile.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    @Test
    public void editsTheNameAndTheAddresses() throws Exception {
        assertTrue(((ImageView) page.findViewById(R.id.scan_iv)).getDrawable() != null); // member QR code
        // A field opens with its edit icon and closes with its done icon; the change goes to the
        // server only when the page's save button is pressed.
        page.findViewById(R.id.imgFirstNameEdit).performClick();
        type(R.id.edtProfileFirstName, "Mya");
        page.findViewById(R.id.imgFirstNameDone).performClick();
        page.findViewById(R.id.btnEditCustomerSave).performClick();
        // The wait also covers the address list arriving with one entry, because the address steps
        // below depend on it.
        SignIn.waitFor(() -> "Mya".equals(PlayeApp.instance.getProfile().firstName) && PlayeApp.instance.getProfileItems() != null
                && PlayeApp.instance.getProfileItems().size() == 1);
        assertEquals("Mya", PlayeApp.instance.loadProfile().firstName);

        page.findViewById(R.id.txChangeAddr).performClick();
        ListView list = page.findViewById(R.id.lvAddrList);
        assertEquals(1, list.getAdapter().getCount());
        page.findViewById(R.id.txAddNewAddr).performClick();
        type(R.id.edtAddrFirstName, "Mia");
        type(R.id.edtAddrLastName, "Tan");
        type(R.id.edtAddr1, "2 Bukit Timah Road");
        type(R.id.edtMobileNo, "91234");
        type(R.id.edtPostCode, "229899");
        page.findViewById(R.id.btnSaveAddr).performClick(); // a five-digit mobile
        // Each invalid field gets its own toast: first the five-digit mobile, then the empty city.
        assertEquals(page.getString(R.string.STR_MOBILE_NO_LIMIT), ShadowToast.getTextOfLatestToast());
        type(R.id.edtMobileNo, "91234567");
        page.findViewById(R.id.btnSaveAddr).performClick(); // city left empty
        assertEquals(page.getString(R.string.STR_CHECK_ADDRESS), ShadowToast.getTextOfLatestToast());
        type(R.id.edtCity, "Singapore");
        page.findViewById(R.id.btnSaveAddr).performClick();
        // The new address is saved on the server and the list grows to two.
        SignIn.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, list.getAdapter().getCount());

        // getView builds a row for the given position, so the edit and delete icons are clicked on
        // freshly built row views.
        list.getAdapter().getView(1, null, list).findViewById(R.id.imgAddrEdit).performClick();
        type(R.id.edtCity, "Singapura");
        page.findViewById(R.id.btnSaveAddr).performClick();
        // Only the city changes; the street of the edited address stays as it was.
        SignIn.waitFor(() -> "Singapura".equals(PlayeApp.instance.getProfileItems().get(1).city));
        assertEquals("2 Bukit Timah Road", PlayeApp.instance.getProfileItems().get(1).street);
        // Deleting row 0 removes the original address, leaving the edited one first.
        list.getAdapter().getView(0, null, list).findViewById(R.id.imgAddressConfirmDelete).performClick();
        SignIn.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Singapura", PlayeApp.instance.getProfileItems().get(0).city);
        SignIn.seedCustomer(); // signed in again: the server kept both
        assertEquals("Mya", PlayeApp.instance.getProfile().firstName);
        SignIn.waitFor(() -> PlayeApp.instance.getProfileItems() != null && PlayeApp.instance.getProfileItems().size() == 1);
        assertEquals("Singapura", PlayeApp.instance.getProfileItems().get(0).city);
    }

    /** Save, then the code sent to the new number, typed into the dialog that asks for it. */
    void saveWithCode(boolean right) {
        page.findViewById(R.id.btnEditCustomerSave).performClick();
        SignIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SmsVerifyDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtVfy)).setText(right ? customer.server.smsCodeSentTo("+6587654321") : "000000");
        dialog.findViewById(R.id.btnPopuOk).performClick();
    }

    @Test
    public void changedMobileIsSavedThroughItsSmsCode() {
        page.findViewById(R.id.imgMobileEdit).performClick();
        type(R.id.edtMobile, "87654321");
        page.findViewById(R.id.imgMobileDone).performClick();
        // A wrong code shows the server's message and leaves the stored number unchanged; the
        // right one saves the new number.
        saveWithCode(false);
        SignIn.waitFor(() -> "Invalid verification code".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("Invalid verification code", ShadowToast.getTextOfLatestToast());
        assertEquals("+6591234567", PlayeApp.instance.getProfile().phoneNumber);
        saveWithCode(true);
        SignIn.waitFor(() -> "+6587654321".equals(PlayeApp.instance.getProfile().phoneNumber));
        assertEquals("+6587654321", PlayeApp.instance.loadProfile().phoneNumber);
    }

    @Test
    public void changedMobileStillNeedsItsSmsCodeAfterAnotherFieldIsClosed() {
        page.findViewById(R.id.imgMobileEdit).performClick();
        type(R.id.edtMobile, "87654321");
        page.findViewById(R.id.imgMobileDone).performClick();
        page.findViewById(R.id.imgFirstNameEdit).performClick();
        page.findViewById(R.id.imgFirstNameDone).performClick(); // first name opened and closed as it was
        page.findViewById(R.id.btnEditCustomerSave).performClick();
        // The wait ends on either outcome, and the asserts then decide it: the old number must
        // remain and the code dialog must be showing, so closing an unchanged field did not drop
        // the pending mobile change.
        SignIn.waitFor(() -> (ShadowDialog.getLatestDialog() instanceof SmsVerifyDialog && ShadowDialog.getLatestDialog().isShowing())
                || "+6587654321".equals(PlayeApp.instance.getProfile().phoneNumber));
        assertEquals("+6591234567", PlayeApp.instance.getProfile().phoneNumber); // not saved before the code
        assertTrue(ShadowDialog.getLatestDialog() instanceof SmsVerifyDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void uploadsAPictureCroppedAsTheAvatar() throws Exception {
        // A 400 by 300 PNG in app storage serves as the picked gallery image.
        File picture = new File(page.getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        page.findViewById(R.id.txAvatarGallery).performClick();
        // Answering the gallery request with the file's URI makes the page start the crop activity
        // with its own intent.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(page).getNextStartedActivity();
        // The crop page is built from that intent and saved, and its result code is handed back to
        // the profile page without data.
        CropImage cropPage = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        cropPage.findViewById(R.id.crop_save).performClick();
        shadowOf(page).receiveResult(crop, shadowOf(cropPage).getResultCode(), null);
        page.findViewById(R.id.btnAvatarSave).performClick();
        // The upload is asynchronous, so the test polls until the profile has a non-empty avatar
        // URL, which must end in the path the server gave this avatar.
        SignIn.waitFor(() -> PlayeApp.instance.getProfile().avatarUrl != null && !PlayeApp.instance.getProfile().avatarUrl.isEmpty());
        assertTrue(PlayeApp.instance.getProfile().avatarUrl.endsWith("/images/avatar-1001.png"));
    }
}
