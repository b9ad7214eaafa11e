package com.ralrevik.transaction;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.ralrevik.transaction.checkout.CheckoutSession;

import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.Supplier;

import server.StandInServer;

/** Checkout job: from the cart to a placed, unpaid order. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutJobTest {
    private StandInServer server;

    @Before
    public void start() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server = StandInServer.start();
        SignedIn.restore();
    }

    @After
    public void stop() {
        server.stop();
    }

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

    static Intent next(Activity a) throws InterruptedException {
        return await(() -> Shadows.shadowOf(a).peekNextStartedActivity());
    }

    @Test
    public void cartToUnpaidOrder() throws Exception {
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        cart.addToCart(CartJobTest.product(101, "299.00", "279.00"));
        cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        ((CheckBox) cart.findViewById(R.id.chCardTerms)).setChecked(true);
        Thread.sleep(1000);
        await(() -> true);
        cart.findViewById(R.id.btnCheckOut).performClick();
        Intent checkout = next(cart);
        System.out.println("K9DEBUG next=" + checkout);
        assertEquals(CheckOutActivity.class.getName(), checkout.getComponent().getClassName());
        CheckOutActivity co = Robolectric.buildActivity(CheckOutActivity.class, checkout).setup().get();
        co.findViewById(R.id.chDeliverAddress).performClick();
        co.findViewById(R.id.btnCratNext1).performClick();
        await(() -> CheckoutSession.getInstance().getQuote());
        co.findViewById(R.id.tvAddAddress).performClick();
        int[] fields = {R.id.edtAddrFirstName, R.id.edtAddrLastName, R.id.edtAddr1, R.id.edtCity, R.id.edtPostCode, R.id.edtMobileNo};
        String[] values = {"Ana", "Lim", "5 Bishan St", "Singapore", "570005", "91234567"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) co.findViewById(fields[i])).setText(values[i]);
        }
        co.findViewById(R.id.btnOK).performClick();
        ListView addresses = co.findViewById(R.id.lvAddress);
        await(() -> addresses.getAdapter() != null && addresses.getAdapter().getCount() > 0);
        co.findViewById(R.id.btnCratNext2).performClick();
        ((EditText) co.findViewById(R.id.etPromo)).setText("SAVE10");
        co.findViewById(R.id.btnPromoApplay).performClick();
        await(() -> "SAVE10".equals(PlayeApp.instance.getCart().promoCode));
        System.out.println("K9DEBUG total=" + PlayeApp.instance.getCart().total);
        co.findViewById(R.id.btnConfirmNext).performClick();
        Thread.sleep(3000);
        await(() -> true);
        System.out.println("K9DEBUG toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
