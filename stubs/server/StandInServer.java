/*
 * Stand-in server: answers, on this machine, for the `.example` hosts the app calls. The hosts are
 * pointed here by stubs/server/hosts (-Djdk.net.hosts.file); https uses the key the build makes in
 * target/tls (trusted through -Djavax.net.ssl.trustStore). Plain JDK HTTP(S) server on 127.0.0.1
 * ports 80 and 443; the answers come from Shop (seed.json and its in-memory state). The chat socket
 * is ChatServer's, on the same address.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {
    static final String SEED = System.getProperty("stubs.seed", "stubs/server/seed.json");
    static final String KEYSTORE = System.getProperty("stubs.keystore", "target/tls/server.p12");
    static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern PART_NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");

    private final Shop shop;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer http;
    private HttpsServer https;
    private ChatServer chat;
    /** Every URL asked for, as scheme, host, path and query, in the order the requests came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public StandInServer(Shop shop) {
        this.shop = shop;
    }

    /** This machine's loopback address the hosts file points at (-Dstandin.ip, 127.0.0.1 by default). */
    static final String ADDRESS = System.getProperty("standin.ip", "127.0.0.1");

    /** Loads the seed and listens on ADDRESS:80 (http) and :443 (https). */
    public static StandInServer start() throws Exception {
        StandInServer server = new StandInServer(new Shop(Files.readString(Paths.get(SEED))));
        InetAddress loopback = InetAddress.getByName(ADDRESS);
        server.http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        server.https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        server.https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer s : new HttpServer[] {server.http, server.https}) {
            s.createContext("/", server::handle);
            s.setExecutor(server.executor);
            s.start();
        }
        server.chat = ChatServer.started(ADDRESS, server.shop.chatService());
        return server;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
        chat.reset();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server listening on " + ADDRESS + ":80 and :443");
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(KEYSTORE))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = (exchange instanceof HttpsExchange ? "https://" : "http://") + (host == null ? "localhost" : host);
            // from the raw target: a path built as base + "/..." starts with "//", which URI reads as a host
            String path = exchange.getRequestURI().toString().replaceFirst("[?#].*", "").replaceAll("/{2,}", "/");
            requests.add(base + exchange.getRequestURI());
            Map<String, String> params = new HashMap<>();
            readForm(exchange.getRequestURI().getRawQuery(), params);
            readBody(exchange, params);
            params.putIfAbsent("Cookie", String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
            Shop.Reply reply;
            try {
                reply = shop.answer(path, params, base);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = new Shop.Reply(500, "text/plain", String.valueOf(e).getBytes(UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            if (reply.cookie != null) {
                exchange.getResponseHeaders().set("Set-Cookie", reply.cookie);
            }
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            exchange.getResponseBody().write(reply.body);
        } finally {
            exchange.close();
        }
    }

    private static void readForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
        }
    }

    /** The app posts multipart forms (MultipartUploadTask), JSON (Retrofit) or plain forms. */
    private static void readBody(HttpExchange exchange, Map<String, String> params) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (body.length == 0 || type == null) {
            return;
        }
        if (type.startsWith("application/json")) {
            JsonElement json = JsonParser.parseString(new String(body, UTF_8));
            if (json.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                    JsonElement v = e.getValue();
                    params.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            }
        } else if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = PART_NAME.matcher(part);
                if (split < 0 || !name.find() || name.start() > split) {
                    continue;
                }
                String value = part.substring(split + 4);
                if (value.endsWith("\r\n")) {
                    value = value.substring(0, value.length() - 2);
                }
                params.put(name.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
            }
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            readForm(new String(body, ISO_8859_1), params);
        }
    }

    /** The shop behind this server, for tests that look at what the app sent (crash logs). */
    public Shop shop() {
        return shop;
    }

    /** The last SMS code the server sent to a mobile number (what that phone would receive), or null. */
    public String smsCodeSentTo(String mobile) {
        return shop.smsCodes.get(mobile);
    }
}
