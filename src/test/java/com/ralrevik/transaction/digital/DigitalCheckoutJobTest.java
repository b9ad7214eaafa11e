package com.ralrevik.transaction.digital;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrevik.data.ProductData;
import com.ralrevik.data.ProductDetailData;
import com.ralrevik.order.Cart;
import com.ralrevik.order.OrderResult;
import com.ralrevik.transaction.checkout.CheckoutSession;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeService;
import com.ralrevik.playe.R;
import com.ralrevik.activity.VaultActivity;
import com.elvalia.make.PayHelper;
import com.ralrevik.transaction.DigitalCheckOutActivity;
import com.ralrevik.transaction.DigitaltransTipsActivity;
import com.ralrevik.user.UserProfile2;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

/** Digital checkout against the stand-in digital portal, from a saved signed-in customer and the cart the app holds. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the dportal host is https; the in-process server needs the JDK's TLS
public class DigitalCheckoutJobTest {
    static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The seeded customer saved as sign-in saves it and restored; the checkout page on a cart of qty gift-card codes. */
    static DigitalCheckOutActivity checkoutWith(int qty) throws Exception {
        JsonObject customer = JsonParser.parseString(Files.readString(Paths.get("stubs/server/seed.json")))
                .getAsJsonObject().getAsJsonObject("digital").getAsJsonObject("customer");
        customer.addProperty("customerId", "9009"); // the signed-in k9 customer, whose wallet the shop knows
        PlayeApp.instance.setProfile(new Gson().fromJson(customer, UserProfile2.class));
        new com.ralrevik.content.AppDatabase(PlayeApp.instance).saveCookie("frontend", "k9-session");
        PlayeApp.instance.loadSettings();
        PlayeApp.instance.saveClientId(PlayeApp.instance.getProfile().customerId, false); // the wallet is registered
        assertNotNull(PlayeApp.instance.refreshProfile());
        ProductDetailData line = new ProductDetailData();
        line.productDetail = new ProductData();
        line.productDetail.entity_id = 301;
        line.productDetail.sku = "GFT-301";
        line.productDetail.type_id = "virtual";
        line.productDetail.final_price = line.productDetail.price = "50.00";
        line.iNum = qty;
        Cart cart = new Cart();
        cart.items = new ArrayList<>(List.of(line));
        cart.currency = cart.currencyCode = "SGD";
        cart.subTotal = cart.total = String.valueOf(50 * qty);
        PlayeApp.instance.setPaymentSession(cart);
        PlayeApp.instance.getProductDetails().clear();
        PlayeApp.instance.getProductDetails().add(line); // the app's cart, as the cart page hands it to checkout
        CheckoutSession.getInstance().startSession(CheckoutSession.CartType.DIGITAL);
        shadowOf(PlayeApp.instance).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        PlayeService service = Robolectric.setupService(PlayeService.class);
        PlayeApp.instance.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(PlayeApp.instance).setComponentNameAndServiceForBindService(
                new ComponentName(PlayeApp.instance, PlayeService.class), service.onBind(new Intent()));
        DigitalCheckOutActivity activity = Robolectric.buildActivity(DigitalCheckOutActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.playeService);
        // the service syncs the cart and answers its payment methods (wallet 24 among them); asked again as the
        // confirm step does for a digital cart, the second answer reserves the codes
        waitFor(() -> CheckoutSession.getInstance().getQuote() != null);
        assertNotNull(CheckoutSession.getInstance().getQuote());
        assertTrue(activity.playeService.setShippingMethodAndVersion(0, "gamificshipping_storepickup"));
        return activity;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void reserveThenPlaceTheOrderLeavesItUnpaid() throws Exception {
        DigitalCheckOutActivity activity = checkoutWith(1);
        waitFor(() -> server.shop().codesLeft("GFT-301") == 1);
        assertEquals(1, server.shop().codesLeft("GFT-301"));

        ((EditText) activity.findViewById(R.id.etUseAmount)).setText("50.00"); // all from the wallet
        OrderResult order = new OrderResult();
        order.orderId = "31";
        order.confirmId = "100000031";
        activity.msgCallback(1104, 1, order);
        waitFor(() -> server.shop().digitalOrderStatus("100000031") != null);
        assertEquals("Unpaid", server.shop().digitalOrderStatus("100000031"));
        assertEquals(1, server.shop().codesLeft("GFT-301"));

        // the payment page answers cancelled: checkout ends, confirming the unpaid order releases its code
        OrderResult cancelled = new OrderResult();
        cancelled.resultState = PayHelper.STATE_CANCELLED;
        activity.msgCallback(1112, 1, cancelled);
        waitFor(() -> server.shop().digitalOrderStatus("100000031") == null);
        assertEquals(2, server.shop().codesLeft("GFT-301"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DigitaltransTipsActivity.class.getName(), next.getComponent().getClassName());
        DigitaltransTipsActivity tips = Robolectric.buildActivity(DigitaltransTipsActivity.class, next).setup().get();
        tips.findViewById(R.id.btnVault).performClick();
        assertEquals(VaultActivity.class.getName(), shadowOf(tips).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void outOfStockIsNotReserved() throws Exception {
        int left = server.shop().codesLeft("GFT-301");
        checkoutWith(5);
        waitFor(() -> false);
        assertEquals(left, server.shop().codesLeft("GFT-301"));
    }
}
