/*
 * Drives the cart screen through Robolectric with the customer the SignedInCustomer rule provides.
 * Lines are added with CartActivity.addToCart, and then a fresh CartActivity is built so that its
 * footer and list are drawn from what the adds kept. The tests read the footer total, delete a row
 * and reload the cart from AppDatabase. The product helper builds the smallest ProductDetailData
 * the cart reads, and the last test checks that checkout while signed out starts LoginActivity.
 */
package com.ralrevik.transaction;

import static org.junit.Assert.assertEquals;

import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrevik.content.AppDatabase;
import com.ralrevik.data.ProductData;
import com.ralrevik.data.ProductDetailData;
import com.ralrevik.playe.LoginActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;

import testsupport.SignedInCustomer;

/** Cart job: add from a product, change a quantity, remove; the footer totals follow. */
@RunWith(RobolectricTestRunner.class)
public class CartJobTest {
    @Rule
    public final SignedInCustomer customer = new SignedInCustomer();

    /**
     * Builds a line with type_id "simple" unless the caller changes it. The expected totals come
     * from final_price and not price: 279.00 is counted for product 101, not 299.00.
     */
    static ProductDetailData product(int id, String price, String finalPrice) {
        ProductDetailData p = new ProductDetailData();
        p.productDetail = new ProductData();
        p.productDetail.entity_id = id;
        p.productDetail.type_id = "simple";
        p.productDetail.name = "P" + id;
        p.productDetail.price = price;
        p.productDetail.final_price = finalPrice;
        p.currency_symbol = "S$";
        p.store_id = 1;
        return p;
    }

    @Test
    public void addChangeRemove() {
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        cart.addToCart(product(101, "299.00", "279.00"));
        cart.addToCart(product(201, "69.90", "69.90"));
        cart.addToCart(product(201, "69.90", "69.90")); // the same product again: quantity 2
        // A second activity is built after the adds so that the screen under test is laid out from
        // the kept cart. The first instance is not read again.
        cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        TextView total = cart.findViewById(R.id.tvGoodsTotalPrice);
        assertEquals("S$418.80", total.getText().toString()); // 279.00 + 2 x 69.90
        ListView lines = cart.findViewById(R.id.lvCart);
        // Row 0 is product 101, the first one added. Its delete button removes the whole line,
        // which leaves 2 x 69.90 = 139.80.
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.btnCratDelete).performClick();
        assertEquals("S$139.80", total.getText().toString());
        // Reading the cart back from the database shows that the delete was stored and not only
        // redrawn. The repeated add is one line with iNum 2, not two lines.
        ArrayList<ProductDetailData> saved = new AppDatabase(PlayeApp.instance).loadCart(null);
        assertEquals(1, saved.size());
        assertEquals(201, saved.get(0).productDetail.entity_id);
        assertEquals(2, saved.get(0).iNum);
    }

    @Test
    public void physicalTotalLeavesOutADiscountedDigitalLineOfTwo() {
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        cart.addToCart(product(101, "299.00", "279.00"));
        cart.addToCart(product(201, "69.90", "69.90"));
        cart.addToCart(product(201, "69.90", "69.90"));
        ProductDetailData code = product(301, "20.00", "15.00"); // a digital code on special price
        // type_id "virtual" marks this line as digital. The same object is added twice, so it
        // becomes one line of quantity 2.
        code.productDetail.type_id = "virtual";
        cart.addToCart(code);
        cart.addToCart(code); // quantity 2: S$30.00, not in the physical total
        cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        TextView total = cart.findViewById(R.id.tvGoodsTotalPrice);
        ListView lines = cart.findViewById(R.id.lvCart);
        // Deleting row 0 (279.00) leaves 139.80. The two 15.00 codes add nothing to this footer.
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.btnCratDelete).performClick();
        assertEquals("S$139.80", total.getText().toString()); // 2 x 69.90
    }

    @Test
    public void checkoutAsksForSignInWhenSignedOut() {
        // Signing out before the cart is built makes the checkout press take the signed-out path.
        PlayeApp.instance.logout();
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        cart.addToCart(product(101, "299.00", "279.00"));
        ((CheckBox) cart.findViewById(R.id.chCardTerms)).setChecked(true);
        // The terms are ticked first, so sign-in is the only thing between the press and checkout.
        // The next started activity must be LoginActivity.
        cart.findViewById(R.id.btnCheckOut).performClick();
        assertEquals(LoginActivity.class.getName(),
                Shadows.shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
    }
}
