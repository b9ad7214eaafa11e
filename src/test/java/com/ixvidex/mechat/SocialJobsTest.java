/*
 * Runs the Discover screens end to end against a local test server that is started before each
 * test and stopped after it. setUp sends the sticky connectivity broadcast and binds MechatService
 * through the shadow application, so the screens' bindService gets a running service. Network
 * answers arrive on other threads, so waitFor keeps advancing the main looper and sleeping until a
 * condition holds. pull fakes the pull-to-refresh gesture, and openWall goes from the channel list
 * to the first channel's wall. The tests cover paging, likes and their rollback, an admin delete,
 * the moment page and the rules for sending a comment.
 */
package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixvidex.channel.ChannelInfo;
import com.ixvidex.network.HttpMultipartPost;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/** Discover (GovernmentAcitivity): channels, a channel's wall, a moment with its likes and comments. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
    /**
     * wallLikeAndMoment replaces this server after stopping it, so tearDown stops whichever server
     * is current.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // the system's sticky connectivity broadcast, which MechatService's receiver gets on registering
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        MechatService service = Robolectric.setupService(MechatService.class);
        // With this registered, any bindService call for MechatService receives the binder of the
        // service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MechatService.class),
                service.onBind(new Intent(app, MechatService.class)));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * There are at most 300 rounds, about 6 s of real sleep and 15 s of looper time; after that,
     * the final assert fails the test if the condition still does not hold.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); // the main looper's clock moves as the app's would
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static ListView list(Activity a, int id) {
        return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
    }

    /**
     * A negative dy swipes up from the last row, which loads more; a positive dy pulls down from
     * the first row, which reloads. For example, with dy = -500 the list is set to its last row
     * and the finger moves from y 600 to y 100.
     */
    private static void pull(Activity a, int id, float dy) {
        View v = a.findViewById(id);
        ListView lv = list(a, id);
        lv.setSelection(dy < 0 ? lv.getCount() - 1 : 0);
        // This lets the selection take effect before the touch events are checked against it.
        ShadowLooper.idleMainLooper();
        long t = SystemClock.uptimeMillis();
        // All three events share one timestamp, so only the distance covered matters to the list.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 600, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, 600 + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 600 + dy, 0));
    }

    private static String title(ListView lv, int i) {
        // The channel adapters hold ChannelInfo items, and the cast fails for any other item.
        return ((ChannelInfo) lv.getAdapter().getItem(i)).sTitle;
    }

    /** The left menu's Discover entry (27), then the first channel's wall. */
    private GovermentNextActivity openWall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity gov = Robolectric.buildActivity(GovernmentAcitivity.class).setup().get();
        ListView lv = list(gov, R.id.government_lv);
        waitFor(() -> lv.getAdapter().getCount() == 4);
        // Clicking a row starts the wall through an intent, which is taken from the shadow
        // application and used to build the next activity.
        lv.getAdapter().getView(0, null, lv).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        GovermentNextActivity wall = Robolectric.buildActivity(GovermentNextActivity.class, next).setup().get();
        ListView wl = list(wall, R.id.government_next_lv);
        waitFor(() -> wl.getAdapter().getCount() == 3); // the channel's head and its two moments
        return wall;
    }

    @Test
    public void channelListPages() throws Exception {
        Activity gov = Robolectric.buildActivity(GovernmentAcitivity.class).setup().get();
        ListView lv = list(gov, R.id.government_lv);
        waitFor(() -> lv.getAdapter().getCount() == 4);
        assertEquals("City Council", title(lv, 0));
        // The first page has four channels, so the next page starts at offset 4 and adds one more.
        pull(gov, R.id.government_lv, -500); // more from the end: the next page, from offset 4
        waitFor(() -> lv.getAdapter().getCount() == 5);
        assertEquals("Retail News", title(lv, 4));
        pull(gov, R.id.government_lv, 500); // reload from the start: the first page only
        waitFor(() -> lv.getAdapter().getCount() == 4);
    }

    @Test
    public void wallLikeAndMoment() throws Exception {
        GovermentNextActivity wall = openWall();
        ListView wl = list(wall, R.id.government_next_lv);
        // Row 0 is the channel's head, so row 2 is its second moment.
        View row = wl.getAdapter().getView(2, null, wl);
        assertEquals("Road works on Main Street", ((TextView) row.findViewById(R.id.content)).getText().toString());
        assertEquals(2, ((ViewGroup) row.findViewById(R.id.nineimg)).getChildCount()); // its two pictures
        // With the server down, the like is shown at once and then undone: iPressLike goes back to
        // 0 and the count to "1".
        server.stop(); // a like the server never got is taken back
        row.findViewById(R.id.like_img).performClick();
        waitFor(() -> ((ChannelInfo) wl.getAdapter().getItem(2)).iPressLike == 0);
        assertEquals("1", ((ChannelInfo) wl.getAdapter().getItem(2)).sLikeNum);
        server = StandInServer.start();

        // A fresh view is fetched because the adapter rebuilds its rows; the like count rises to
        // "2" before the server answers.
        wl.getAdapter().getView(2, null, wl).findViewById(R.id.like_img).performClick();
        ChannelInfo liked = (ChannelInfo) wl.getAdapter().getItem(2);
        assertEquals("2", liked.sLikeNum);
        pull(wall, R.id.government_next_lv, 500); // reloaded: the server kept the like
        // The check waits for a new ChannelInfo object, not the liked one, so the flag comes from
        // the reload and not from the local change.
        waitFor(() -> wl.getAdapter().getItem(2) != liked && ((ChannelInfo) wl.getAdapter().getItem(2)).iPressLike == 1);
        assertEquals("2", ((ChannelInfo) wl.getAdapter().getItem(2)).sLikeNum);
        // A moment already liked cannot be liked again.
        assertFalse(wl.getAdapter().getView(2, null, wl).findViewById(R.id.like_img).isClickable());

        // a long press on the channel's head row (id -1) is no moment: nothing is asked
        assertFalse(wl.getOnItemLongClickListener().onItemLongClick(wl, null, 0, wl.getAdapter().getItemId(0)));
        assertFalse(ShadowDialog.getLatestDialog() instanceof PopuDialog);
        // an admin's long press on a moment asks (PopuDialog) and deletes it
        wl.getOnItemLongClickListener().onItemLongClick(wl, null, 1, wl.getAdapter().getItemId(1));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPopuOk).performClick();
        waitFor(() -> wl.getAdapter().getCount() == 2);

        // After the delete, row 1 is the moment that remains; its comment icon opens the moment
        // page.
        wl.getAdapter().getView(1, null, wl).findViewById(R.id.comment_img).performClick();
        Intent open = shadowOf(wall).getNextStartedActivity();
        GovermentOutlineMomentActivity moment = Robolectric.buildActivity(GovermentOutlineMomentActivity.class, open).setup().get();
        ListView ml = list(moment, R.id.outline_lv);
        // The page is ready only when both its list and its like_list have loaded.
        waitFor(() -> ml.getAdapter().getCount() == 2 && moment.like_list.size() == 2);
        assertEquals("How long for?", ((GovernmentOutlineAdapter.Item) ml.getAdapter().getItem(1)).content);
    }

    @Test
    public void commentSendRules() throws Exception {
        GovermentNextActivity wall = openWall();
        ListView wl = list(wall, R.id.government_next_lv);
        // The comment icon on row 2 opens that moment's page.
        wl.getAdapter().getView(2, null, wl).findViewById(R.id.comment_img).performClick();
        GovermentOutlineMomentActivity moment = Robolectric.buildActivity(GovermentOutlineMomentActivity.class,
                shadowOf(wall).getNextStartedActivity()).setup().get();
        ListView ml = list(moment, R.id.outline_lv);
        waitFor(() -> ml.getAdapter().getCount() == 2);
        EditText edit = (EditText) moment.findViewById(R.id.etSend);
        View send = moment.findViewById(R.id.btnSend);

        edit.setText("Thanks \uD83D\uDE04"); // a pasted emoji becomes a picture
        // The emoji's characters are covered by exactly one ImageSpan.
        assertEquals(1, edit.getText().getSpans(0, edit.length(), ImageSpan.class).length);
        send.performClick();
        // Once the comment is sent, a row is added, the box is cleared and the moment's comment
        // count goes up.
        waitFor(() -> ml.getAdapter().getCount() == 3);
        assertEquals("", edit.getText().toString());
        assertEquals("2", moment.channelInfo.sCommentNum);

        // sent() waits for the upload list to drain, so the unchanged counts afterwards show that
        // nothing was added.
        send.performClick(); // an empty comment: refused, nothing changes
        sent();
        assertEquals(3, ml.getAdapter().getCount());
        assertEquals("2", moment.channelInfo.sCommentNum);

        edit.setText("later");
        PlayeApp.instance.foreground = false; // in the background the comment goes as a multipart form
        send.performClick();
        waitFor(() -> ml.getAdapter().getCount() == 4);
        assertEquals("3", moment.channelInfo.sCommentNum);

        server.stop(); // a failed upload keeps the text for another try
        edit.setText("again");
        send.performClick();
        sent();
        assertEquals("again", edit.getText().toString());
        assertEquals("3", moment.channelInfo.sCommentNum);
    }

    /** Waits until the comment's upload task (HttpMultipartPost) has answered. */
    private static void sent() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        waitFor(HttpMultipartPost.lsPosTasks::isEmpty);
    }
}
