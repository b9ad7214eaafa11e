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
        Reply member = memberAnswer(path, p, base);
        if (member != null) {
            return member;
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
            default:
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

    // --- member jobs (seed "k12_members"): profile, addresses, transactions, wishlist, rewards,
    // achievements and referrals of a customer found by customer_id or by the session cookie

    /** Members as the seed has them, changed in place by the requests below. */
    private final Map<String, JsonObject> members = new ConcurrentHashMap<>();

    private synchronized JsonObject member(Map<String, String> p) {
        if (members.isEmpty() && seed.has("k12_members")) {
            for (JsonObject m : list("k12_members")) {
                members.put(m.get("customer_id").getAsString(), m.deepCopy());
            }
        }
        JsonObject m = p.get("customer_id") == null ? null : members.get(p.get("customer_id"));
        for (JsonObject o : members.values()) {
            if (m == null && p.getOrDefault("Cookie", "").contains("=" + o.get("session").getAsString())) {
                m = o;
            }
        }
        return m;
    }

    private Reply memberAnswer(String path, Map<String, String> p, String base) {
        if (path.equals("/gamificapi/core/getAboutInfo")) {
            JsonObject about = new JsonObject();
            about.add("about", seed.get("k12_terms"));
            return ok(about);
        } else if (path.equals("/faq.html")) {
            return new Reply(200, "text/html; charset=utf-8", seed.get("k12_faq").getAsString().getBytes(UTF_8));
        }
        if (!path.startsWith("/gamificcustomer/api/") && !path.startsWith("/gamificwishlist/api/")
                && !path.startsWith("/gamificreward/api/") && !path.startsWith("/gamificcollection/api/getTransaction")
                && !path.startsWith("/gamificreferral/api/") && !path.startsWith("/gamificnotifications/api/")) {
            return null;
        }
        JsonObject m = member(p);
        if (m == null) {
            return null;
        }
        JsonObject store = store(p);
        switch (path) {
            case "/gamificcustomer/api/getCustomer":
                return ok(customerInfo(m));
            case "/gamificcustomer/api/updateCustomer":
                return updateMember(m, p, base);
            case "/gamificcustomer/api/createCustomerAddress":
            case "/gamificcustomer/api/updateCustomerAddress":
            case "/gamificcustomer/api/removeCustomerAddress":
                return address(m, path, p);
            case "/gamificcollection/api/getTransactions":
                return ok(transactions(m, store));
            case "/gamificcollection/api/getTransactionItems":
                return transaction(m, p, store);
            case "/gamificwishlist/api/getWishlist":
                return ok(wishlist(m, store, base));
            case "/gamificwishlist/api/addToWishlist":
            case "/gamificwishlist/api/removeFromWishlist":
                JsonPrimitive id = new JsonPrimitive(param(p, "product_id", 0));
                if (find("products", "id", id.getAsInt()) == null) {
                    return envelope(404, "Product not found", null);
                }
                m.getAsJsonArray("wishlist").remove(id);
                if (path.endsWith("addToWishlist")) {
                    m.getAsJsonArray("wishlist").add(id);
                }
                return ok(null);
            case "/gamificreward/api/getRewards":
                JsonObject rewards = new JsonObject();
                rewards.add("reward_points", m.get("reward_points"));
                JsonObject achievements = new JsonObject();
                for (JsonElement e : m.getAsJsonArray("achievements")) {
                    JsonObject a = e.getAsJsonObject().deepCopy();
                    a.addProperty("icon", imageUrl(base, a));
                    achievements.add(String.valueOf(achievements.size() + 1), a);
                }
                rewards.add("achievements", achievements);
                return ok(rewards);
            case "/gamificreward/api/getRedeemable":
                JsonArray redeemable = new JsonArray();
                int offset = Math.max(0, param(p, "offset", 0));
                for (JsonElement e : m.getAsJsonArray("redeemable")) {
                    if (offset-- <= 0 && redeemable.size() < param(p, "limit", 10)) {
                        JsonObject reward = product(find("products", "id", num(e.getAsJsonObject(), "product_id", 0)), store, base);
                        reward.add("points", e.getAsJsonObject().get("points"));
                        redeemable.add(reward);
                    }
                }
                return ok(redeemable);
            case "/gamificreferral/api/getRafConfig":
                JsonObject config = new JsonObject();
                config.add("value", m.get("referral"));
                return ok(config);
            case "/gamificreferral/api/getInvites":
                JsonObject invites = new JsonObject();
                invites.add("invites", m.get("invites"));
                return ok(invites);
            case "/gamificreferral/api/getBalanceAndDiscount":
                JsonObject balance = new JsonObject();
                balance.add("balance", m.get("balance"));
                balance.add("points", m.get("reward_points"));
                balance.add("discount", m.get("discount"));
                return ok(balance);
            case "/gamificnotifications/api/getByCustomer":
                JsonObject notifications = new JsonObject();
                notifications.addProperty("count", m.getAsJsonArray("notifications").size());
                notifications.add("notifications", m.get("notifications"));
                return ok(notifications);
            case "/gamificnotifications/api/getCustomerNotification":
            case "/gamificnotifications/api/updateStatus":
            case "/gamificnotifications/api/deleteById":
                for (JsonElement e : m.getAsJsonArray("notifications")) {
                    if (e.getAsJsonObject().get("entity_id").getAsString().equals(p.get("id"))) {
                        if (path.endsWith("deleteById")) {
                            m.getAsJsonArray("notifications").remove(e);
                        } else if (path.endsWith("updateStatus")) {
                            e.getAsJsonObject().addProperty("status", 1);
                        }
                        return ok(e);
                    }
                }
                return envelope(404, "Notification not found", null);
            default:
                return null;
        }
    }

    private static JsonObject customerInfo(JsonObject m) {
        JsonObject o = new JsonObject();
        String id = m.get("customer_id").getAsString();
        for (String key : new String[] {"firstname", "lastname", "email", "dob", "mobile", "referral_code", "reward_points"}) {
            o.add(key, m.get(key));
        }
        o.addProperty("entity_id", id);
        o.addProperty("nickname", id);
        o.addProperty("store_id", 1);
        o.addProperty("chosen_store_id", 1);
        o.addProperty("website_id", 1);
        o.addProperty("is_sms_verified", 1);
        o.add("photo", m.get("photo"));
        JsonArray addresses = new JsonArray();
        for (JsonElement e : m.getAsJsonArray("addresses")) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            a.addProperty("entity_type_id", 2);
            a.addProperty("parent_id", id);
            a.addProperty("customer_id", id);
            a.addProperty("is_shipping_address", num(a, "is_default_shipping", 0));
            addresses.add(a);
        }
        o.add("addresses", addresses);
        return o;
    }

    /** updateCustomer: names, email, mobile, dob; a password change needs the old one; photo is the upload. */
    private static Reply updateMember(JsonObject m, Map<String, String> p, String base) {
        if (p.containsKey("password")) {
            if (!p.getOrDefault("old_password", "").equals(m.get("password").getAsString())) {
                return envelope(400, "The current password is wrong", null);
            }
            m.addProperty("password", p.get("password"));
        }
        for (String key : new String[] {"firstname", "lastname", "email", "mobile", "dob"}) {
            if (p.get(key) != null && !p.get(key).isEmpty()) {
                m.addProperty(key, p.get(key));
            }
        }
        if (p.containsKey("photo")) {
            m.addProperty("photo", base + "/images/avatar-" + m.get("customer_id").getAsString() + ".png");
        }
        JsonObject o = new JsonObject();
        o.add("mobile", m.get("mobile"));
        o.add("photo", m.get("photo"));
        return ok(o);
    }

    private static Reply address(JsonObject m, String path, Map<String, String> p) {
        JsonArray list = m.getAsJsonArray("addresses");
        JsonObject found = null;
        int max = 0;
        for (JsonElement e : list) {
            int id = num(e.getAsJsonObject(), "entity_id", 0);
            max = Math.max(max, id);
            if (String.valueOf(id).equals(p.get("address_id"))) {
                found = e.getAsJsonObject();
            }
        }
        if (path.endsWith("removeCustomerAddress")) {
            return found != null && list.remove(found) ? ok(null) : envelope(404, "Address not found", null);
        }
        if (path.endsWith("updateCustomerAddress") && found == null) {
            return envelope(404, "Address not found", null);
        }
        JsonObject a = found != null ? found : new JsonObject();
        for (String key : new String[] {"firstname", "lastname", "street", "city", "country_id", "postcode", "telephone"}) {
            String value = p.get("address_data[" + key + "]");
            if (value == null || value.isEmpty()) {
                return envelope(400, "Missing " + key, null);
            }
            a.addProperty(key, value);
        }
        if (param(p, "address_data[is_default_shipping]", 0) == 1) {
            list.forEach(e -> e.getAsJsonObject().addProperty("is_default_shipping", 0));
            a.addProperty("is_default_shipping", 1);
        }
        if (found == null) {
            a.addProperty("entity_id", max + 1);
            list.add(a);
        }
        JsonObject o = new JsonObject();
        o.add("entity_id", a.get("entity_id"));
        return ok(o);
    }

    private double orderTotal(JsonObject t) {
        double total = t.has("shipping") ? t.get("shipping").getAsDouble() : 0;
        for (Map.Entry<String, JsonElement> e : t.getAsJsonObject("items").entrySet()) {
            total += priceOf(find("products", "id", Integer.parseInt(e.getKey()))) * e.getValue().getAsInt();
        }
        return total;
    }

    private static double priceOf(JsonObject s) {
        return (s.has("special_price") ? s.get("special_price") : s.get("price")).getAsDouble();
    }

    private JsonObject transactions(JsonObject m, JsonObject store) {
        double spent = 0;
        double month = 0;
        String thisMonth = java.time.YearMonth.now(java.time.ZoneOffset.UTC).toString();
        JsonArray list = new JsonArray();
        for (JsonElement e : m.getAsJsonArray("transactions")) {
            JsonObject t = e.getAsJsonObject();
            double total = orderTotal(t);
            spent += total;
            month += t.get("updated_at").getAsString().startsWith(thisMonth) ? total : 0;
            JsonObject o = new JsonObject();
            o.addProperty("entity_id", t.get("entity_id").getAsString());
            o.addProperty("increment_id", "1000" + t.get("entity_id").getAsString());
            o.addProperty("currency_code", store.get("currency").getAsString());
            o.addProperty("currency_symbol", store.get("symbol").getAsString());
            o.addProperty("is_virtual", num(t, "is_virtual", 0));
            o.add("updated_at", t.get("updated_at"));
            o.add("status", t.get("status"));
            o.add("state", t.get("state"));
            o.addProperty("grand_total", total);
            JsonArray items = new JsonArray();
            for (Map.Entry<String, JsonElement> i : t.getAsJsonObject("items").entrySet()) {
                JsonObject s = find("products", "id", Integer.parseInt(i.getKey()));
                JsonObject item = new JsonObject();
                item.addProperty("product_id", i.getKey());
                item.addProperty("price", String.format(Locale.ROOT, "%.2f", priceOf(s)));
                item.addProperty("qty_ordered", i.getValue().getAsString());
                item.add("name", s.get("name"));
                item.add("sku", s.get("sku"));
                items.add(item);
            }
            o.add("order_items", items);
            list.add(o);
        }
        JsonObject out = new JsonObject();
        out.addProperty("total_spent", spent);
        out.addProperty("monthly_spent", month);
        out.add("transactions", list);
        return out;
    }

    private Reply transaction(JsonObject m, Map<String, String> p, JsonObject store) {
        for (JsonElement e : m.getAsJsonArray("transactions")) {
            JsonObject t = e.getAsJsonObject();
            if (!t.get("entity_id").getAsString().equals(p.get("transaction_id"))) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.add("entity_id", t.get("entity_id"));
            o.add("status", t.get("status"));
            int warehouse = num(t, "pickup_warehouse_id", 0);
            o.addProperty("pickup_warehouse_id", warehouse);
            JsonObject address = new JsonObject();
            if (warehouse != 0) {
                address.add("label", find("warehouses", "warehouse_id", warehouse).get("name"));
                o.addProperty("pickup_code", "P" + t.get("entity_id").getAsString());
            } else {
                JsonObject a = m.getAsJsonArray("addresses").get(0).getAsJsonObject();
                for (String key : new String[] {"street", "city", "postcode"}) {
                    address.add(key, a.get(key));
                }
            }
            o.add(warehouse != 0 ? "pickup_address" : "shipping_address", address);
            JsonObject payment = new JsonObject();
            payment.addProperty("payment_channel", "Wallet");
            o.add("payment_information", payment);
            o.add("customer_email", m.get("email"));
            double shipping = t.has("shipping") ? t.get("shipping").getAsDouble() : 0;
            o.addProperty("subtotal", orderTotal(t) - shipping);
            o.addProperty("shipping_amount", shipping);
            o.addProperty("tax_amount", 0);
            JsonArray items = new JsonArray();
            for (Map.Entry<String, JsonElement> i : t.getAsJsonObject("items").entrySet()) {
                JsonObject s = find("products", "id", Integer.parseInt(i.getKey()));
                JsonObject item = new JsonObject();
                item.addProperty("product_id", Integer.parseInt(i.getKey()));
                item.add("name", s.get("name"));
                item.add("sku", s.get("sku"));
                item.addProperty("price", priceOf(s));
                item.addProperty("price_incl_tax", String.valueOf(priceOf(s)));
                item.addProperty("base_tax_amount", "0");
                item.addProperty("qty_ordered", i.getValue().getAsInt());
                item.addProperty("qty_shipped", "shipped".equals(t.get("status").getAsString()) ? i.getValue().getAsInt() : 0);
                item.addProperty("product_type", num(t, "is_virtual", 0) == 1 ? "virtual" : "simple");
                items.add(item);
            }
            o.add("items", items);
            return ok(o);
        }
        return envelope(404, "Transaction not found", null);
    }

    private JsonObject wishlist(JsonObject m, JsonObject store, String base) {
        JsonArray items = new JsonArray();
        for (JsonElement e : m.getAsJsonArray("wishlist")) {
            JsonObject item = new JsonObject();
            item.add("product", product(find("products", "id", e.getAsInt()), store, base));
            items.add(item);
        }
        JsonObject w = new JsonObject();
        w.addProperty("wishlist_id", m.get("customer_id").getAsString());
        w.addProperty("shared", "0");
        w.addProperty("name", "Wishlist");
        w.add("items", items);
        JsonObject out = new JsonObject();
        out.add("wishlist", w);
        return out;
    }
}
