package com.ralrevik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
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

/** The member pages the left menu opens, each against the stand-in server's k12 member. */
@RunWith(RobolectricTestRunner.class)
public class MemberPagesJobTest {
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
    public void wishlistShowsTheSavedProducts() throws Exception {
        WishlistActivity page = Robolectric.buildActivity(WishlistActivity.class).setup().get();
        Member.await(() -> page.wishlist != null);
        assertEquals("Handheld Console", page.wishlist.products.get(0).name);
        assertEquals(2, page.wishlist.products.size());
    }

    @Test
    public void rewardsListTheRedeemableProducts() throws Exception {
        RewardsActivity page = Robolectric.buildActivity(RewardsActivity.class).setup().get();
        Member.await(() -> page.rewards != null);
        assertEquals("Gift Card 50", page.rewards.products.get(0).name);
        assertEquals(120, page.rewards.iRewardPoints);
    }

    @Test
    public void achievementsListWithPoints() throws Exception {
        AchievementPageActivity page = Robolectric.buildActivity(AchievementPageActivity.class).setup().get();
        Member.await(() -> page.data != null);
        assertEquals(2, page.data.achievementDataItems.size());
        assertEquals(120, page.data.reward_points);
    }

    @Test
    public void referShowsTheOfferAndInvites() throws Exception {
        ReferFriendActivity page = Robolectric.buildActivity(ReferFriendActivity.class).setup().get();
        ListView friends = page.findViewById(R.id.lvFriend);
        Member.await(() -> friends.getAdapter().getCount() > 1);
        assertEquals("Invite a friend, both get a reward", ((TextView) page.findViewById(R.id.tvDeclare)).getText().toString());
        assertEquals(2, friends.getAdapter().getCount()); // header + one invite
        assertTrue(PlayeApp.instance.getProfile() != null);
    }
}
