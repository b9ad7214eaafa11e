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
import com.ralrevik.order.PaymentMethod;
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
        PlayeApp.instance.setProfile(new Gson().fromJson(customer, UserProfile2.class));
        PlayeApp.instance.loadSettings();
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
        // the page binds the app's service (its network stays down: only the portal calls go out)
        PlayeService service = Robolectric.buildService(PlayeService.class).create().get();
        PlayeService.connected = false; // its connectivity receiver took the network up at create
        shadowOf(PlayeApp.instance).setComponentNameAndServiceForBindService(
                new ComponentName(PlayeApp.instance, PlayeService.class), service.onBind(new Intent()));
        DigitalCheckOutActivity activity = Robolectric.buildActivity(DigitalCheckOutActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.playeService);
        activity.msgCallback(1100, 200, null); // the cart as the server answered it
        // payment methods (wallet 24 and a card), answered twice as for the confirm step: then the codes are reserved
        PaymentMethod wallet = new PaymentMethod();
        wallet.id = 24;
        for (int i = 0; i < 2; i++) {
            PaymentMethod card = new PaymentMethod();
            card.id = 2;
            activity.msgCallback(1103, 1, new ArrayList<>(List.of(wallet, card)));
        }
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
        // (off a device Retrofit answers on its own thread, so the page's step change is not looked at)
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
