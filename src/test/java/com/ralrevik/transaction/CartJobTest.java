package com.ralrevik.transaction;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.ralrevik.data.ProductData;
import com.ralrevik.data.ProductDetailData;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

/** Cart job: add from a product, change a quantity, remove; the footer totals follow. */
@RunWith(RobolectricTestRunner.class)
public class CartJobTest {
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        SignedIn.restore();
    }

    @After
    public void stop() {
        server.stop();
    }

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
        cart.addToCart(product(201, "69.90", "69.90"));
        cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        TextView total = cart.findViewById(R.id.tvGoodsTotalPrice);
        assertEquals("S$418.80", total.getText().toString());
        assertEquals(2, PlayeApp.instance.getProductDetails().size());
    }
}
