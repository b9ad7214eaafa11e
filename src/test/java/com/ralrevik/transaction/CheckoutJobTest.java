/*
 * Walks a signed-in customer from the cart through CheckOutActivity to an order that is placed but
 * never paid. await polls the main looper until a supplier yields a usable value, and started
 * picks the next launched screen of a given class. toConfirmStep chains the cart, home delivery, a
 * new address and the next steps up to the confirm step, and CheckoutRulesTest reuses it. The test
 * then applies a promo code, ticks the first payment method, opens MakePay and leaves it. Last it
 * checks the total, the kept address and the cancelled order in the transactions list.
 */
package com.ralrevik.transaction;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.elvalia.make.MakePay;
import com.ralrevik.activity.TransactionsActivity;
import com.ralrevik.content.AppDatabase;
import com.ralrevik.data.ProductDetailData;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;
import com.ralrevik.transaction.checkout.CheckoutSession;
import com.ralrevik.user.Address;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.Supplier;

import testsupport.SignedInCustomer;

/** Checkout job: from the cart to a placed, unpaid order. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutJobTest {
    @Rule
    public final SignedInCustomer customer = new SignedInCustomer();

    /**
     * Each round idles the main looper for 100 ms so that posted and delayed callbacks run, then
     * sleeps 50 ms, for up to 200 rounds. A value counts when it is non-null and not
     * Boolean.FALSE, so a supplier may return a boolean or the awaited object itself, and that
     * object is returned.
     */
    static <T> T await(Supplier<T> until) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            T t = until.get();
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The next screen of that class the activity starts (others, e.g. analytics, are passed over). */
    static Intent started(Activity a, Class<?> screen) throws InterruptedException {
        return await(() -> {
            // Intents are drained, not peeked, so the started intents of other classes are used up
            // and dropped while searching. An intent without a component is skipped as well.
            for (Intent i; (i = Shadows.shadowOf(a).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                    return i;
                }
            }
            return null;
        });
    }

    /** Adds the products to the cart (a repeat adds one more), checks out for delivery to a new address: the confirm step. */
    static CheckOutActivity toConfirmStep(ProductDetailData... products) throws InterruptedException {
        // The first activity only takes the adds. The second is laid out from the kept cart and is
        // the one checked out, as in CartJobTest.
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        for (ProductDetailData p : products) {
            cart.addToCart(p);
        }
        cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        ((CheckBox) cart.findViewById(R.id.chCardTerms)).setChecked(true);
        Thread.sleep(1000); // the warehouse stock arrives
        // await(() -> true) returns after one round, which idles the main looper once so that the
        // stock answer is handled before checkout is pressed.
        await(() -> true);
        cart.findViewById(R.id.btnCheckOut).performClick();
        Intent checkout = started(cart, CheckOutActivity.class);
        CheckOutActivity co = Robolectric.buildActivity(CheckOutActivity.class, checkout).setup().get();
        // Home delivery is chosen before the first next step, and the quote is then awaited from
        // CheckoutSession.
        co.findViewById(R.id.chDeliverAddress).performClick();
        co.findViewById(R.id.btnCratNext1).performClick();
        await(() -> CheckoutSession.getInstance().getQuote());
        co.findViewById(R.id.tvAddAddress).performClick();
        // The two arrays are paired by index. All six fields are filled because CheckoutRulesTest
        // shows the form refusing an empty city.
        int[] fields = {R.id.edtAddrFirstName, R.id.edtAddrLastName, R.id.edtAddr1, R.id.edtCity, R.id.edtPostCode, R.id.edtMobileNo};
        String[] values = {"Ana", "Lim", "5 Bishan St", "Singapore", "570005", "91234567"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) co.findViewById(fields[i])).setText(values[i]);
        }
        co.findViewById(R.id.btnOK).performClick();
        ListView addresses = co.findViewById(R.id.lvAddress);
        // The new address counts as saved once the address list has at least one row.
        await(() -> addresses.getAdapter() != null && addresses.getAdapter().getCount() > 0);
        co.findViewById(R.id.btnCratNext2).performClick();
        return co;
    }

    @Test
    public void cartToUnpaidOrder() throws Exception {
        CheckOutActivity co = toConfirmStep(CartJobTest.product(101, "299.00", "279.00"));
        ((EditText) co.findViewById(R.id.etPromo)).setText("SAVE10");
        co.findViewById(R.id.btnPromoApplay).performClick();
        // The coupon is taken once the cart's promoCode holds it.
        await(() -> "SAVE10".equals(PlayeApp.instance.getCart().promoCode));
        co.findViewById(R.id.btnConfirmNext).performClick();
        ListView payments = co.findViewById(R.id.lvPayMent);
        // The payment step is ready when its list has an adapter and the order button is shown.
        await(() -> payments.getAdapter() != null && co.findViewById(R.id.btnCratOrderNow).isShown());
        View card = payments.getAdapter().getView(0, null, payments);
        assertEquals(View.VISIBLE, card.findViewById(R.id.imgvPayLog).getVisibility()); // the Visa/MasterCard logo
        card.findViewById(R.id.chPayment).performClick();
        payments.getAdapter().getView(0, null, payments); // the list redraws the chosen row
        co.findViewById(R.id.btnCratOrderNow).performClick();
        Intent pay = started(co, MakePay.class);
        // The payment page gets its target through the "url" extra, which carries order 100000001
        // and the matching tid.
        assertEquals("https://pay.shop.example/pay?order_id=100000001&tid=T100000001", pay.getStringExtra("url"));
        // the payment page takes no payment; leaving it reports the payment cancelled, the order is cancelled
        Robolectric.buildActivity(MakePay.class, pay).setup().pause().stop().destroy();
        // The confirm button is shown again once the cancelled payment has been handled.
        await(() -> co.findViewById(R.id.btnConfirmNext).isShown());
        // 279.00 less ten percent under SAVE10 is 279.00 - 27.90 = 251.10, and no delivery charge
        // is added.
        assertEquals("251.10", PlayeApp.instance.getCart().total);
        // get(1) means that the stored list holds another address ahead of the new one.
        Address saved = new AppDatabase(PlayeApp.instance).loadAddresses(null).get(1); // the new address, kept
        assertEquals(501 + " 5 Bishan St", saved.addressId + " " + saved.street);
        // the customer's transactions list the order, cancelled
        TransactionsActivity page = Robolectric.buildActivity(TransactionsActivity.class).setup().get();
        // The list is a pull-to-refresh view, so the adapter is read from its inner ListView and
        // awaited until it is no longer null.
        android.widget.Adapter rows = await(() -> ((com.handmark.pulltorefresh.library.PullToRefreshListView)
                page.findViewById(R.id.lvTransactions)).getRefreshableView().getAdapter());
        await(() -> rows.getCount() > 0);
        com.ralrevik.data.TransactionItemData placed = (com.ralrevik.data.TransactionItemData) rows.getItem(0);
        // Id and status are joined so that one assertion shows both when it fails.
        assertEquals("100000001 Canceled", placed.sTransationsId + " " + placed.sStatus);
    }
}
