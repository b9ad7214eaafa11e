/*
 * Robolectric tests of the chat features, run against the server that StandInServer.start brings
 * up before each test and stops after it. signIn seeds a customer through SignIn and then waits
 * for the chat sign-in, which finishes asynchronously on other threads. For that reason every
 * check waits in await, which runs the main looper and sleeps between polls. Most tests open their
 * own WebSocketClient logged in as service01 to act as the service account, both to see what the
 * app sends and to push replies to customer 1001.
 */
package com.elvalia.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.elvalia.chat.ChatRecent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.elvalia.chat.ChatContact;
import com.elvalia.chat.ChatMessage;
import com.elvalia.chat.ChatSession;
import com.ralrevik.activity.ChatPageActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;
import com.ralrevik.playe.PlayeService;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import server.StandInServer;
import testsupport.SignIn;

/** The chat jobs against the stand-in: sign in, send to and hear from the service account. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Broadcast action of a badge update. The first test registers a launcher receiver for it
     * before the unread reply arrives, then reads the badge_count extra of the broadcast that was
     * sent.
     */
    static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stop() {
        server.stop();
        // The flag is static and outlives the service instance, so it is cleared after each test.
        PlayeService.connected = false;
    }

    /**
     * Polls up to 150 times. Each round runs the main-looper tasks due within 250 ms, then sleeps
     * 100 ms so the websocket threads can deliver. That allows about 15 s of real time before the
     * final assert fails the test.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The customer signs in through the login page; with its customer info the service signs it in to the chat. */
    static PlayeService signIn() throws Exception {
        PlayeService service = SignIn.seedCustomer();
        // The chat sign-in follows seedCustomer asynchronously, so this waits until a chat contact
        // exists and its status is 3.
        await(() -> PlayeApp.instance.getChatContact() != null && PlayeApp.instance.getChatContact().status == 3);
        return service;
    }

    @Test
    public void sendAndReceiveWithTheServiceAccount() throws Exception {
        PlayeService service = signIn();
        // Asking for a customer number is what opens the session. The assert then expects it to be
        // with service01.
        service.getMechatManager().requestCustomerNumber();
        await(() -> PlayeApp.instance.getChatSession() != null);
        ChatSession session = PlayeApp.instance.getChatSession();
        assertEquals("service01", session.getName());

        // A copy-on-write list, because the websocket thread adds frames while await reads them
        // from the test thread.
        List<String> heard = new CopyOnWriteArrayList<>();
        // The agent logs in as service01 at the app's own imHost with an empty password, then
        // records every frame it gets.
        WebSocketClient agent = new WebSocketClient(URI.create(PlayeApp.instance.getServerHost().imHost)) {
            public void onOpen(ServerHandshake h) { send("{\"login\":{\"phone\":\"service01\",\"passwd\":\"\"}}"); }
            public void onMessage(String s) { heard.add(s); }
            public void onClose(int c, String r, boolean remote) { }
            public void onError(Exception e) { }
        };
        agent.connectBlocking();
        // the chat hosts (where the sign-in goes) are asked for over https only
        assertTrue(server.requests.stream().anyMatch(u -> u.startsWith("https://info.messenger.example/server/host")));
        assertFalse(server.requests.stream().anyMatch(u -> u.startsWith("http://info.messenger.example")));

        ChatMessage text = new ChatMessage();
        text.type = 0;
        text.content = "hello";
        text.direction = 1;
        text.chatId = session.getId();
        text.time = System.currentTimeMillis();
        // The message is stored in the session first, and the id returned by addMessage is kept as
        // its messageId before it is sent.
        text.messageId = session.addMessage(text);
        service.getMechatManager().sendMessage(text, "hello", true);
        // The outgoing text reaches the agent as a frame that holds a push key and the text.
        await(() -> heard.stream().anyMatch(s -> s.contains("\"push\"") && s.contains("hello")));

        // A launcher on top of the task list puts the app out of view. The badge receiver is
        // registered so that the reply below counts as unread, raises one notification and sends
        // the badge broadcast.
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("com.android.launcher", "Launcher");
        shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(other));
        ComponentName launcher = new ComponentName("com.android.launcher", "Badge"); // a launcher that takes badges
        shadowOf(service.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(service.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter(BADGE));
        // A send frame from service01 to receiver 1001. The session should then hold two messages:
        // the one sent above and this reply.
        agent.send("{\"send\":{\"sender\":\"service01\",\"receiver\":\"1001\",\"type\":0,\"content\":\"hi Ann\",\"id\":1}}");
        await(() -> session.getMessages().size() == 2);
        assertEquals("hi Ann", session.getMessages().get(1).content);
        ChatRecent recent = PlayeApp.instance.getRecentList().get(0);
        assertEquals("hi Ann", recent.content);
        assertEquals(1, recent.unreadCount);
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(nm).size() == 1);
        // findFirst().get() throws when no badge broadcast was sent, which also fails the test.
        Intent badge = shadowOf(PlayeApp.instance).getBroadcastIntents().stream().filter(i -> BADGE.equals(i.getAction())).findFirst().get();
        assertEquals(1, badge.getIntExtra("badge_count", 0));

        // a voice message goes up as a file, then to the service account as its file name and url
        shadowOf(PlayeApp.instance).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Three bytes are enough for the upload. The message's content is the file path, and type
        // 2 marks it as voice.
        File clip = new File(service.getFilesDir(), "clip.amr");
        Files.write(clip.toPath(), new byte[] {1, 2, 3});
        ChatMessage voice = new ChatMessage();
        voice.type = 2;
        voice.content = clip.getPath();
        voice.direction = 1;
        voice.chatId = session.getId();
        voice.time = System.currentTimeMillis();
        voice.messageId = session.addMessage(voice);
        service.getMechatManager().sendFile(voice);
        // The push frame for the voice message carries type 2 and an address containing /files/,
        // where the upload went.
        await(() -> heard.stream().anyMatch(s -> s.contains("\"push\"") && s.contains("\"type\":2") && s.contains("/files/")));

        // a sticker of a pack not on the phone is fetched from the web api first
        agent.send("{\"send\":{\"sender\":\"service01\",\"receiver\":\"1001\",\"type\":8,\"content\":\"21\",\"url\":\"smile.png\",\"id\":3}}");
        // The sticker is stored only after its pack has been fetched, so this waits for the fourth
        // message and checks its type 8.
        await(() -> session.getMessages().size() == 4);
        assertEquals(8, session.getMessages().get(3).type);

        // a second reply, while the main page is in front, replaces the recent row and counts no unread
        other.topActivity = new ComponentName(PlayeApp.instance, "com.ralrevik.activity.MainPageActivity");
        // Content with a surrogate pair at the end. The row drawn for it is checked further down
        // for an ImageSpan.
        agent.send("{\"send\":{\"sender\":\"service01\",\"receiver\":\"1001\",\"type\":0,\"content\":\"bye \uD83D\uDE0A\",\"id\":2}}");
        await(() -> session.getMessages().size() == 5);
        // The recent list still holds one row for this chat. Its content is replaced by the new
        // reply, and unreadCount drops to 0 while the main page is on top.
        assertEquals(1, PlayeApp.instance.getRecentList().size());
        assertEquals("bye \uD83D\uDE0A", PlayeApp.instance.getRecentList().get(0).content);
        assertEquals(0, PlayeApp.instance.getRecentList().get(0).unreadCount);
        // the chat's messages keep their order across a restart
        PlayeApp.instance.resetChatState();
        PlayeApp.instance.closeChat();
        PlayeApp.instance.setChatUser(PlayeApp.instance.getProfile());
        new ChatSession(session.getId(), "service01", true);
        List<String> kept = new ArrayList<>();
        PlayeApp.instance.getMessageCache().forEach(m -> kept.add(m.content));
        assertEquals(List.of("hello", "hi Ann", clip.getPath(), "21", "bye \uD83D\uDE0A"), kept);

        // the recent list (a chat not open) and, on a click, that chat's messages
        PlayeApp.instance.getProfile().points = 1;
        // setup() takes the activity through create, start and resume, so its lists are filled.
        ActivityController<RecentActivity> recentShown = Robolectric.buildActivity(RecentActivity.class).setup();
        RecentActivity recentPage = recentShown.get();
        ListView recents = recentPage.findViewById(R.id.lvRecent);
        assertEquals(1, recents.getAdapter().getCount());
        // A click on row 0 opens that chat in lvDetail, which must be visible and show all five
        // messages.
        recents.performItemClick(null, 0, 0);
        ListView detail = recentPage.findViewById(R.id.lvDetail);
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertEquals(5, detail.getAdapter().getCount());
        // Builds every row view, so text, voice and sticker rows must each inflate without an
        // exception.
        for (int i = 0; i < 5; i++) {
            assertNotNull(detail.getAdapter().getView(i, null, detail));
        }
        TextView bye = detail.getAdapter().getView(4, null, detail).findViewById(R.id.tvContentLeft);
        // tvContentLeft holds the incoming text; one ImageSpan means the emoji is drawn as an
        // image.
        assertEquals(1, ((Spanned) bye.getText()).getSpans(0, bye.length(), ImageSpan.class).length); // the emoji
        // a picture the page cached for its rows (as a chat picture's thumbnail is) is still whole when the page comes back
        Bitmap shown = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        recentPage.putBitmap("zippi_a.jpg", shown);
        // Takes the page through pause, stop, restart, start and resume. The bitmap put in its
        // cache must not be recycled along the way.
        recentShown.pause().stop().restart().start().resume();
        assertFalse(shown.isRecycled());
        agent.closeBlocking();
    }

    @Test
    public void aReplyWhileTheAppIsInTheBackgroundIsNotified() throws Exception {
        PlayeService service = signIn();
        service.getMechatManager().requestCustomerNumber();
        await(() -> PlayeApp.instance.getChatSession() != null);
        WebSocketClient agent = new WebSocketClient(URI.create(PlayeApp.instance.getServerHost().imHost)) {
            public void onOpen(ServerHandshake h) { send("{\"login\":{\"phone\":\"service01\",\"passwd\":\"\"}}"); }
            public void onMessage(String s) { }
            public void onClose(int c, String r, boolean remote) { }
            public void onError(Exception e) { }
        };
        agent.connectBlocking();

        // Home pressed on the main page: the app's own task is still the top one, but its process is in the background
        ActivityManager am = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo own = new ActivityManager.RunningTaskInfo();
        own.topActivity = new ComponentName(PlayeApp.instance, "com.ralrevik.activity.MainPageActivity");
        shadowOf(am).setTasks(List.of(own));
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo();
        app.processName = PlayeApp.instance.getPackageName();
        app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(List.of(app));
        agent.send("{\"send\":{\"sender\":\"service01\",\"receiver\":\"1001\",\"type\":0,\"content\":\"hi Ann\",\"id\":1}}");
        await(() -> PlayeApp.instance.getChatSession().getMessages().size() == 1);
        assertEquals(1, PlayeApp.instance.getRecentList().get(0).unreadCount);
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(nm).size() == 1);
        agent.closeBlocking();
    }

    @Test
    public void aDroppedConnectionReconnectsAndSignsInAgain() throws Exception {
        signIn();
        // The token is read before the restart. The wait needs a different token and status 3
        // again, which shows a fresh sign-in over a new connection.
        String token = ChatContact.getToken();
        server.stop(); // the chat server goes away and comes back without the account
        server = StandInServer.start();
        await(() -> !token.equals(ChatContact.getToken()) && PlayeApp.instance.getChatContact().status == 3);
    }

    @Test
    public void webChatPageOpensForTheCustomer() {
        SignIn.seedCustomer();
        ChatPageActivity page = Robolectric.buildActivity(ChatPageActivity.class).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        // The web chat page must load with the seeded customer's id, an empty image url and the
        // customer's name as query parameters.
        assertEquals("https://chat.service.example/index.html?cid=1001&imageurl=&name=Ann Lee", url);
    }
}
