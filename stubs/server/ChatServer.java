/*
 * Stand-in server: the chat socket (Java-WebSocket's server) that ChatConnection reaches at the
 * "im" host the info answer names. Accounts register and log in by number; "send" is answered
 * with its result and relayed as a "push" to the receiver (a customer or the service account),
 * or kept until the receiver logs in. Every message is kept, in order.
 */
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ChatServer extends WebSocketServer {
    /** The port of the "im" host, on the stand-in's loopback address: 8887, or a free one when taken. */
    static int port;

    /** Registered accounts: number to password. */
    final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** Open connections of logged-in accounts, by number. */
    final Map<String, WebSocket> online = new ConcurrentHashMap<>();
    /** Every message sent, in order of arrival; "delivered" is set once pushed. */
    final List<JsonObject> messages = new ArrayList<>();

    /**
     * Java-WebSocket 1.3.0 cannot bind its port again after stop, so one socket server runs for
     * good (per class loader: each Robolectric sandbox has its own, on its own port).
     */
    private static ChatServer running;

    private ChatServer(InetSocketAddress address) {
        super(address);
    }

    /** The running socket server, started on first use, knowing the service account. */
    static synchronized ChatServer started(String address, String serviceNumber) throws IOException {
        if (running == null) {
            InetAddress loopback = InetAddress.getByName(address);
            try (ServerSocket probe = new ServerSocket(8887, 50, loopback)) {
                port = probe.getLocalPort();
            } catch (IOException taken) {
                try (ServerSocket probe = new ServerSocket(0, 50, loopback)) {
                    port = probe.getLocalPort();
                }
            }
            running = new ChatServer(new InetSocketAddress(loopback, port));
            running.start();
        }
        running.accounts.put(serviceNumber, "");
        return running;
    }

    /** The server goes away: its connections drop and its accounts and messages are gone. */
    void reset() {
        for (WebSocket conn : new ArrayList<>(connections())) {
            conn.close(1001);
        }
        online.clear();
        accounts.clear();
        synchronized (messages) {
            messages.clear();
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        online.values().remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject request = JsonParser.parseString(text).getAsJsonObject();
        if (request.has("register")) {
            JsonObject r = request.getAsJsonObject("register");
            JsonObject param = new JsonObject();
            param.addProperty("token", UUID.randomUUID().toString());
            boolean ok = !str(r, "phone").isEmpty() && accounts.putIfAbsent(str(r, "phone"), str(r, "passwd")) == null;
            if (ok) {
                online.put(str(r, "phone"), conn);
            }
            reply(conn, "register", result(ok ? 1 : 2, param));
        } else if (request.has("login")) {
            JsonObject r = request.getAsJsonObject("login");
            String number = str(r, "phone");
            String password = accounts.get(number);
            if (password == null) {
                reply(conn, "login", result(8, null));
            } else if (!password.equals(str(r, "passwd"))) {
                reply(conn, "login", result(2, null));
            } else {
                JsonObject param = new JsonObject();
                param.addProperty("name", number);
                param.addProperty("signature", "");
                online.put(number, conn);
                reply(conn, "login", result(1, param));
                deliverKept(number);
            }
        } else if (request.has("send")) {
            JsonObject r = request.getAsJsonObject("send");
            String receiver = str(r, "receiver");
            JsonObject answer = result(accounts.containsKey(receiver) ? 1 : 9, null);
            answer.add("id", r.get("id"));
            answer.addProperty("sender", str(r, "sender"));
            answer.addProperty("receiver", receiver);
            if (accounts.containsKey(receiver)) {
                JsonObject push = r.deepCopy();
                push.addProperty("sid", UUID.randomUUID().toString().replace("-", ""));
                if (!push.has("resend")) {
                    push.addProperty("resend", false);
                }
                synchronized (messages) {
                    // a message sent again (resend) that is kept already is not kept twice
                    boolean kept = push.get("resend").getAsBoolean() && messages.stream().anyMatch(m -> str(m, "sender")
                            .equals(str(r, "sender")) && str(m, "receiver").equals(receiver) && str(m, "id").equals(str(r, "id")));
                    if (!kept) {
                        messages.add(push);
                    }
                }
                deliverKept(receiver);
            }
            reply(conn, "send", answer);
        }
    }

    private void deliverKept(String number) {
        WebSocket conn = online.get(number);
        if (conn == null) {
            return;
        }
        synchronized (messages) {
            for (JsonObject m : messages) {
                if (str(m, "receiver").equals(number) && !m.has("delivered")) {
                    m.addProperty("delivered", true);
                    JsonObject push = m.deepCopy();
                    push.remove("delivered");
                    reply(conn, "push", push);
                }
            }
        }
    }

    private static JsonObject result(int result, JsonObject param) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        if (param != null) {
            o.add("param", param);
        }
        return o;
    }

    private static void reply(WebSocket conn, String key, JsonObject body) {
        JsonObject entry = new JsonObject();
        entry.add(key, body);
        JsonObject o = new JsonObject();
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        list.add(entry);
        o.add("msglist", list);
        conn.send(o.toString());
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
