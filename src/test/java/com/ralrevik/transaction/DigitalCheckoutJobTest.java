package com.ralrevik.transaction;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.elvalia.make.MakePay;
import com.ralrevik.activity.MainPageActivity;
import com.ralrevik.activity.ProductPageActivity;
import com.ralrevik.playe.ProductLoader;
import com.ralrevik.data.ProductDetailData;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;
import com.ralrevik.activity.VaultActivity;
import com.ralrevik.transaction.checkout.CheckoutSession;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import testsupport.SignIn;
import testsupport.SignedInCustomer;

/** Digital checkout from the cart against the stand-in digital portal, which keeps a stock of codes. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the dportal host is https; the in-process server needs the JDK's TLS
public class DigitalCheckoutJobTest {
    @Rule
    public final SignedInCustomer customer = new SignedInCustomer();

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); // the download queue starts jobs after 100 ms
        }
    }

    /** The gift card bought from its page (as the server serves it), qty of them in the cart, digital terms ticked, its digital checkout pressed. */
    private Intent checkOutCodes(int qty) throws Exception {
        MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        waitFor(() -> PlayeApp.instance.sliderList != null); // the main page's own answer first
        ProductLoader.getInstance().requestProductDetail("301");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Robolectric.buildActivity(ProductPageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get()
                .findViewById(R.id.buy_it).performClick();
        ProductDetailData line = PlayeApp.instance.getProductDetails().get(0);
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        for (int i = 1; i < qty; i++) {
            cart.addToCart(line);
        }
        cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ShadowToast.reset();
        ((CheckBox) cart.findViewById(R.id.chCardTermsDigital)).setChecked(true);
        cart.findViewById(R.id.btnDigitalCheckOut).performClick();
        CartActivity page = cart;
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        return shadowOf(cart).getNextStartedActivity();
    }

    /** The checkout page from the cart's intent, its cart synced; confirm pressed on the summary, up to the payment step. */
    private DigitalCheckOutActivity confirm(Intent intent) throws Exception {
        DigitalCheckOutActivity page = Robolectric.buildActivity(DigitalCheckOutActivity.class, intent).setup().get();
        waitFor(() -> CheckoutSession.getInstance().getQuote() != null);
        page.findViewById(R.id.btnConfirmNext).performClick();
        waitFor(() -> page.findViewById(R.id.btnCratOrderNow).isShown());
        return page;
    }

    /** Card chosen for what the wallet does not pay, order pressed. */
    private static void orderNow(DigitalCheckOutActivity page, String fromWallet) {
        ListView methods = page.findViewById(R.id.lvPayMent);
        methods.getAdapter().getView(0, null, methods).findViewById(R.id.chPayment).performClick();
        methods.getAdapter().getView(0, null, methods); // the list redraws the row it ticked
        ((EditText) page.findViewById(R.id.etUseAmount)).setText(fromWallet);
        page.findViewById(R.id.btnCratOrderNow).performClick();
    }

    /** The payment page opened from the checkout page. */
    private static ActivityController<MakePay> payPage(DigitalCheckOutActivity page) throws Exception {
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent pay = shadowOf(page).getNextStartedActivity();
        assertEquals(MakePay.class.getName(), pay.getComponent().getClassName());
        return Robolectric.buildActivity(MakePay.class, pay).setup();
    }

    @Test
    public void codesReservedPlacedUnpaidThenCancelled() throws Exception {
        DigitalCheckOutActivity page = confirm(checkOutCodes(1));
        assertEquals(1, customer.server.shop().codesLeft("GFT-301"));

        // pay by card, nothing from the wallet: the shop's order goes to the portal unpaid, the payment page opens
        orderNow(page, "0");
        ActivityController<MakePay> payPage = payPage(page);
        assertEquals("Unpaid", customer.server.shop().digitalOrderStatus("100000001"));
        // leaving the payment page unpaid: the shop's order is cancelled (so is the portal's, its code back in stock)
        // and the page is back at its summary
        payPage.pause().stop().destroy();
        waitFor(() -> page.findViewById(R.id.btnConfirmNext).isShown());
        assertEquals(2, customer.server.shop().codesLeft("GFT-301"));
        assertNull(customer.server.shop().digitalOrderStatus("100000001"));
    }

    @Test
    public void walletPartIsPaidOnlyWithItsPassword() throws Exception {
        DigitalCheckOutActivity page = confirm(checkOutCodes(1));
        orderNow(page, "20.00"); // the whole balance, the rest by card
        enterPassword("not-it");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(PlayeApp.instance.getString(R.string.STR_PASSWORD_ERROR), ShadowToast.getTextOfLatestToast());
        assertNull(customer.server.shop().digitalOrderStatus("100000001"));

        page.findViewById(R.id.btnCratOrderNow).performClick();
        enterPassword(SignIn.PASSWORD);
        payPage(page);
        assertEquals("Unpaid", customer.server.shop().digitalOrderStatus("100000001"));
        // the password was checked and sent with the payment, never in a URL
        assertTrue(customer.server.requests.stream().anyMatch(u -> u.contains("playe_verify.aspx")));
        assertTrue(customer.server.requests.stream().anyMatch(u -> u.contains("playe_pay.aspx")));
        assertFalse(customer.server.requests.stream().anyMatch(u -> u.contains("/playe/") && u.contains("password")));
    }

    private static void enterPassword(String password) {
        android.app.Dialog asked = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) asked.findViewById(R.id.etPopu)).setText(password);
        ShadowToast.reset();
        asked.findViewById(R.id.btnPopuOk).performClick();
    }

    @Test
    public void outOfStockStopsAtTheCart() throws Exception {
        assertNull(checkOutCodes(3)); // two codes in stock
        assertEquals(PlayeApp.instance.getString(R.string.STR_NO_STOCK), ShadowToast.getTextOfLatestToast());
        assertEquals(2, PlayeApp.instance.getProductDetails().get(0).iNum); // the line cut to what is left
        assertEquals(2, customer.server.shop().codesLeft("GFT-301"));
    }

    @Test
    public void paymentResultUnansweredEndsOnTheTipsPage() throws Exception {
        DigitalCheckOutActivity page = confirm(checkOutCodes(1));
        orderNow(page, "0");
        ActivityController<MakePay> payPage = payPage(page);
        customer.server.stop();
        customer.server = null;
        payPage.pause().stop().destroy();
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals(PlayeApp.instance.getString(R.string.STR_QUERY_FAIL), ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(DigitaltransTipsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(page.isFinishing());
        DigitaltransTipsActivity tips = Robolectric.buildActivity(DigitaltransTipsActivity.class, next).setup().get();
        tips.findViewById(R.id.btnVault).performClick();
        assertEquals(VaultActivity.class.getName(), shadowOf(tips).getNextStartedActivity().getComponent().getClassName());
    }
}
