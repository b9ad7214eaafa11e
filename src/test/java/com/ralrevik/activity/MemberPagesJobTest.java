/*
 * Drives the member pages that the left menu opens, with data from the seed and a JUnit rule that
 * runs around each test. Each test builds an activity, waits through SignIn.waitFor until the
 * page's fields or PlayeApp.instance's shared fields are filled, and then checks the views. Pages
 * pass data to each other through PlayeApp.instance (transactionItem, productDetail, collection,
 * termsContent, instanceCount), so child pages read what the list page stored. Tests that return
 * to a list after a child page keep its ActivityController and run pause and resume on it.
 */
package com.ralrevik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralrevik.data.AchievementDataItem;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testsupport.SignIn;
import testsupport.SignedInCustomer;

/** The member pages the left menu opens, signed in as the seed's customer. */
@RunWith(RobolectricTestRunner.class)
public class MemberPagesJobTest {
    /**
     * JUnit needs rule fields to be public.
     */
    @Rule
    public final SignedInCustomer customer = new SignedInCustomer();

    /**
     * The adapter's current order becomes one string, such as "502 Pending,501 Shipped,503
     * Refunded,", so that a sort or filter can be checked with one comparison.
     */
    private static String order(TransactionsActivity list) {
        String order = "";
        for (int i = 0; i < list.adapter.getCount(); i++) {
            order += list.adapter.getItemData(i).sEntitysId + " " + list.adapter.getItemData(i).sStatus + ",";
        }
        return order;
    }

    @Test
    public void transactionsNewestFirstThenDetails() throws Exception {
        // The controller is kept so the test can later return to this list with pause and resume.
        ActivityController<TransactionsActivity> back = Robolectric.buildActivity(TransactionsActivity.class).setup();
        TransactionsActivity list = back.get();
        // filter and sort applied before her orders have arrived: nothing to do yet, the page stays up
        list.filterApplyButton.performClick();
        list.sortApplyButton.performClick();
        SignIn.waitFor(() -> list.adapter.getCount() > 0);
        // state new + "Ordered" shows as Pending; a virtual order's refund stays Refunded
        assertEquals("502 Pending,501 Shipped,503 Refunded,", order(list));
        // Row 0 (order 502) opens its details; the start is asynchronous, hence the wait.
        list.onItemClick(null, null, 0, 0);
        SignIn.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        TransactionDetailsActivity page = Robolectric.buildActivity(TransactionDetailsActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // The details page reads the order from PlayeApp.instance.transactionItem.
        assertEquals(2, PlayeApp.instance.transactionItem.products.get(0).iCount);
        assertEquals("Central Warehouse", ((TextView) page.findViewById(R.id.tvAddress)).getText().toString().trim());
        page.finish();
        back.pause().resume(); // back on the list
        list.sortGroup.check(list.sortGroup.getChildAt(1).getId()); // highest price first
        list.sortApplyButton.performClick();
        // Once sorted by price, order 501 comes before order 502.
        assertEquals("501 Shipped,502 Pending,503 Refunded,", order(list));
        list.refundedCheck.setChecked(true);
        list.filterApplyButton.performClick();
        // With Refunded checked, the filter leaves only order 503, which is now row 0.
        assertEquals("503 Refunded,", order(list));
        // the gift card order: delivered to her e-mail, its line shows the code in her vault
        list.onItemClick(null, null, 0, 0);
        SignIn.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        TransactionDetailsActivity digital = Robolectric.buildActivity(TransactionDetailsActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // The digital section is shown for this order.
        assertEquals(View.VISIBLE, digital.findViewById(R.id.lyDigital).getVisibility());
        assertEquals("ann.lee@shop.example", ((TextView) digital.findViewById(R.id.tvDeliveryDigital)).getText().toString());
        ListView lines = digital.findViewById(R.id.lvItems);
        assertEquals("GC50-7Q2M-4KX9", ((TextView) lines.getAdapter().getView(0, null, lines).findViewById(R.id.tvCDKey)).getText().toString());
    }

    @Test
    public void collectionHoldsTheProductsOfCompletedOrders() throws Exception {
        Robolectric.buildActivity(CollectionPageActivity.class).setup();
        // The collection is kept on PlayeApp.instance, not on the page.
        SignIn.waitFor(() -> PlayeApp.instance.collection != null);
        assertEquals(1, PlayeApp.instance.collection.products.size()); // order 501, shipped
        assertEquals("Handheld Console", PlayeApp.instance.collection.products.get(0).name);
    }

    @Test
    public void wishlistShowsTheSavedProducts() throws Exception {
        WishlistActivity page = Robolectric.buildActivity(WishlistActivity.class).setup().get();
        // The page sets its wishlist field once the list has arrived.
        SignIn.waitFor(() -> page.wishlist != null);
        assertEquals("Handheld Console", page.wishlist.products.get(0).name);
        assertEquals(2, page.wishlist.products.size());
    }

    @Test
    public void wishlistProductRemovedAndToCart() throws Exception {
        ActivityController<WishlistActivity> back = Robolectric.buildActivity(WishlistActivity.class).setup();
        WishlistActivity list = back.get();
        SignIn.waitFor(() -> list.wishlist != null);
        // The product click handler is called directly with no view; index 0 is the first saved
        // product.
        list.adapterCallback.onProductClick(null, 0);
        SignIn.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        ProductPageActivity page = Robolectric.buildActivity(ProductPageActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // the server knows the signed-in customer listed it, so the page offers "remove": the tap removes it
        // from the server and the list
        assertTrue(PlayeApp.instance.productDetail.productDetail.in_wishlist);
        page.findViewById(R.id.wishlist).performClick();
        // bUpdate marks that the shared list has been rewritten after the removal.
        SignIn.waitFor(() -> list.wishlist.bUpdate);
        assertEquals(1, list.wishlist.products.size());
        // Buying adds the product to PlayeApp's cart list, where it becomes the first entry.
        page.findViewById(R.id.buy_it).performClick();
        assertEquals("Handheld Console", PlayeApp.instance.getProductDetails().get(0).productDetail.name);
        page.finish();
        back.pause().resume(); // back on the list: rebuilt from the shared list, then pulled again
        assertEquals(1, list.adapter.getCount());
        // Clearing the field before reloading makes the wait below stand for the fresh server
        // list; only "Racing Game" remains.
        list.wishlist = null;
        list.reloadWishlist(0);
        SignIn.waitFor(() -> list.wishlist != null);
        assertEquals("Racing Game", list.wishlist.products.get(0).name);
        assertEquals(1, list.wishlist.products.size());
    }

    @Test
    public void rewardsListTheRedeemableProducts() throws Exception {
        RewardsActivity page = Robolectric.buildActivity(RewardsActivity.class).setup().get();
        SignIn.waitFor(() -> page.rewards != null);
        assertEquals("Gift Card 50", page.rewards.products.get(0).name);
        assertEquals(120, page.rewards.iRewardPoints);

        // Here the details intent is read at once, with no wait.
        page.itemImageProvider.onProductClick(null, 0);
        RewardsDetailsActivity details = Robolectric.buildActivity(RewardsDetailsActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        assertEquals("100", ((TextView) details.findViewById(R.id.tvItemGcCount)).getText().toString());
        assertTrue(((TextView) details.findViewById(R.id.tvDetails)).getText().toString().endsWith("Info\nDigital code, no expiry"));
        // The first redeem puts the item in the cart; the second asks in a dialog and leaves the
        // cart at one item.
        details.findViewById(R.id.btnRedeemNow).performClick();
        assertEquals(1, PlayeApp.instance.getProductDetails().size());
        details.findViewById(R.id.btnRedeemNow).performClick(); // already in the cart: asks first
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, PlayeApp.instance.getProductDetails().size());
    }

    @Test
    public void achievementsListWithPoints() throws Exception {
        AchievementPageActivity page = Robolectric.buildActivity(AchievementPageActivity.class).setup().get();
        SignIn.waitFor(() -> page.data != null);
        assertEquals(2, page.data.achievementDataItems.size());
        assertEquals(120, page.data.reward_points);
        // a goal not reached ("Collector") does not read as achieved
        ListView list = ((PullToRefreshListView) page.findViewById(R.id.achievement_lv)).getRefreshableView();
        // The adapter holds more than the two achievements, and not every item is an
        // AchievementDataItem, hence the instanceof check below.
        SignIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof AchievementDataItem
                    && "Collector".equals(((AchievementDataItem) list.getAdapter().getItem(i)).name)) {
                View row = list.getAdapter().getView(i, null, list);
                assertEquals(View.GONE, row.findViewById(R.id.achieve_underlock).getVisibility());
                assertFalse(((TextView) row.findViewById(R.id.timestamp)).getText().toString().contains("Achieved"));
                // The test ends once the Collector row is checked, and fails below if no such row
                // exists.
                return;
            }
        }
        throw new AssertionError("no Collector row");
    }

    @Test
    public void referShowsTheOfferAndInvites() throws Exception {
        ReferFriendActivity page = Robolectric.buildActivity(ReferFriendActivity.class).setup().get();
        // invite buttons tapped before the offer has arrived: nothing to send yet, the page stays up
        page.findViewById(R.id.btnReferEmail).performClick();
        page.findViewById(R.id.btnReferSMS).performClick();
        page.findViewById(R.id.tvReferShare).performClick();
        // No activity was started by the taps.
        assertNull(shadowOf(page).getNextStartedActivity());
        ListView friends = page.findViewById(R.id.lvFriend);
        SignIn.waitFor(() -> friends.getAdapter().getCount() > 1);
        assertEquals("Invite a friend, both get a reward", ((TextView) page.findViewById(R.id.tvDeclare)).getText().toString());
        assertEquals(2, friends.getAdapter().getCount()); // header + one invite
        View friend = friends.getAdapter().getView(1, null, friends);
        assertEquals("friend@member.example", ((TextView) friend.findViewById(R.id.tvFreindName)).getText().toString());
    }

    @Test
    public void notificationsListAndReadState() throws Exception {
        WishlistActivity page = Robolectric.buildActivity(WishlistActivity.class).setup().get();
        page.toggleNotifyDrawer(true); // as the title bar's message button does
        ListView list = page.findViewById(R.id.lv_notify);
        SignIn.waitFor(() -> list.getAdapter().getCount() == 2);
        // instanceCount holds the number of unread notifications.
        assertEquals(1, PlayeApp.instanceCount); // one unread
        list.performItemClick(null, 0, 0); // the newest, unread
        SignIn.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        NotifyActivity notify = Robolectric.buildActivity(NotifyActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        assertEquals("Racing Game is back", ((TextView) notify.findViewById(R.id.title_tv)).getText().toString());

        page.toggleNotifyDrawer(false);
        SignIn.waitFor(() -> false); // the read state reaches the server
        // -1 is below any real count, so the wait below passes only after the new fetch has set a
        // value.
        PlayeApp.instanceCount = -1;
        page.toggleNotifyDrawer(true); // fetched again: the server keeps it read
        SignIn.waitFor(() -> PlayeApp.instanceCount >= 0);
        assertEquals(0, PlayeApp.instanceCount);
    }

    @Test
    public void aboutOpensTheServersTerms() throws Exception {
        AboutPageActivity about = Robolectric.buildActivity(AboutPageActivity.class).setup().get();
        about.findViewById(R.id.tvTerms).performClick();
        Robolectric.buildActivity(TermsPageActivity.class, shadowOf(about).getNextStartedActivity()).setup();
        SignIn.waitFor(() -> PlayeApp.instance.termsContent != null);
        // The 41 characters are the exact length of the expected opening; a shorter content would
        // throw.
        assertEquals("<html><body><h3>Terms and Conditions</h3>", PlayeApp.instance.termsContent.substring(0, 41));
    }
}
