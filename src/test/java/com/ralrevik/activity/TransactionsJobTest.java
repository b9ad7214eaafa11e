package com.ralrevik.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/** Transactions from the menu: the list newest first, then one opened with its details. */
@RunWith(RobolectricTestRunner.class)
public class TransactionsJobTest {
    StandInServer server;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        Member.signIn();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void listsNewestFirstAndOpensDetails() throws Exception {
        TransactionsActivity list = Robolectric.buildActivity(TransactionsActivity.class).setup().get();
        Member.await(() -> list.adapter.getCount() > 0);
        String order = "";
        for (int i = 0; i < list.adapter.getCount(); i++) {
            order += list.adapter.getItemData(i).sEntitysId + " " + list.adapter.getItemData(i).sStatus + ",";
        }
        // newest first; status "Ordered" in state new shows as Pending, a virtual refund stays Refunded
        assertEquals("502 Pending,501 Shipped,503 Refunded,", order);

        list.onItemClick(null, null, 0, 0);
        Member.await(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), details.getComponent().getClassName());
        TransactionDetailsActivity page = Robolectric.buildActivity(TransactionDetailsActivity.class, details).setup().get();
        assertEquals(2, PlayeApp.instance.transactionItem.products.get(0).iCount);
        assertEquals("Central Warehouse", ((TextView) page.findViewById(R.id.tvAddress)).getText().toString().trim());
    }
}
