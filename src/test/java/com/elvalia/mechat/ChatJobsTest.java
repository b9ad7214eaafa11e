package com.elvalia.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;

import com.elvalia.chat.ChatRecent;
import android.webkit.WebView;

import com.elvalia.chat.ChatContact;
import com.elvalia.chat.ChatMessage;
import com.elvalia.chat.ChatSession;
import com.ralrevik.activity.ChatPageActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;
import com.ralrevik.playe.PlayeService;
import com.ralrevik.user.UserProfile2;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/** The chat jobs against the stand-in: sign in, send to and hear from the service account. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The service runs and hears the network is up; then the customer signs in (PlayeService's customer info). */
    static PlayeService signIn() throws Exception {
        PlayeService service = Robolectric.buildService(PlayeService.class).create().get();
        PlayeService.connected = true; // the network is up (Robolectric's NetworkInfo reads no state here)
        UserProfile2 profile = new UserProfile2();
        profile.customerId = "1001";
        profile.token = "t1001";
        profile.firstName = "Ann";
        PlayeApp.instance.setProfile(profile);
        service.registerChatUser();
        await(() -> PlayeApp.instance.getChatContact().status == 3);
        return service;
    }

    @Test
    public void sendAndReceiveWithTheServiceAccount() throws Exception {
        signIn();
        PlayeService service = signIn();
        service.getMechatManager().requestCustomerNumber();
        await(() -> PlayeApp.instance.getChatSession() != null);
        ChatSession session = PlayeApp.instance.getChatSession();
        assertEquals("service01", session.getName());

        List<String> heard = new CopyOnWriteArrayList<>();
        WebSocketClient agent = new WebSocketClient(URI.create(PlayeApp.instance.getServerHost().imHost)) {
            public void onOpen(ServerHandshake h) { send("{\"login\":{\"phone\":\"service01\",\"passwd\":\"\"}}"); }
            public void onMessage(String s) { heard.add(s); }
            public void onClose(int c, String r, boolean remote) { }
            public void onError(Exception e) { }
        };
        agent.connectBlocking();

        ChatMessage text = new ChatMessage();
        text.type = 0;
        text.content = "hello";
        text.direction = 1;
        text.chatId = session.getId();
        text.time = System.currentTimeMillis();
        text.messageId = session.addMessage(text);
        service.getMechatManager().sendMessage(text, "hello", true);
        await(() -> heard.stream().anyMatch(s -> s.contains("\"push\"") && s.contains("hello")));

        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("com.android.launcher", "Launcher");
        shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(other));
        agent.send("{\"send\":{\"sender\":\"service01\",\"receiver\":\"1001\",\"type\":0,\"content\":\"hi Ann\",\"id\":1}}");
        await(() -> session.getMessages().size() == 2);
        assertEquals("hi Ann", session.getMessages().get(1).content);
        ChatRecent recent = PlayeApp.instance.getRecentList().get(0);
        assertEquals("hi Ann", recent.content);
        assertEquals(1, recent.unreadCount);
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(nm).size() == 1);

        // a second reply replaces the chat's recent row; the chat's messages keep their order across a restart
        agent.send("{\"send\":{\"sender\":\"service01\",\"receiver\":\"1001\",\"type\":0,\"content\":\"bye\",\"id\":2}}");
        await(() -> session.getMessages().size() == 3);
        assertEquals(1, PlayeApp.instance.getRecentList().size());
        assertEquals("bye", PlayeApp.instance.getRecentList().get(0).content);
        PlayeApp.instance.resetChatState();
        PlayeApp.instance.closeChat();
        PlayeApp.instance.setChatUser(PlayeApp.instance.getProfile());
        new ChatSession(session.getId(), "service01", true);
        List<String> kept = new ArrayList<>();
        PlayeApp.instance.getMessageCache().forEach(m -> kept.add(m.content));
        assertEquals(List.of("hello", "hi Ann", "bye"), kept);
        agent.closeBlocking();
    }

    @Test
    public void aDroppedConnectionReconnectsAndSignsInAgain() throws Exception {
        signIn();
        String token = ChatContact.getToken();
        server.stop(); // the chat server goes away and comes back without the account
        server = StandInServer.start();
        await(() -> !token.equals(ChatContact.getToken()) && PlayeApp.instance.getChatContact().status == 3);
    }

    @Test
    public void webChatPageOpensForTheCustomer() {
        UserProfile2 profile = new UserProfile2();
        profile.nickname = "ann01";
        profile.firstName = "Ann";
        profile.lastName = "Lee";
        PlayeApp.instance.setProfile(profile);
        ChatPageActivity page = Robolectric.buildActivity(ChatPageActivity.class).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals("https://chat.service.example/index.html?cid=ann01&imageurl=null&name=Ann Lee", url);
    }
}
