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
import com.elvalia.chat.ChatMessage;
import com.elvalia.chat.ChatSession;
import com.ralrevik.playe.PlayeApp;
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
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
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
        WebSocketClient agent = new WebSocketClient(URI.create("ws://chat.service.example:8887/")) {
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
        agent.closeBlocking();
    }
}
