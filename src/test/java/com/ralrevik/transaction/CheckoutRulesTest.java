/*
 * Checks CheckOutActivity rules: coupon totals, the order of pick-up stores and the required
 * fields of the address form. open sets the static deliveryInfo and then builds the activity from
 * the given intent, and store builds a WAREHOUSE from an id and longitude and latitude strings.
 * The totals test runs its own StandInServer and reuses CheckoutJobTest.toConfirmStep. The store
 * test reads the static warehouses list after creation, and the form test reads the latest toast
 * after each OK press.
 */
package com.ralrevik.transaction;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrevik.data.DeliveryInfoData;
import com.ralrevik.data.ProductDetailData;
import com.ralrevik.data.WAREHOUSE;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;
import com.ralrevik.transaction.checkout.CheckoutSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import server.StandInServer;
import testsupport.SignIn;

/** Checkout rules: pick-up stores nearest first, the address form's required fields. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutRulesTest {

    /**
     * LOCATION_X takes the longitude and LOCATION_Y the latitude, as every call site passes them.
     */
    static WAREHOUSE store(String id, String lon, String lat) {
        WAREHOUSE w = new WAREHOUSE();
        w.setID(id);
        w.setLOCATION_X(lon);
        w.setLOCATION_Y(lat);
        return w;
    }

    static CheckOutActivity open(Intent in) {
        // deliveryInfo is static and outlives any activity, so it is set again before each build.
        CheckOutActivity.deliveryInfo = new DeliveryInfoData();
        CheckOutActivity.deliveryInfo.sameDayDeliveryLatestTime = "23";
        return Robolectric.buildActivity(CheckOutActivity.class, in).setup().get();
    }

    @Test
    public void totalsTakeQuantityAndCouponButNotABadCoupon() throws Exception {
        // This class has no SignedInCustomer rule, so the test starts its own server and seeds the
        // customer itself. finally stops the server even when an assertion fails.
        StandInServer server = StandInServer.start();
        try {
            SignIn.seedCustomer();
            ProductDetailData game = CartJobTest.product(201, "69.90", "69.90");
            CheckOutActivity co = CheckoutJobTest.toConfirmStep(game, game); // 2 x 69.90, delivery free from 100
            // 2 x 69.90 = 139.80, with no delivery charge added.
            assertEquals("139.80", PlayeApp.instance.getCart().total);
            EditText promo = co.findViewById(R.id.etPromo);
            promo.setText("NOPE");
            co.findViewById(R.id.btnPromoApplay).performClick();
            // A refused code is cleared from the field, and the total stays at 139.80.
            CheckoutJobTest.await(() -> promo.getText().length() == 0);
            assertEquals("139.80", PlayeApp.instance.getCart().total);
            promo.setText("LESS5");
            co.findViewById(R.id.btnPromoApplay).performClick();
            CheckoutJobTest.await(() -> "LESS5".equals(PlayeApp.instance.getCart().promoCode));
            // LESS5 takes 5.00 off, so 139.80 - 5.00 = 134.80. The apply button then reads as
            // remove.
            assertEquals("134.80", PlayeApp.instance.getCart().total);
            assertEquals(co.getString(R.string.STR_REMOVE), ((TextView) co.findViewById(R.id.btnPromoApplay)).getText().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void storesNearestFirstWithoutTheDeliveryEntry() {
        ArrayList<WAREHOUSE> list = new ArrayList<>();
        list.add(store("31", "103.7436", "1.3329")); // Jurong
        list.add(store("27", "103.8160", "1.2790")); // delivery, not a store
        list.add(store("32", "103.8318", "1.3040")); // Orchard
        list.add(store("33", "103.9447", "1.3526")); // Tampines
        // The intent carries the store list and a position west of all the stores. Sorting by
        // distance puts 31 first, then 32, then 33, and 27 is left out.
        Intent in = new Intent().putExtra("wareHouseList", list).putExtra("iLocResult", 1)
                .putExtra("iLat", 1.3400).putExtra("iLon", 103.7000); // west, near Jurong
        open(in);
        StringBuilder ids = new StringBuilder();
        for (WAREHOUSE w : CheckOutActivity.warehouses) {
            ids.append(w.getID()).append(' ');
        }
        // The loop appends a space after every id, so the expected text ends with one.
        assertEquals("31 32 33 ", ids.toString());
    }

    @Test
    public void addressFormNeedsEveryField() {
        SignIn.seedCustomer();
        PlayeApp.instance.getProductDetails().add(CartJobTest.product(101, "299.00", "279.00"));
        // The cart line and a PHYSICAL session are set up directly instead of through
        // CartActivity, which is enough to reach the address form.
        CheckoutSession.getInstance().startSession(CheckoutSession.CartType.PHYSICAL);
        ArrayList<WAREHOUSE> list = new ArrayList<>();
        list.add(store("27", "103.8160", "1.2790"));
        CheckOutActivity co = open(new Intent().putExtra("wareHouseList", list));
        co.findViewById(R.id.chDeliverAddress).performClick();
        co.findViewById(R.id.btnCratNext1).performClick();
        co.findViewById(R.id.tvAddAddress).performClick();
        // edtCity is absent from these arrays, so the first OK press goes through with an empty
        // city.
        int[] fields = {R.id.edtAddrFirstName, R.id.edtAddrLastName, R.id.edtAddr1, R.id.edtPostCode, R.id.edtMobileNo};
        String[] values = {"Ana", "Lim", "5 Bishan St", "570005", "91234567"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) co.findViewById(fields[i])).setText(values[i]);
        }
        co.findViewById(R.id.btnOK).performClick(); // city left empty
        assertEquals(co.getString(R.string.STR_CHECK_ADDRESS), ShadowToast.getTextOfLatestToast());
        ((EditText) co.findViewById(R.id.edtCity)).setText("Singapore");
        ((EditText) co.findViewById(R.id.edtMobileNo)).setText("9123456");
        // With the city filled, only the seven-digit mobile number is still wrong. It draws the
        // mobile length message instead of the general address one.
        co.findViewById(R.id.btnOK).performClick();
        assertEquals(co.getString(R.string.STR_MOBILE_NO_LIMIT), ShadowToast.getTextOfLatestToast());
    }
}
