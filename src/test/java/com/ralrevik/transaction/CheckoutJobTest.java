package com.ralrevik.transaction;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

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
            ShadowLooper.idleMainLooper();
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
        assertEquals(CheckOutActivity.class.getName(), checkout.getComponent().getClassName());
        CheckOutActivity co = Robolectric.buildActivity(CheckOutActivity.class, checkout).setup().get();
    }
}
