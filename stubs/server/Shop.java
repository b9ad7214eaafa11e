/*
 * Stand-in server: the answers. Each is built from the request's parameters, the seed data
 * (stubs/server/seed.json) and the server's own state (issued challenges, registered devices,
 * customers). Paths and field names are the ones the app sends and parses (PlayeService,
 * ProductLoader, DportalApiInterface, SplashContentsDownloadTask and their data classes).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Shop {
    /** An HTTP answer: status, content type and body. */
    public static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final JsonObject seed;
    private final SecureRandom random = new SecureRandom();
    /** Challenges handed out by requestChallenge, as hex, until a device answers one. */
    private final Set<String> challenges = ConcurrentHashMap.newKeySet();
    /** Registered devices: android id to api_username/api_password. */
    final Map<String, JsonObject> devices = new ConcurrentHashMap<>();
    /** Customers by entity_id; empty until sign-up and login are served. */
    final Map<String, JsonObject> customers = new ConcurrentHashMap<>();

    public Shop(String seedJson) {
        seed = JsonParser.parseString(seedJson).getAsJsonObject();
    }

    Reply answer(String path, Map<String, String> p, String base) {
        if (path.startsWith("/images/") && path.endsWith(".png")) {
            return image(path.substring(8, path.length() - 4));
        }
        if (path.startsWith("/imes/")) {
            return social(path, p, base);
        }
        if (path.startsWith("/emotions/") && path.endsWith(".png")) {
            return image("sticker-" + path.substring(10, path.length() - 4).replace('/', '-'));
        }
        if (path.startsWith("/api/Warehouses/") || path.startsWith("/api/Orders/")) {
            return digital(path, p);
        }
        switch (path) {
            case "/app/api/splashlist":
                return json(200, splashList(base));
            case "/gamificsliders/api/getSliders":
                return ok(sliders(p, base));
            case "/gamificsliders/api/getAllGroups":
                return ok(groups(0, "", ""));
            case "/gamificapi/core/getStores":
                return ok(stores(base));
            case "/gamificapi/core/requestChallenge":
                return ok(new JsonPrimitive(challenge()));
            case "/gamificapi/core/registerDevice":
                return registerDevice(p);
            case "/gamificcustomer/api/getCustomer":
                JsonObject customer = p.get("customer_id") == null ? null : customers.get(p.get("customer_id"));
                return customer == null ? envelope(404, "Customer not found", null) : ok(customer);
            case "/gamificcatalog/api/getCategories":
                return ok(categories(p, false, base));
            case "/gamificcatalog/api/getCategoriesFeatured":
                return ok(categories(p, true, base));
            case "/gamificcatalog/api/getProducts":
                return ok(products(p, base));
            case "/gamificcatalog/api/getProductById":
                return productById(p, base);
            case "/apkupdate/Autoupdate.aspx":
                return appUpdate(base);
            case "/chat/feedback":
                return feedback(p);
            case "/server/host":
                return chatHost(p);
            case "/customer/chat/number":
                return new Reply(200, "text/plain", chatService().getBytes(UTF_8));
            case "/api/file":
                return chatUpload(p, base);
            case "/index.html":
                return chatPage(p);
            default:
                if (path.equals("/apkupdate/" + seed.getAsJsonObject("app_update").get("file").getAsString())) {
                    return appPackage();
                }
                return new Reply(404, "text/plain", ("No stand-in answer for " + path).getBytes(UTF_8));
        }
    }

    // --- envelope {"code", "message", "data"} read by PlayeService's callbacks and MagentoBaseData

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(UTF_8));
    }

    private static Reply envelope(int code, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        return json(200, o);
    }

    private static Reply ok(JsonElement data) {
        return envelope(200, "Success", data);
    }

    // --- seed helpers

    private List<JsonObject> list(String name) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray(name)) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    private static int num(JsonObject o, String key, int def) {
        return o.has(key) ? o.get(key).getAsInt() : def;
    }

    private static int param(Map<String, String> p, String key, int def) {
        try {
            return Integer.parseInt(p.get(key).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private JsonObject find(String list, String key, int id) {
        for (JsonObject o : list(list)) {
            if (num(o, key, -1) == id) {
                return o;
            }
        }
        return null;
    }

    private JsonObject store(Map<String, String> p) {
        JsonObject store = find("stores", "store_id", param(p, "store_id", 1));
        return store != null ? store : list("stores").get(0);
    }

    private static String imageUrl(String base, JsonObject o) {
        return o.has("image") ? base + "/images/" + o.get("image").getAsString() + ".png" : null;
    }

    // --- splash: ContentRotation / ContentEntry keys

    private JsonObject splashList(String base) {
        JsonObject splash = seed.getAsJsonObject("splash");
        JsonObject out = new JsonObject();
        out.addProperty("rotation", splash.get("rotation").getAsString());
        out.addProperty("lastUpdateDate", splash.get("updated").getAsLong());
        out.addProperty("version", num(splash, "version", 0));
        JsonArray contents = new JsonArray();
        for (JsonElement e : splash.getAsJsonArray("entries")) {
            JsonObject entry = e.getAsJsonObject();
            JsonObject c = new JsonObject();
            c.addProperty("url", imageUrl(base, entry));
            c.addProperty("startDate", entry.get("start").getAsLong());
            c.addProperty("expiryDate", entry.get("expiry").getAsLong());
            c.addProperty("spinningIconTopOffsetPercent", entry.get("top").getAsFloat());
            c.addProperty("spinningIconLeftOffsetPercent", entry.get("left").getAsFloat());
            c.addProperty("randomWeight", num(entry, "weight", 1));
            contents.add(c);
        }
        out.add("contents", contents);
        return out;
    }

    // --- images: solid-colour PNGs named in the seed

    private Reply image(String name) {
        JsonObject spec = seed.getAsJsonObject("images").getAsJsonObject(name);
        if (spec == null) {
            return new Reply(404, "text/plain", ("No image " + name).getBytes(UTF_8));
        }
        int rgb = Integer.parseInt(spec.get("color").getAsString().substring(1), 16);
        return new Reply(200, "image/png", png(num(spec, "width", 100), num(spec, "height", 100), rgb));
    }

    static byte[] png(int width, int height, int rgb) {
        try {
            byte[] row = new byte[1 + 3 * width];
            for (int x = 0; x < width; x++) {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < height; y++) {
                    z.write(row);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).array());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(ISO_8859_1));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(ISO_8859_1));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // --- sliders (SliderData keys) and slider groups (AllGroupData keys, a tree keyed by id)

    private JsonArray sliders(Map<String, String> p, String base) {
        int group = param(p, "group_id", 1);
        int store = num(store(p), "store_id", 1);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject s : list("sliders")) {
            if (num(s, "group_id", 0) == group && num(s, "store_id", 0) == store) {
                found.add(s);
            }
        }
        found.sort(Comparator.comparingInt((JsonObject s) -> num(s, "section", 0)).thenComparingInt(s -> num(s, "sort_order", 0)));
        JsonArray out = new JsonArray();
        for (JsonObject s : found) {
            JsonObject o = new JsonObject();
            for (String key : new String[] {"slider_id", "type", "product_id", "category_id", "sort_order", "section", "group_id", "store_id", "link_group_id"}) {
                o.addProperty(key, num(s, key, 0));
            }
            o.addProperty("image", imageUrl(base, s));
            out.add(o);
        }
        return out;
    }

    private JsonObject groups(int parent, String path, String pathId) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject g : list("groups")) {
            if (num(g, "parent_id", 0) == parent) {
                found.add(g);
            }
        }
        found.sort(Comparator.comparingInt(g -> num(g, "position", 0)));
        JsonObject out = new JsonObject();
        for (JsonObject g : found) {
            int id = num(g, "group_id", 0);
            String name = g.get("name").getAsString();
            JsonObject o = new JsonObject();
            o.addProperty("group_id", id);
            o.addProperty("parent_id", parent);
            o.addProperty("name", name);
            o.addProperty("path", path + name);
            o.addProperty("path_id", pathId + id);
            o.addProperty("position", num(g, "position", 0));
            o.addProperty("level", pathId.isEmpty() ? 1 : pathId.split("/").length + 1);
            o.addProperty("is_active", num(g, "is_active", 1));
            JsonObject children = groups(id, path + name + "/", pathId + id + "/");
            o.addProperty("children_count", children.size());
            if (children.size() > 0) {
                o.add("children", children);
            }
            out.add(String.valueOf(id), o);
        }
        return out;
    }

    // --- stores (StoreInfo keys), joined with their country

    private JsonArray stores(String base) {
        JsonArray out = new JsonArray();
        for (JsonObject s : list("stores")) {
            JsonObject country = null;
            for (JsonObject c : list("countries")) {
                if (c.get("code").getAsString().equals(s.get("country").getAsString())) {
                    country = c;
                }
            }
            JsonObject o = new JsonObject();
            for (String key : new String[] {"store_id", "code", "name", "group_id", "group_name", "website_id", "website_name", "root_category_id", "backorders"}) {
                o.add(key, s.get(key));
            }
            o.addProperty("sort_order", out.size());
            o.addProperty("is_active", 1);
            o.addProperty("base_currency_code", s.get("currency").getAsString());
            o.addProperty("base_currency_symbol", s.get("symbol").getAsString());
            o.addProperty("store_locale", s.get("locale").getAsString());
            o.addProperty("store_url", base + "/" + s.get("code").getAsString() + "/");
            o.addProperty("is_default", String.valueOf(s.get("is_default").getAsBoolean()));
            o.addProperty("country", country.get("name").getAsString());
            o.addProperty("country_code", num(country, "phone_code", 0));
            out.add(o);
        }
        return out;
    }

    // --- device registration: requestChallenge gives base64, registerDevice answers it in hex

    private String challenge() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        challenges.add(HexFormat.of().formatHex(bytes));
        return Base64.getEncoder().encodeToString(bytes);
    }

    private Reply registerDevice(Map<String, String> p) {
        String answer = p.getOrDefault("challenge_answer", "").toLowerCase();
        String id = p.get("id");
        if (id == null || !challenges.remove(answer)) {
            return envelope(403, "Invalid challenge answer", null);
        }
        byte[] secret = new byte[12];
        random.nextBytes(secret);
        JsonObject creds = new JsonObject();
        creds.addProperty("api_username", "device-" + id);
        creds.addProperty("api_password", HexFormat.of().formatHex(secret));
        devices.put(id, creds);
        return ok(creds);
    }

    // --- catalogue: categories (BrowseStoreData keys) and products (ProductData keys)

    private List<Integer> ancestors(int id) {
        List<Integer> path = new ArrayList<>();
        for (JsonObject c = find("categories", "id", id); c != null; c = find("categories", "id", num(c, "parent_id", 0))) {
            path.add(0, num(c, "id", 0));
        }
        return path;
    }

    private JsonObject category(JsonObject c, String base) {
        int id = num(c, "id", 0);
        List<Integer> path = ancestors(id);
        JsonArray parents = new JsonArray();
        path.subList(0, path.size() - 1).forEach(i -> parents.add(String.valueOf(i)));
        JsonArray children = new JsonArray();
        for (JsonObject child : list("categories")) {
            if (num(child, "parent_id", 0) == id) {
                children.add(String.valueOf(num(child, "id", 0)));
            }
        }
        String name = c.get("name").getAsString();
        String key = name.toLowerCase().replaceAll("[^a-z0-9]+", "-");
        JsonObject o = new JsonObject();
        o.addProperty("entity_id", id);
        o.addProperty("entity_type_id", 3);
        o.addProperty("attribute_set_id", 3);
        o.addProperty("parent_id", num(c, "parent_id", 0));
        o.addProperty("path", String.join("/", path.stream().map(String::valueOf).toArray(String[]::new)));
        o.addProperty("position", num(c, "position", 0));
        o.addProperty("level", path.size() - 1);
        o.addProperty("children_count", children.size());
        o.addProperty("is_active", num(c, "is_active", 1));
        o.addProperty("is_anchor", 1);
        o.addProperty("include_in_menu", "1");
        o.addProperty("custom_use_parent_settings", 0);
        o.addProperty("custom_apply_to_products", 0);
        o.addProperty("xpos_enable", 0);
        o.addProperty("xpos_default", 0);
        o.addProperty("is_featured", num(c, "featured", 0));
        o.addProperty("name", name);
        o.addProperty("url_key", key);
        o.addProperty("url_path", key + ".html");
        o.addProperty("display_mode", "PRODUCTS");
        o.addProperty("image", imageUrl(base, c));
        o.addProperty("thumbnail", imageUrl(base, c));
        o.add("parent_ids", parents);
        o.add("children_ids", children);
        return o;
    }

    private JsonObject categories(Map<String, String> p, boolean featuredOnly, String base) {
        JsonObject store = store(p);
        int root = num(store, "root_category_id", 0);
        JsonObject out = new JsonObject();
        out.addProperty("store_id", num(store, "store_id", 1));
        JsonArray list = new JsonArray();
        for (JsonObject c : list("categories")) {
            int id = num(c, "id", 0);
            boolean featured = num(c, "featured", 0) == 1;
            if (id != root && ancestors(id).contains(root) && (featured || !featuredOnly)) {
                list.add(category(c, base));
                if (featured && !out.has("list")) {
                    out.add("list", category(c, base));
                }
            }
        }
        out.add("categories", list);
        return out;
    }

    private JsonObject product(JsonObject s, JsonObject store, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("entity_id", num(s, "id", 0));
        o.addProperty("entity_type_id", 4);
        o.addProperty("attribute_set_id", 4);
        o.addProperty("type_id", "simple");
        o.addProperty("sku", s.get("sku").getAsString());
        o.addProperty("name", s.get("name").getAsString());
        List<String> ids = new ArrayList<>();
        s.getAsJsonArray("category_ids").forEach(e -> ids.add(e.getAsString()));
        o.addProperty("category_ids", String.join(",", ids));
        double price = s.get("price").getAsDouble();
        o.addProperty("price", String.format(Locale.ROOT, "%.2f", price));
        if (s.has("special_price")) {
            price = s.get("special_price").getAsDouble();
            o.addProperty("special_price", String.format(Locale.ROOT, "%.2f", price));
        }
        o.addProperty("final_price", String.format(Locale.ROOT, "%.2f", price));
        JsonArray stock = new JsonArray();
        int total = 0;
        for (JsonObject w : list("warehouses")) {
            JsonElement qty = s.getAsJsonObject("stock").get(String.valueOf(num(w, "warehouse_id", 0)));
            if (num(w, "store_id", 0) == num(store, "store_id", 1) && qty != null) {
                JsonObject entry = new JsonObject();
                entry.addProperty("warehouse_id", num(w, "warehouse_id", 0));
                entry.addProperty("warehouse_name", w.get("name").getAsString());
                entry.addProperty("warehouse_qty", qty.getAsString());
                stock.add(entry);
                total += qty.getAsInt();
            }
        }
        o.add("stock", stock);
        o.addProperty("stock_status", total > 0 ? "1" : "0");
        for (String key : new String[] {"image", "small_image", "thumbnail"}) {
            o.addProperty(key, imageUrl(base, s));
        }
        return o;
    }

    private JsonObject products(Map<String, String> p, String base) {
        JsonObject store = store(p);
        int category = param(p, "category_id", 0);
        int offset = Math.max(0, param(p, "offset", 0));
        int limit = Math.max(0, param(p, "limit", 10));
        JsonArray page = new JsonArray();
        int index = 0;
        for (JsonObject s : list("products")) {
            if (category == 0 || s.getAsJsonArray("category_ids").contains(new JsonPrimitive(category))) {
                if (index >= offset && index < offset + limit) {
                    page.add(product(s, store, base));
                }
                index++;
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("category_id", category);
        out.addProperty("store_id", num(store, "store_id", 1));
        out.addProperty("currency_code", store.get("currency").getAsString());
        out.addProperty("currency_symbol", store.get("symbol").getAsString());
        out.add("products", page);
        return out;
    }

    private Reply productById(Map<String, String> p, String base) {
        JsonObject s = find("products", "id", param(p, "product_id", 0));
        if (s == null) {
            return envelope(404, "Product not found", null);
        }
        JsonObject store = store(p);
        JsonObject o = product(s, store, base);
        o.addProperty("store_id", num(store, "store_id", 1));
        o.addProperty("currency_code", store.get("currency").getAsString());
        o.addProperty("currency_symbol", store.get("symbol").getAsString());
        return ok(o);
    }

    // --- social channels (MechatService: /imes/... on api.messaging.example; ChannelInfo keys)

    /** The channels' moments, comments and likes as they change; copied from the seed on first use. */
    private JsonObject social;

    private synchronized Reply social(String path, Map<String, String> p, String base) {
        if (social == null) {
            social = seed.getAsJsonObject("social").deepCopy();
        }
        int uid = param(p, "uid", 0);
        int start = Math.max(0, param(p, "startpos", 0));
        int size = num(social, "page_size", 10);
        JsonObject moment = find(social, "moments", "id", param(p, "msgid", 0));
        switch (path) {
            case "/imes/channels": {
                JsonArray out = new JsonArray();
                for (JsonObject c : page(social, "channels", "category", param(p, "cateId", 0), start, size)) {
                    out.add(channel(c, base));
                }
                return json(200, out);
            }
            case "/imes/channel/profile": {
                JsonObject c = find(social, "channels", "id", param(p, "epubId", 0));
                return c == null ? notFound(path) : json(200, channel(c, base));
            }
            case "/imes/wall/timeline": {
                JsonObject c = find(social, "channels", "id", param(p, "epubid", 0));
                if (c == null) {
                    return notFound(path);
                }
                JsonArray timeline = new JsonArray();
                List<JsonObject> moments = page(social, "moments", "channel", num(c, "id", 0), 0, Integer.MAX_VALUE);
                moments.sort(Comparator.comparingInt((JsonObject m) -> num(m, "id", 0)).reversed());
                for (JsonObject m : moments.subList(Math.min(start, moments.size()), Math.min(start + size, moments.size()))) {
                    JsonObject o = new JsonObject();
                    o.add("id", m.get("id"));
                    o.add("text", m.get("text"));
                    o.addProperty("likes", m.getAsJsonArray("likes").size());
                    o.addProperty("comments", page(social, "comments", "moment", num(m, "id", 0), 0, Integer.MAX_VALUE).size());
                    JsonArray photos = new JsonArray();
                    m.getAsJsonArray("photos").forEach(e -> photos.add(base + "/images/" + e.getAsString() + ".png"));
                    o.add("photos", photos);
                    o.add("datetime", m.get("datetime"));
                    o.addProperty("is_like", m.getAsJsonArray("likes").contains(new JsonPrimitive(uid)) ? 1 : 0);
                    o.add("author", user(num(m, "author", 0), base));
                    timeline.add(o);
                }
                JsonObject out = new JsonObject();
                out.addProperty("is_admin", c.has("admins") && c.getAsJsonArray("admins").contains(new JsonPrimitive(uid)) ? 1 : 0);
                out.addProperty("in_group", 0);
                out.add("timeline", timeline);
                return json(200, out);
            }
            case "/imes/wall/like":
                if (moment == null) {
                    return notFound(path);
                }
                if (!moment.getAsJsonArray("likes").contains(new JsonPrimitive(uid))) {
                    moment.getAsJsonArray("likes").add(uid);
                }
                return codeReply(1, "liked");
            case "/imes/wall/status/delete": {
                JsonObject c = moment == null ? null : find(social, "channels", "id", num(moment, "channel", 0));
                if (c == null || !c.has("admins") || !c.getAsJsonArray("admins").contains(new JsonPrimitive(uid))) {
                    return codeReply(0, "not allowed");
                }
                social.getAsJsonArray("moments").remove(moment);
                return codeReply(1, "deleted");
            }
            case "/imes/comment/list": {
                if (moment == null) {
                    return notFound(path);
                }
                JsonArray likes = new JsonArray();
                moment.getAsJsonArray("likes").forEach(e -> likes.add(user(e.getAsInt(), base)));
                JsonArray comments = new JsonArray();
                for (JsonObject c : page(social, "comments", "moment", num(moment, "id", 0), start, size)) {
                    JsonObject o = new JsonObject();
                    o.add("id", c.get("id"));
                    o.add("text", c.get("text"));
                    o.add("datetime", c.get("datetime"));
                    o.add("author", user(num(c, "author", 0), base));
                    comments.add(o);
                }
                JsonObject out = new JsonObject();
                out.add("likes", likes);
                out.add("comments", comments);
                return json(200, out);
            }
            case "/imes/comment/post": {
                String text = p.getOrDefault("text", "").trim();
                if (moment == null || text.isEmpty()) {
                    return codeReply(0, moment == null ? "no such moment" : "empty comment");
                }
                JsonArray all = social.getAsJsonArray("comments");
                int id = 101;
                for (JsonElement e : all) {
                    id = Math.max(id, e.getAsJsonObject().get("id").getAsInt() + 1);
                }
                JsonObject c = new JsonObject();
                c.addProperty("id", id);
                c.addProperty("moment", num(moment, "id", 0));
                c.addProperty("text", text);
                c.addProperty("datetime", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' '));
                c.addProperty("author", uid);
                all.add(c);
                return codeReply(1, "posted");
            }
            default:
                return notFound(path);
        }
    }

    private static Reply notFound(String path) {
        return new Reply(404, "text/plain", ("No stand-in answer for " + path).getBytes(UTF_8));
    }

    private static Reply codeReply(int code, String status) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("status", status);
        return json(200, o);
    }

    private static JsonObject find(JsonObject in, String list, String key, int id) {
        for (JsonElement e : in.getAsJsonArray(list)) {
            if (num(e.getAsJsonObject(), key, -1) == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The entries of a list whose key holds the value, in id order, from start, at most size of them. */
    private static List<JsonObject> page(JsonObject in, String list, String key, int value, int start, int size) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : in.getAsJsonArray(list)) {
            if (num(e.getAsJsonObject(), key, -1) == value) {
                found.add(e.getAsJsonObject());
            }
        }
        found.sort(Comparator.comparingInt(o -> num(o, "id", 0)));
        return new ArrayList<>(found.subList(Math.min(start, found.size()), (int) Math.min((long) start + size, found.size())));
    }

    private JsonObject channel(JsonObject c, String base) {
        JsonObject o = new JsonObject();
        o.add("id", c.get("id"));
        o.add("title", c.get("title"));
        o.add("description", c.get("description"));
        o.addProperty("icon", imageUrl(base, c, "icon"));
        o.addProperty("banner", imageUrl(base, c, "banner"));
        o.addProperty("isjoin", 0);
        o.addProperty("groupid", "g" + num(c, "id", 0));
        if (c.has("siteurl")) {
            o.add("siteurl", c.get("siteurl"));
        }
        o.add("owner", c.get("owner"));
        o.add("categoryid", c.get("category"));
        return o;
    }

    private JsonObject user(int id, String base) {
        JsonObject u = find(social, "users", "userId", id);
        JsonObject o = new JsonObject();
        o.addProperty("userId", id);
        o.addProperty("nickname", u == null ? "" : u.get("nickname").getAsString());
        o.addProperty("avatar", u == null ? "" : imageUrl(base, u, "avatar"));
        return o;
    }

    private static String imageUrl(String base, JsonObject o, String key) {
        return base + "/images/" + o.get(key).getAsString() + ".png";
    }

    // --- app update (AppUpdater) and crash log upload (PlayeService.uploadCrashLog)

    /** Crash logs received by /chat/feedback: the multipart fields, the log's text under "upload". */
    public final List<Map<String, String>> feedback = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The update description AppUpdater parses: versionCode, downUrl, forceUpdate, changeLog. */
    private Reply appUpdate(String base) {
        JsonObject u = seed.getAsJsonObject("app_update");
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><update>"
                + "<versionCode>" + u.get("versionCode").getAsInt() + "</versionCode>"
                + "<downUrl>" + base + "/apkupdate/" + u.get("file").getAsString() + "</downUrl>"
                + "<forceUpdate>" + u.get("force").getAsBoolean() + "</forceUpdate>"
                + "<changeLog>" + u.get("changeLog").getAsString() + "</changeLog></update>";
        return new Reply(200, "text/xml; charset=utf-8", xml.getBytes(UTF_8));
    }

    /** The package named in the update: bytes that name its version. */
    private Reply appPackage() {
        JsonObject u = seed.getAsJsonObject("app_update");
        byte[] body = ("package version " + u.get("versionCode").getAsInt()).getBytes(UTF_8);
        return new Reply(200, "application/vnd.android.package-archive", body);
    }

    private Reply feedback(Map<String, String> p) {
        if (p.get("upload") == null) {
            return envelope(400, "No log attached", null);
        }
        feedback.add(Map.copyOf(p));
        return ok(null);
    }

    // --- chat (ChatConnection, ChatPageActivity): seed "chat" names the service account and the
    // country codes served; the socket itself is ChatServer's

    String chatService() {
        return seed.getAsJsonObject("chat").get("service").getAsString();
    }

    /** info.messenger.example/server/host?cc=: the im, api and webapi hosts for a country code. */
    private Reply chatHost(Map<String, String> p) {
        JsonObject chat = seed.getAsJsonObject("chat");
        JsonObject o = new JsonObject();
        boolean served = p.get("cc") != null && chat.getAsJsonArray("countries").contains(new JsonPrimitive(p.get("cc")));
        o.addProperty("result", served);
        if (served) {
            JsonObject hosts = new JsonObject();
            String[][] names = {{"im", "ws://chat.service.example:" + ChatServer.port + "/"},
                    {"api", "http://webapi.messenger.example"}, {"webapi", "http://webapi.messenger.example"}};
            for (String[] name : names) {
                JsonObject host = new JsonObject();
                host.addProperty("host", name[1]);
                hosts.add(name[0], host);
            }
            o.add("serverhost", hosts);
        }
        return json(200, o);
    }

    /** webapi.messenger.example/api/file: a picture or voice file of a message, with its token. */
    private Reply chatUpload(Map<String, String> p, String base) {
        JsonObject upload = new JsonObject();
        boolean ok = "file".equals(p.get("targettype")) && p.get("token") != null;
        upload.addProperty("result", ok ? 1 : 0);
        if (ok) {
            String name = HexFormat.of().formatHex(random.generateSeed(8));
            upload.addProperty("originalname", "");
            upload.addProperty("filename", name);
            upload.addProperty("url", base + "/files/" + name);
        }
        JsonObject o = new JsonObject();
        o.add("upload", upload);
        return json(200, o);
    }

    /** chat.service.example/index.html: the web chat page for the customer named by cid. */
    private Reply chatPage(Map<String, String> p) {
        String name = String.valueOf(p.get("name")).replace("<", "&lt;");
        String html = "<html><head><title>Chat</title></head><body><h1>Chat</h1><p>" + name
                + "</p><form><input name=\"text\"><button>Send</button></form></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(UTF_8));
    }

    // --- digital portal (com.ralrevik.digital request/response classes): a stock of codes per product
    // code; Reserve holds codes for ReservedBy, PlaceOrder moves them into the order, CancelOrder and
    // ReleaseStock give them back. Payment never passes, so ConfirmOrder answers unpaid and cancels.

    /** Unreserved codes per product code, filled from seed "digital"."codes" on first use. */
    private Map<String, List<String>> codeStock;
    /** Codes held per ReservedBy, per product code. */
    private final Map<String, Map<String, List<String>>> reservations = new ConcurrentHashMap<>();
    /** Orders by ID: held codes per product code, and "status". */
    final Map<String, JsonObject> digitalOrders = new ConcurrentHashMap<>();

    private synchronized Reply digital(String path, Map<String, String> p) {
        codesLeft("");
        String merchant = seed.getAsJsonObject("digital").get("merchant").getAsString();
        String merchantSent = p.containsKey("MerchantId") ? p.get("MerchantId") : p.get("MerchantID");
        if (!path.startsWith("/api/Orders/C") && !merchant.equals(merchantSent)) {
            return controlled(1, "Failed", "Unknown merchant", null);
        }
        JsonArray products = p.get("Products") == null ? new JsonArray() : JsonParser.parseString(p.get("Products")).getAsJsonArray();
        switch (path) {
            case "/api/Warehouses/GetStockCount": {
                JsonObject o = controlledBody(0, "Success", "");
                List<String> codes = codeStock.get(String.valueOf(p.get("ProductCode")));
                o.addProperty("StocktUnits", codes == null ? 0 : codes.size());
                return json(200, o);
            }
            case "/api/Warehouses/CheckStocks":
            case "/api/Warehouses/Reserve": {
                JsonArray shortList = new JsonArray();
                for (JsonElement e : products) {
                    String code = e.getAsJsonObject().get("ProductCode").getAsString();
                    int wanted = e.getAsJsonObject().get("Quantity").getAsInt();
                    int left = codeStock.getOrDefault(code, List.of()).size();
                    if (left < wanted) {
                        JsonObject d = new JsonObject();
                        d.addProperty("ProductCode", code);
                        d.addProperty("Quantity", left);
                        d.addProperty("requestUnits", wanted);
                        d.addProperty("availableUnits", left);
                        shortList.add(d);
                    }
                }
                if (shortList.size() > 0) {
                    return controlled(1, "Failed", "Out of stock", shortList);
                }
                if (path.endsWith("Reserve")) {
                    Map<String, List<String>> held = reservations.computeIfAbsent(String.valueOf(p.get("ReservedBy")), k -> new java.util.HashMap<>());
                    for (JsonElement e : products) {
                        String code = e.getAsJsonObject().get("ProductCode").getAsString();
                        List<String> stock = codeStock.get(code);
                        for (int n = e.getAsJsonObject().get("Quantity").getAsInt(); n > 0; n--) {
                            held.computeIfAbsent(code, k -> new ArrayList<>()).add(stock.remove(0));
                        }
                    }
                }
                return controlled(0, "Success", "", products);
            }
            case "/api/Warehouses/ReleaseStock": {
                Map<String, List<String>> held = reservations.getOrDefault(String.valueOf(p.get("ReservedBy")), Map.of());
                for (JsonElement e : products) {
                    String code = e.getAsJsonObject().get("ProductCode").getAsString();
                    List<String> codes = held.getOrDefault(code, new ArrayList<>());
                    for (int n = e.getAsJsonObject().get("Quantity").getAsInt(); n > 0 && !codes.isEmpty(); n--) {
                        codeStock.get(code).add(codes.remove(0));
                    }
                }
                return controlled(0, "Success", "", products);
            }
            case "/api/Orders/PlaceOrder": {
                Map<String, List<String>> held = reservations.remove(String.valueOf(p.get("CustomerID")));
                if (held == null || p.get("ID") == null) {
                    return controlled(1, "Failed", "Nothing reserved", null);
                }
                JsonObject order = new JsonObject();
                order.addProperty("status", "Unpaid");
                order.add("codes", new com.google.gson.Gson().toJsonTree(held));
                digitalOrders.put(p.get("ID"), order);
                return controlled(0, "Success", "", null);
            }
            case "/api/Orders/ConfirmOrder":
            case "/api/Orders/CancelOrder": {
                // an order is confirmed only once paid; confirming an unpaid one cancels it like CancelOrder
                JsonObject order = digitalOrders.remove(String.valueOf(p.get("orderId")));
                if (order == null) {
                    return controlled(1, "Failed", "No such order", null);
                }
                for (Map.Entry<String, JsonElement> e : order.getAsJsonObject("codes").entrySet()) {
                    e.getValue().getAsJsonArray().forEach(c -> codeStock.get(e.getKey()).add(c.getAsString()));
                }
                return path.endsWith("CancelOrder") ? controlled(0, "Success", "", null)
                        : controlled(1, "Unpaid", "Payment not received; the order is cancelled", null);
            }
            default:
                return new Reply(404, "text/plain", ("No stand-in answer for " + path).getBytes(UTF_8));
        }
    }

    /** Status of a placed digital order, null when none (or cancelled). */
    public String digitalOrderStatus(String id) {
        JsonObject order = digitalOrders.get(id);
        return order == null ? null : order.get("status").getAsString();
    }

    /** Unreserved codes of a product code now. */
    public synchronized int codesLeft(String productCode) {
        if (codeStock == null) {
            codeStock = new java.util.HashMap<>();
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("digital").getAsJsonObject("codes").entrySet()) {
                List<String> codes = new ArrayList<>();
                e.getValue().getAsJsonArray().forEach(c -> codes.add(c.getAsString()));
                codeStock.put(e.getKey(), codes);
            }
        }
        return codeStock.getOrDefault(productCode, List.of()).size();
    }

    private static JsonObject controlledBody(int code, String status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("ControlCode", code);
        o.addProperty("ControlStatus", status);
        o.addProperty("ControlMessage", message);
        return o;
    }

    private static Reply controlled(int code, String status, String message, JsonArray dataList) {
        JsonObject o = controlledBody(code, status, message);
        if (dataList != null) {
            o.add("DataList", dataList);
        }
        return json(200, o);
    }
}
