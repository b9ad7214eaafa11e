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
    /** An HTTP answer: status, content type and body; a session cookie to set, if any. */
    public static class Reply {
        final int status;
        final String type;
        final byte[] body;
        String cookie;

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
    /** Customers by entity_id: the profile getCustomer answers and the customer's own data (MEMBER_DATA). */
    final Map<String, JsonObject> customers = new ConcurrentHashMap<>();

    public Shop(String seedJson) {
        seed = JsonParser.parseString(seedJson).getAsJsonObject();
        seedCustomers();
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
        Reply member = memberAnswer(path, p, base);
        if (member != null) {
            return member;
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
            case "/gamificcatalog/api/getCategories":
                return ok(categories(p, false, base));
            case "/gamificcatalog/api/getCategoriesFeatured":
                return ok(categories(p, true, base));
            case "/gamificcatalog/api/getProducts":
                return ok(products(p, base));
            case "/gamificcatalog/api/getProductById":
                return productById(p, base);
            case "/gamificsearch/api/barcodeSearch":
                return productByBarcode(p, base);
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
            case "/gamificcustomer/api/login":
            case "/gamificcustomer/api/loginWithHashPassword":
                return login(p, path.endsWith("HashPassword"));
            case "/gamificcustomer/api/logout":
                return logout(p);
            case "/gamificcustomer/api/createCustomer":
                return createCustomer(p);
            case "/gamificcustomer/api/requestSmsCode":
                return requestSmsCode(p);
            case "/gamificcustomer/api/verifyCustomer":
                return verifyCustomer(p);
            case "/playe/currency.aspx":
                return json(200, seed.getAsJsonArray("currencies"));
            case "/gamificcustomer/api/resetPassword":
                return findCustomer(p.get("email")) == null ? envelope(404, "No account with this e-mail address", null)
                        : ok(new JsonPrimitive(true));
            case "/app/api/cartloadimages":
                return json(200, seed.getAsJsonObject("app_config"));
            case "/app/locidlist":
                // the stores a customer can register at (RegisterActivity's picker): the pickup stores
                JsonArray stores = new JsonArray();
                for (JsonObject w : list("checkout_warehouses")) {
                    if ("store".equals(w.get("type").getAsString())) {
                        JsonObject o = new JsonObject();
                        o.addProperty("id", Integer.parseInt(w.get("id").getAsString()));
                        o.add("name", w.get("name"));
                        stores.add(o);
                    }
                }
                return json(200, stores);
            case "/gamificsearch/api/getPopularKeywords":
                return ok(popularKeywords());
            case "/gamificsearch/api/search":
                return json(200, search(p, base));
            case "/index.html":
                return base.contains("//chat.") ? chatPage(p) : digitalPage(path, base);
            case "/specials.html":
            case "/graphic.html":
                return digitalPage(path, base);
            default:
                if (path.equals("/Vault.aspx")) {
                    return vault(p);
                }
                if (path.startsWith("/netipay/")) {
                    return netipay(path, p);
                }
                if ((path.startsWith("/playe/") || path.equals("/signup")) && wallet(path, p, base) != null) {
                    return wallet(path, p, base);
                }
                if (path.equals("/apkupdate/" + seed.getAsJsonObject("app_update").get("file").getAsString())) {
                    return appPackage();
                }
                Reply checkout = checkout(path, p);
                return checkout != null ? checkout : new Reply(404, "text/plain", ("No stand-in answer for " + path).getBytes(UTF_8));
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
        JsonObject spec = seed.getAsJsonObject("images").getAsJsonObject(name.matches("avatar-\\d{4,}") ? "avatar-photo" : name);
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
        o.addProperty("type_id", s.has("type") ? s.get("type").getAsString() : "simple");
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
        // shown as the status text and matched against "Out of Stock" (ProductPageActivity)
        o.addProperty("stock_status", total > 0 ? "In Stock" : "Out of Stock");
        details(o, s, base);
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
        List<JsonObject> products = list("products");
        products.sort(order(param(p, "sort_order", 0)));
        for (JsonObject s : products) {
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
        JsonObject customer = customers.get(String.valueOf(deviceCustomers.get(String.valueOf(p.get("api_username")))));
        if (customer != null) {
            o.addProperty("in_wishlist", customer.getAsJsonArray("wishlist").contains(s.get("id")));
        }
        o.addProperty("store_id", num(store, "store_id", 1));
        o.addProperty("currency_code", store.get("currency").getAsString());
        o.addProperty("currency_symbol", store.get("symbol").getAsString());
        return ok(o);
    }

    /** The product whose seeded barcode is the one scanned, as parseProductDetail2 reads it (under "products"). */
    private Reply productByBarcode(Map<String, String> p, String base) {
        for (JsonObject s : list("products")) {
            if (s.has("barcode") && s.get("barcode").getAsString().equals(String.valueOf(p.get("barcode")).trim())) {
                JsonObject store = store(p);
                JsonObject o = new JsonObject();
                o.addProperty("store_id", String.valueOf(num(store, "store_id", 1)));
                o.addProperty("currency_code", store.get("currency").getAsString());
                o.addProperty("currency_symbol", store.get("symbol").getAsString());
                o.add("products", product(s, store, base));
                return ok(o);
            }
        }
        return envelope(404, "No product with this barcode", null);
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

    /** The package named in the update, as the build made it (stubs/server/update.sh: the seed's version, signed like the app). */
    private Reply appPackage() {
        java.nio.file.Path apk = java.nio.file.Paths.get(UPDATES, seed.getAsJsonObject("app_update").get("file").getAsString());
        try {
            return new Reply(200, "application/vnd.android.package-archive", java.nio.file.Files.readAllBytes(apk));
        } catch (IOException e) {
            return new Reply(404, "text/plain", ("No package " + apk).getBytes(UTF_8));
        }
    }

    static final String UPDATES = System.getProperty("stubs.updates", "target/update");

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

    // --- accounts (PlayeService: login, loginWithHashPassword, logout, createCustomer, requestSmsCode,
    // verifyCustomer, resetPassword): customers hold getCustomer's keys and their own data, passwords are
    // kept beside them, sessions (the "frontend" cookie set at login) name the customer of every request,
    // SMS codes are kept by mobile number until checked

    /** The customer's own data beside getCustomer's keys, each fresh for a new customer. */
    private static final String[] MEMBER_DATA = {"wishlist", "transactions", "achieved", "invites", "notifications", "wallet", "balance", "discount"};

    /** entity_id to password; session cookie value to entity_id; a registered device's api_username to its signed-in entity_id. */
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> deviceCustomers = new ConcurrentHashMap<>();
    /** The last code sent to each mobile number (the text a phone would receive). */
    final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private int nextCustomerId = 1000;

    private void seedCustomers() {
        for (JsonObject s : list("customers")) {
            Map<String, String> p = new java.util.HashMap<>();
            s.entrySet().forEach(e -> { if (e.getValue().isJsonPrimitive()) p.put(e.getKey(), e.getValue().getAsString()); });
            JsonObject c = addCustomer(p);
            for (String key : MEMBER_DATA) {
                if (s.has(key)) {
                    c.add(key, s.get(key).deepCopy());
                }
            }
            c.add("reward_points", s.get("reward_points"));
            s.getAsJsonArray("addresses").forEach(a -> addAddress(c, a.getAsJsonObject().deepCopy()));
        }
    }

    /** The customer named by the request's session cookie, or null. */
    JsonObject customer(Map<String, String> p) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("frontend=([^;]+)").matcher(String.valueOf(p.get("Cookie")));
        String id = m.find() ? sessions.get(m.group(1).trim()) : null;
        return id == null ? null : customers.get(id);
    }

    private static String hash(String password) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(password.getBytes(UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject findCustomer(String email) {
        for (JsonObject c : customers.values()) {
            if (email != null && c.get("email").getAsString().equalsIgnoreCase(email.trim())) {
                return c;
            }
        }
        return null;
    }

    private synchronized JsonObject addCustomer(Map<String, String> p) {
        String id = String.valueOf(++nextCustomerId);
        int store = param(p, "store_id", 1);
        JsonObject c = new JsonObject();
        c.addProperty("entity_id", id);
        c.addProperty("entity_type_id", "1");
        c.addProperty("attribute_set_id", "0");
        c.addProperty("website_id", String.valueOf(num(store(p), "website_id", 1)));
        c.addProperty("store_id", String.valueOf(store));
        c.addProperty("chosen_store_id", String.valueOf(store));
        c.addProperty("group_id", "1");
        c.addProperty("parent_id", 0);
        c.addProperty("email", p.get("email").trim());
        c.addProperty("firstname", p.getOrDefault("firstname", ""));
        c.addProperty("lastname", p.getOrDefault("lastname", ""));
        c.addProperty("nickname", p.getOrDefault("firstname", ""));
        c.addProperty("dob", p.get("dob"));
        c.addProperty("mobile", p.get("mobile"));
        c.addProperty("country", store(p).get("country").getAsString());
        c.addProperty("is_sms_verified", "1".equals(p.get("is_sms_verified")) ? 1 : 0);
        c.addProperty("dob_is_formated", true);
        c.addProperty("created_in", store(p).get("name").getAsString());
        c.addProperty("disable_auto_group_change", "0");
        c.addProperty("password_hash", hash(p.get("password")));
        c.addProperty("referral_code", "REF" + id);
        c.addProperty("reward_points", "0");
        c.addProperty("achievements", "0");
        c.add("addresses", new JsonArray());
        c.add("wallet", JsonParser.parseString("{\"wallet\": 0, \"bonus\": 0, \"vault\": [], \"history\": [], \"available\": [], \"expired\": []}"));
        for (String key : new String[] {"wishlist", "transactions", "achieved", "invites", "notifications"}) {
            c.add(key, new JsonArray());
        }
        c.addProperty("balance", "0.00");
        c.addProperty("discount", "0.00");
        customers.put(id, c);
        passwords.put(id, p.get("password"));
        return c;
    }

    private Reply login(Map<String, String> p, boolean withHash) {
        JsonObject c = findCustomer(p.get("username"));
        String id = c == null ? null : c.get("entity_id").getAsString();
        String given = p.getOrDefault("password", "");
        if (c == null || !(withHash ? c.get("password_hash").getAsString() : passwords.get(id)).equals(given)) {
            return envelope(403, "Invalid login or password.", null);
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String session = HexFormat.of().formatHex(bytes);
        sessions.put(session, id);
        JsonObject o = new JsonObject();
        o.addProperty("customer_id", id);
        o.addProperty("session_id", session);
        o.addProperty("chosen_store_id", c.get("chosen_store_id").getAsString());
        if (p.get("api_username") != null && !"null".equals(p.get("api_username"))) {
            deviceCustomers.put(p.get("api_username"), id); // the device's own requests (Retrofit's) carry no cookie
        }
        Reply reply = ok(o);
        reply.cookie = "frontend=" + session + "; Path=/";
        return reply;
    }

    private Reply logout(Map<String, String> p) {
        JsonObject c = customer(p);
        if (c == null) {
            return envelope(404, "Not signed in", null);
        }
        sessions.values().removeIf(c.get("entity_id").getAsString()::equals);
        deviceCustomers.values().removeIf(c.get("entity_id").getAsString()::equals);
        return ok(new JsonPrimitive(true));
    }

    private Reply createCustomer(Map<String, String> p) {
        if (p.get("email") == null || p.get("password") == null || findCustomer(p.get("email")) != null) {
            return envelope(409, "There is already an account with this email address.", null);
        }
        JsonObject c = addCustomer(p).deepCopy();
        // onRegisterResult reads the new account's id and the password it then signs in with
        c.addProperty("customer_id", c.get("entity_id").getAsString());
        c.addProperty("password", p.get("password"));
        return ok(c);
    }

    private Reply requestSmsCode(Map<String, String> p) {
        String mobile = p.get("mobile");
        if (mobile == null || mobile.replaceAll("\\D", "").length() < 8) {
            return envelope(400, "Invalid mobile number", null);
        }
        smsCodes.put(mobile, String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000)));
        return ok(new JsonPrimitive(true));
    }

    private Reply verifyCustomer(Map<String, String> p) {
        JsonObject c = customers.get(p.getOrDefault("customer_id", ""));
        String mobile = p.get("mobile_number");
        String code = mobile == null ? null : smsCodes.get(mobile);
        if (c == null || code == null || !code.equals(p.get("otp"))) {
            return envelope(400, "Invalid verification code", null);
        }
        smsCodes.remove(mobile);
        c.addProperty("mobile", mobile);
        c.addProperty("is_sms_verified", 1);
        return ok(new JsonPrimitive(true));
    }

    // --- cart and checkout (CartActivity, CheckOutActivity, CheckoutSession): pickup warehouses
    // ("checkout_warehouses" in the seed; ID 27 is the delivery entry, not a store) and the
    // delivery service's {"ACTION": ...} requests

    Reply checkout(String path, Map<String, String> p) {
        switch (path) {
            case "/gamific/getWarehouseData":
                return json(200, warehouseData(p.getOrDefault("PRODUCT_ID", "")));
            case "/":
                JsonObject data = p.containsKey("data") ? JsonParser.parseString(p.get("data")).getAsJsonObject() : new JsonObject();
                String action = data.has("ACTION") ? data.get("ACTION").getAsString() : "";
                return "INFO".equals(action) ? json(200, deliveryInfo())
                        : "DELIVERY2".equals(action) ? json(200, shippingFee(data)) : null;
            case "/playe/playe_pay.aspx":
                // the wallet part (wamount) is not taken; the rest goes to the payment page, which answers unpaid
                JsonObject pay = new JsonObject();
                pay.addProperty("code", 1);
                pay.addProperty("status", "pending");
                pay.addProperty("description", "Continue to payment");
                pay.addProperty("url", "https://pay.shop.example/pay?order_id=" + p.get("order_id") + "&tid=" + p.get("tid"));
                return json(200, pay);
            case "/playe/playe_cancel.aspx":
                JsonObject released = new JsonObject();
                released.addProperty("code", 1);
                released.addProperty("description", "Nothing was taken from the wallet for order " + p.get("order_id"));
                return json(200, released);
            case "/pay":
                return new Reply(200, "text/html; charset=utf-8", ("<html><body><p>Order " + p.get("order_id")
                        + ": not paid. This stand-in takes no payment.</p></body></html>").getBytes(UTF_8));
            default:
                break;
        }
        if (!path.startsWith("/gamificcheckout/")) {
            return null;
        }
        JsonObject customer = customer(p);
        JsonObject quote = customer == null ? null : quote(customer);
        if (quote == null) {
            return envelope(303, "Please sign in", null);
        }
        switch (path) {
            case "/gamificcheckout/api/addAllToCart":
                JsonObject lines = new JsonObject();
                p.forEach((k, v) -> {
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("product_data\\[(\\d+)\\]\\[(\\w+)\\]").matcher(k);
                    if (m.matches()) {
                        if (!lines.has(m.group(1))) lines.add(m.group(1), new JsonObject());
                        lines.getAsJsonObject(m.group(1)).addProperty(m.group(2), v);
                    }
                });
                quote.add("lines", lines);
                quote.remove("coupon");
                return ok(totals(quote));
            case "/gamificcheckout/api/requestPayments":
                quote.addProperty("shipping_method", p.getOrDefault("shipping_method", ""));
                return ok(seed.getAsJsonArray("payment_methods"));
            case "/gamificcheckout/api/getShippingFee":
                quote.addProperty("shipping_method", p.getOrDefault("shipping_method", ""));
                JsonObject fee = new JsonObject();
                fee.addProperty("shipping_fee", "0.00");
                return ok(fee);
            case "/gamificcheckout/api/applyCouponCode":
                String code = p.getOrDefault("coupon_code", "").trim();
                if ("1".equals(p.get("remove"))) {
                    quote.remove("coupon");
                    return envelope(200, "Coupon code removed", totals(quote));
                }
                for (JsonObject c : list("coupons")) {
                    if (c.get("code").getAsString().equalsIgnoreCase(code)) {
                        quote.add("coupon", c);
                        return envelope(200, "Coupon code applied", totals(quote));
                    }
                }
                return envelope(400, "Coupon code \"" + code + "\" is not valid", null);
            case "/gamificcheckout/api/checkCart":
                return quote.getAsJsonObject("lines").size() == 0 ? envelope(400, "Your cart is empty", null) : ok(totals(quote));
            case "/gamificcheckout/api/placeOrder":
                JsonArray orders = quote.getAsJsonArray("orders");
                JsonObject order = totals(quote);
                int number = placedOrders.incrementAndGet(); // the shop's order numbers, across customers
                String increment = String.valueOf(100000000 + number);
                order.addProperty("entity_id", 700 + number);
                order.addProperty("increment_id", increment);
                order.addProperty("payment_transaction_id", "T" + increment);
                order.addProperty("status", "pending_payment");
                order.addProperty("shipping_method", p.getOrDefault("order_data[shipping_method]", ""));
                order.addProperty("shipping_address_id", p.getOrDefault("order_data[shipping_address_id]", ""));
                order.addProperty("payment_method", p.getOrDefault("order_data[payment_data][method]", ""));
                orders.add(order);
                customer.getAsJsonArray("transactions").add(transactionOf(order));
                JsonObject placed = new JsonObject();
                placed.add("order", order);
                placed.addProperty("redirect_url", "https://pay.shop.example/pay?order_id=" + increment + "&tid=T" + increment
                        + "&amount=" + order.get("grand_total").getAsString());
                return ok(placed);
            case "/gamificcheckout/api/cancelOrder":
                for (JsonElement o : quote.getAsJsonArray("orders")) {
                    if (o.getAsJsonObject().get("entity_id").getAsString().equals(p.get("order_id"))) {
                        o.getAsJsonObject().addProperty("status", "canceled");
                        for (JsonElement t : customer.getAsJsonArray("transactions")) {
                            if (t.getAsJsonObject().get("entity_id").getAsString().equals(p.get("order_id"))) {
                                t.getAsJsonObject().addProperty("status", "canceled");
                                t.getAsJsonObject().addProperty("state", "canceled");
                            }
                        }
                        releaseDigitalOrder(o.getAsJsonObject().get("increment_id").getAsString()); // the portal hears of it
                        return ok(o);
                    }
                }
                return envelope(404, "Order not found", null);
            default:
                return null;
        }
    }

    private final java.util.concurrent.atomic.AtomicInteger placedOrders = new java.util.concurrent.atomic.AtomicInteger();

    /** Each customer's quote: cart lines, coupon and placed orders. */
    final Map<String, JsonObject> quotes = new ConcurrentHashMap<>();

    private JsonObject quote(JsonObject customer) {
        return quotes.computeIfAbsent(customer.get("entity_id").getAsString(), k -> {
            JsonObject q = new JsonObject();
            q.add("lines", new JsonObject());
            q.add("orders", new JsonArray());
            return q;
        });
    }

    /** A placed order as the customer's transactions keep it (state new, "Ordered"): goods by product, the shipping line apart. */
    private JsonObject transactionOf(JsonObject order) {
        int shippingId = seed.getAsJsonObject("delivery").get("shipping_product_id").getAsInt();
        JsonObject t = new JsonObject();
        t.add("entity_id", order.get("entity_id"));
        t.add("increment_id", order.get("increment_id"));
        t.addProperty("updated_at", java.time.LocalDateTime.now(java.time.ZoneOffset.UTC).withNano(0).toString().replace('T', ' '));
        t.addProperty("status", "Ordered");
        t.addProperty("state", "new");
        JsonObject items = new JsonObject();
        boolean virtual = true;
        for (JsonElement e : order.getAsJsonArray("items")) {
            JsonObject product = e.getAsJsonObject().getAsJsonObject("product");
            int id = product.get("entity_id").getAsInt();
            if (id == shippingId) {
                t.addProperty("shipping", Double.parseDouble(product.get("final_price").getAsString()));
            } else {
                items.addProperty(String.valueOf(id), Integer.parseInt(e.getAsJsonObject().get("qty").getAsString()));
                virtual &= "virtual".equals(product.get("type_id").getAsString());
            }
        }
        t.add("shipping_address_id", order.get("shipping_address_id"));
        t.addProperty("is_virtual", virtual ? 1 : 0);
        t.add("items", items);
        return t;
    }

    private static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /** Cart totals (Cart keys read by PlayeService.parseCartTotals / parseOrderTotals): goods, shipping line, coupon. */
    private JsonObject totals(JsonObject quote) {
        JsonObject store = list("stores").get(0);
        int shippingId = seed.getAsJsonObject("delivery").get("shipping_product_id").getAsInt();
        double subTotal = 0;
        double goods = 0;
        JsonArray items = new JsonArray();
        for (Map.Entry<String, JsonElement> e : quote.getAsJsonObject("lines").entrySet()) {
            JsonObject line = e.getValue().getAsJsonObject();
            int id = Integer.parseInt(e.getKey());
            int qty = Integer.parseInt(line.get("qty").getAsString());
            JsonObject seeded = find("products", "id", id);
            double price = seeded != null ? (seeded.has("special_price") ? seeded.get("special_price") : seeded.get("price")).getAsDouble()
                    : Double.parseDouble(line.get("price").getAsString());
            subTotal += price * qty;
            if (id != shippingId) {
                goods += price * qty;
            }
            JsonObject product = seeded != null ? product(seeded, store, "") : new JsonObject();
            product.addProperty("entity_id", id);
            product.addProperty("final_price", money(price));
            product.addProperty("points", "0");
            if (seeded == null) {
                product.addProperty("name", "Shipping");
                product.addProperty("price", money(price));
                product.addProperty("type_id", "virtual");
            }
            JsonObject item = new JsonObject();
            item.addProperty("store_id", 1);
            item.addProperty("qty", String.valueOf(qty));
            item.add("product", product);
            items.add(item);
        }
        double discount = 0;
        String discountName = "";
        if (quote.has("coupon")) {
            JsonObject c = quote.getAsJsonObject("coupon");
            double amount = c.get("amount").getAsDouble();
            discount = Math.min(goods, "percent".equals(c.get("type").getAsString()) ? goods * amount / 100 : amount);
            discountName = c.get("name").getAsString();
        }
        JsonObject t = new JsonObject();
        t.addProperty("sub_total", money(subTotal));
        t.addProperty("base_sub_total", money(subTotal));
        t.addProperty("sub_total_with_discount", money(subTotal - discount));
        t.addProperty("base_total_with_discount", money(subTotal - discount));
        t.addProperty("grand_total", money(subTotal - discount));
        t.addProperty("base_grand_total", money(subTotal - discount));
        t.addProperty("coupon_code", quote.has("coupon") ? quote.getAsJsonObject("coupon").get("code").getAsString() : "");
        for (String key : new String[] {"quote_currency_code", "base_currency_code", "store_currency_code", "global_currency_code"}) {
            t.addProperty(key, store.get("currency").getAsString());
        }
        t.addProperty("discount_amount", money(discount));
        t.addProperty("discount_name", discountName);
        t.addProperty("tax", "0.00");
        t.add("items", items);
        return t;
    }

    /** The delivery service's shipping line for the cart (GamificShippingData keys): free from the seed's minimum spending. */
    private JsonObject shippingFee(JsonObject request) {
        JsonObject d = seed.getAsJsonObject("delivery");
        double goods = 0;
        for (JsonElement e : request.getAsJsonArray("DATA")) {
            JsonObject line = e.getAsJsonObject();
            JsonObject product = find("products", "id", Integer.parseInt(line.get("PID").getAsString()));
            if (product != null) {
                goods += (product.has("special_price") ? product.get("special_price") : product.get("price")).getAsDouble()
                        * Integer.parseInt(line.get("QTY").getAsString());
            }
        }
        boolean premium = request.has("TYPE") && request.get("TYPE").getAsInt() == 2;
        double fee = premium ? d.get("premium_fee").getAsDouble() : goods >= d.get("free_from").getAsDouble() ? 0 : d.get("fee").getAsDouble();
        JsonObject line = new JsonObject();
        line.addProperty("PID", d.get("shipping_product_id").getAsString());
        line.addProperty("PRICE", money(fee));
        line.addProperty("QTY", "1");
        JsonArray lines = new JsonArray();
        lines.add(line);
        JsonObject out = new JsonObject();
        out.add("GAMIFIC", lines);
        return out;
    }

    /** ProductStock keys: each asked product with the warehouses that hold it (WAREHOUSE keys). */
    private JsonArray warehouseData(String productIds) {
        JsonArray out = new JsonArray();
        for (String id : productIds.split(",")) {
            JsonObject product = find("products", "id", Integer.parseInt(id.trim()));
            if (product == null) {
                continue;
            }
            JsonArray stock = new JsonArray();
            for (JsonObject w : list("checkout_warehouses")) {
                JsonElement qty = w.getAsJsonObject("stock").get(id.trim());
                if (qty != null) {
                    JsonObject o = new JsonObject();
                    o.addProperty("ID", w.get("id").getAsString());
                    o.addProperty("QTY", qty.getAsString());
                    o.addProperty("LOC_NAME", w.get("name").getAsString());
                    o.addProperty("TYPE", w.get("type").getAsString());
                    o.addProperty("STREET", w.get("street").getAsString());
                    o.addProperty("CITY", w.get("city").getAsString());
                    o.addProperty("COUNTRY", w.get("country").getAsString());
                    o.addProperty("LOCATION_X", w.get("x").getAsString());
                    o.addProperty("LOCATION_Y", w.get("y").getAsString());
                    o.addProperty("CONTACT_PHONE", w.get("phone").getAsString());
                    stock.add(o);
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("PRODUCT_ID", id.trim());
            o.addProperty("PRODUCT_SKU", product.get("sku").getAsString());
            o.add("WAREHOUSE", stock);
            out.add(o);
        }
        return out;
    }

    /** DeliveryInfoData keys: the free-delivery tip, its minimum spending and the same-day cut-off. */
    private JsonObject deliveryInfo() {
        JsonObject d = seed.getAsJsonObject("delivery");
        JsonObject info = new JsonObject();
        info.addProperty("DESCRIPTION", d.get("description").getAsString());
        info.addProperty("PRICE", d.get("free_from").getAsString());
        info.addProperty("TIME", d.get("same_day_until").getAsString());
        JsonObject out = new JsonObject();
        out.add("GAMIFIC", info);
        return out;
    }

    /** The product page's fields: description, release date, the videos (VideoData keys) and the gallery (ImageData keys). */
    private static void details(JsonObject o, JsonObject s, String base) {
        o.addProperty("description", s.has("description") ? s.get("description").getAsString() : "");
        o.add("short_description", s.get("short_description"));
        o.addProperty("release_date", s.has("released") ? s.get("released").getAsString() : null);
        JsonArray videos = new JsonArray();
        int id = 0;
        for (JsonElement key : s.has("videos") ? s.getAsJsonArray("videos") : new JsonArray()) {
            JsonObject v = new JsonObject();
            v.addProperty("id", ++id);
            v.addProperty("sort_order", id);
            v.addProperty("youtube_key", key.getAsString());
            v.addProperty("video_url", "https://www.youtube.example/watch?v=" + key.getAsString());
            v.addProperty("thumbnail_image", imageUrl(base, s));
            videos.add(v);
        }
        o.add("videos", videos);
        JsonArray images = new JsonArray();
        if (s.has("image")) {
            JsonObject image = new JsonObject();
            image.addProperty("value_id", num(s, "id", 0));
            image.addProperty("file", imageUrl(base, s));
            image.addProperty("label", s.get("name").getAsString());
            image.addProperty("position", 1);
            image.addProperty("disabled", 0);
            image.addProperty("product_id", num(s, "id", 0));
            images.add(image);
        }
        JsonObject gallery = new JsonObject();
        gallery.add("images", images);
        gallery.add("values", new JsonArray());
        o.add("media_gallery", gallery);
    }

    /** The products' order for a list's sort_order (SalesPageActivity's sort codes). */
    private static Comparator<JsonObject> order(int sort) {
        Comparator<JsonObject> price = Comparator.comparingDouble(s -> (s.has("special_price") ? s.get("special_price") : s.get("price")).getAsDouble());
        switch (sort) {
            case 1:
                return Comparator.comparing(s -> s.get("name").getAsString());
            case 2:
                return Comparator.comparing((JsonObject s) -> s.has("released") ? s.get("released").getAsString() : "").reversed();
            case 3:
                return price.reversed();
            case 4:
                return price;
            default:
                return Comparator.comparingInt(s -> 0);
        }
    }

    // --- search: popular keywords (PopularData keys) and results (SearchResultEnhancedData keys)

    private JsonArray popularKeywords() {
        JsonArray out = new JsonArray();
        int id = 0;
        for (JsonObject k : list("popular_keywords")) {
            JsonObject o = new JsonObject();
            o.addProperty("keyword_id", ++id);
            o.addProperty("value", k.get("value").getAsString());
            o.addProperty("search_count", num(k, "count", 0));
            o.addProperty("customer_id", 0);
            out.add(o);
        }
        return out;
    }

    /** Products whose name holds every word of "search"; no envelope, the results under "query". */
    private JsonObject search(Map<String, String> p, String base) {
        long start = System.nanoTime();
        String[] words = p.getOrDefault("search", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        JsonArray query = new JsonArray();
        for (JsonObject s : list("products")) {
            String name = s.get("name").getAsString();
            if (java.util.Arrays.stream(words).allMatch(name.toLowerCase(Locale.ROOT)::contains)) {
                JsonObject o = new JsonObject();
                o.addProperty("product_id", num(s, "id", 0));
                o.addProperty("sku", s.get("sku").getAsString());
                o.addProperty("title", name);
                o.addProperty("release_date", s.has("released") ? s.get("released").getAsString() : null);
                o.addProperty("box_art_url", imageUrl(base, s));
                o.addProperty("srp", String.format(Locale.ROOT, "%.2f", s.get("price").getAsDouble()));
                o.addProperty("desc1", s.has("description") ? s.get("description").getAsString() : "");
                o.addProperty("row_count", query.size() + 1);
                query.add(o);
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("processing_time", String.format(Locale.ROOT, "%.5f", (System.nanoTime() - start) / 1e9));
        out.addProperty("maxrec", query.size());
        out.add("query", query);
        return out;
    }

    // --- the digital store's web pages (TextLinker, DiscoverPageActivity): links into the app's
    // PlayeNativeInterface (goToCategory, goToProduct)

    private Reply digitalPage(String path, String base) {
        StringBuilder html = new StringBuilder("<html><body><ul>");
        if (path.equals("/index.html")) {
            int root = num(list("stores").get(0), "root_category_id", 0);
            for (JsonObject c : list("categories")) {
                if (num(c, "parent_id", 0) == root) {
                    html.append("<li><a href=\"javascript:PlayeNativeInterface.goToCategory(").append(num(c, "id", 0))
                            .append(")\">").append(c.get("name").getAsString()).append("</a></li>");
                }
            }
        } else {
            for (JsonObject s : list("products")) {
                if (path.equals("/graphic.html") ? s.has("image") : s.has("special_price")) {
                    html.append("<li><a href=\"javascript:PlayeNativeInterface.goToProduct(").append(num(s, "id", 0)).append(")\">")
                            .append(path.equals("/graphic.html") ? "<img src=\"" + imageUrl(base, s) + "\">" : "")
                            .append(s.get("name").getAsString()).append("</a></li>");
                }
            }
        }
        return new Reply(200, "text/html; charset=utf-8", html.append("</ul></body></html>").toString().getBytes(UTF_8));
    }

    // --- member jobs: profile, addresses, transactions, collection, wishlist, rewards, achievements,
    // referrals and notifications of the customer the session cookie names, changed in place

    private Reply memberAnswer(String path, Map<String, String> p, String base) {
        if (path.equals("/gamificapi/core/getAboutInfo")) {
            JsonObject about = new JsonObject();
            about.add("about", seed.get("terms"));
            return ok(about);
        } else if (path.equals("/faq.html")) {
            return new Reply(200, "text/html; charset=utf-8", seed.get("faq").getAsString().getBytes(UTF_8));
        }
        if (!path.startsWith("/gamificcustomer/api/") && !path.startsWith("/gamificwishlist/api/")
                && !path.startsWith("/gamificreward/api/") && !path.startsWith("/gamificcollection/api/")
                && !path.startsWith("/gamificreferral/api/") && !path.startsWith("/gamificnotifications/api/")) {
            return null;
        }
        JsonObject m = customer(p);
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
            case "/gamificcollection/api/getCollectionsV2":
                return ok(collection(m, store, base));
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
                for (JsonObject goal : list("achievements")) {
                    JsonObject a = goal.deepCopy();
                    a.addProperty("achieved", m.getAsJsonArray("achieved").contains(a.get("name")) ? 1 : 0);
                    a.addProperty("icon", imageUrl(base, a));
                    achievements.add(String.valueOf(achievements.size() + 1), a);
                }
                rewards.add("achievements", achievements);
                return ok(rewards);
            case "/gamificreward/api/getRedeemable":
                JsonArray redeemable = new JsonArray();
                int offset = Math.max(0, param(p, "offset", 0));
                for (JsonElement e : seed.getAsJsonArray("redeemable")) {
                    if (offset-- <= 0 && redeemable.size() < param(p, "limit", 10)) {
                        JsonObject reward = product(find("products", "id", num(e.getAsJsonObject(), "product_id", 0)), store, base);
                        reward.add("points", e.getAsJsonObject().get("points"));
                        redeemable.add(reward);
                    }
                }
                return ok(redeemable);
            case "/gamificreferral/api/getRafConfig":
                JsonObject config = new JsonObject();
                config.add("value", seed.get("referral"));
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

    /** getCustomer's answer: the profile, without the customer's own data. */
    private static JsonObject customerInfo(JsonObject m) {
        JsonObject o = m.deepCopy();
        for (String key : MEMBER_DATA) {
            o.remove(key);
        }
        return o;
    }

    /** Adds an address to the customer's list, with the keys getCustomer's addresses carry. */
    private synchronized JsonObject addAddress(JsonObject c, JsonObject a) {
        String id = c.get("entity_id").getAsString();
        if (!a.has("entity_id")) {
            a.addProperty("entity_id", ++nextAddressId);
        }
        a.addProperty("entity_type_id", 2);
        a.addProperty("parent_id", id);
        a.addProperty("customer_id", id);
        a.addProperty("is_shipping_address", num(a, "is_default_shipping", 0));
        c.getAsJsonArray("addresses").add(a);
        return a;
    }

    private int nextAddressId = 500;

    /** updateCustomer: names, email, mobile, dob; a password change needs the old one; photo is the upload. */
    private Reply updateMember(JsonObject m, Map<String, String> p, String base) {
        String id = m.get("entity_id").getAsString();
        if (p.containsKey("password")) {
            if (!p.getOrDefault("old_password", "").equals(passwords.get(id))) {
                return envelope(400, "The current password is wrong", null);
            }
            passwords.put(id, p.get("password"));
            m.addProperty("password_hash", hash(p.get("password")));
        }
        for (String key : new String[] {"firstname", "lastname", "email", "mobile", "dob"}) {
            if (p.get(key) != null && !p.get(key).isEmpty()) {
                m.addProperty(key, p.get(key));
            }
        }
        if (p.containsKey("photo")) {
            m.addProperty("photo", base + "/images/avatar-" + id + ".png");
        }
        JsonObject o = new JsonObject();
        o.add("mobile", m.get("mobile"));
        o.add("photo", m.get("photo"));
        return ok(o);
    }

    private Reply address(JsonObject m, String path, Map<String, String> p) {
        JsonArray list = m.getAsJsonArray("addresses");
        JsonObject found = null;
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("entity_id").getAsString().equals(p.get("address_id"))) {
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
            list.forEach(e -> e.getAsJsonObject().addProperty("is_shipping_address", 0));
            a.addProperty("is_default_shipping", 1);
            a.addProperty("is_shipping_address", 1);
        }
        if (found == null) {
            addAddress(m, a);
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
            double paid = "canceled".equals(t.get("state").getAsString()) ? 0 : total; // a cancelled order is no spending
            spent += paid;
            month += t.get("updated_at").getAsString().startsWith(thisMonth) ? paid : 0;
            JsonObject o = new JsonObject();
            o.addProperty("entity_id", t.get("entity_id").getAsString());
            o.addProperty("increment_id", t.has("increment_id") ? t.get("increment_id").getAsString() : "1000" + t.get("entity_id").getAsString());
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
                // the order's shipping address, or (a seeded order names none) the customer's first
                String shippedTo = t.has("shipping_address_id") ? t.get("shipping_address_id").getAsString() : "";
                for (JsonElement saved : m.getAsJsonArray("addresses")) {
                    JsonObject a = saved.getAsJsonObject();
                    if (address.size() == 0 || a.get("entity_id").getAsString().equals(shippedTo)) {
                        for (String key : new String[] {"street", "city", "postcode"}) {
                            address.add(key, a.get(key));
                        }
                    }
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
            boolean digital = false;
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
                boolean virtual = s.has("type") && "virtual".equals(s.get("type").getAsString());
                item.addProperty("product_type", virtual ? "virtual" : "simple");
                // a virtual line's code is the one its order put in the customer's vault
                for (JsonElement code : virtual ? m.getAsJsonObject("wallet").getAsJsonArray("vault") : new JsonArray()) {
                    JsonObject c = code.getAsJsonObject();
                    if (num(c, "order", 0) == t.get("entity_id").getAsInt() && c.get("name").equals(s.get("name"))) {
                        item.add("digital_code", c.get("code"));
                    }
                }
                digital |= virtual;
                items.add(item);
            }
            o.addProperty("has_digital_code_product", digital ? 1 : 0);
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
        w.addProperty("wishlist_id", m.get("entity_id").getAsString());
        w.addProperty("shared", "0");
        w.addProperty("name", "Wishlist");
        w.add("items", items);
        JsonObject out = new JsonObject();
        out.add("wishlist", w);
        return out;
    }

    /** The customer's library (CollectionData keys): the products of the orders that were completed. */
    private JsonObject collection(JsonObject m, JsonObject store, String base) {
        JsonArray items = new JsonArray();
        for (JsonElement e : m.getAsJsonArray("transactions")) {
            if ("complete".equals(e.getAsJsonObject().get("state").getAsString())) {
                for (String id : e.getAsJsonObject().getAsJsonObject("items").keySet()) {
                    items.add(product(find("products", "id", Integer.parseInt(id)), store, base));
                }
            }
        }
        JsonObject out = new JsonObject();
        out.add("library_id", m.get("entity_id"));
        out.add("customer_id", m.get("entity_id"));
        out.addProperty("name", "Collection");
        out.addProperty("customer_name", m.get("firstname").getAsString() + " " + m.get("lastname").getAsString());
        out.add("customer_email", m.get("email"));
        out.add("items", items);
        return out;
    }

    // --- wallet (PlayeService 1400-1408: wallet host's playe/*.aspx, plain JSON read by PlayeWalletActivity)

    /** Wallet answers by path; null for a path that is not the wallet's. Top-ups never come out paid. */
    private Reply wallet(String path, Map<String, String> p, String base) {
        JsonObject w = seed.getAsJsonObject("wallet");
        JsonObject customer = customers.get(String.valueOf(p.get("cid")));
        JsonObject account = customer == null ? null : customer.getAsJsonObject("wallet");
        JsonObject o = new JsonObject();
        switch (path) {
            case "/signup":
                // the wallet's activation (PlayeService 23001, signup?cid=): code "1" once the customer's wallet is registered
                if (!p.containsKey("cid")) {
                    return null;
                }
                if (account != null) {
                    account.addProperty("registered", true);
                }
                o.addProperty("code", account == null ? "0" : "1");
                return json(200, o);
            case "/playe/balanceenquiry.aspx":
                o.addProperty("code", account == null ? 0 : 1);
                if (account != null) {
                    double topUp = account.get("wallet").getAsDouble(), bonus = account.get("bonus").getAsDouble();
                    o.addProperty("balance", topUp + bonus);
                    o.addProperty("currency", w.get("currency").getAsString());
                    o.addProperty("wallet", String.valueOf(topUp));
                    o.addProperty("bonus", String.valueOf(bonus));
                }
                return json(200, o);
            case "/playe/gettransactionhistory.aspx": {
                JsonArray all = account == null ? new JsonArray() : account.getAsJsonArray("history");
                int from = Integer.parseInt(p.getOrDefault("idx", "0")) * 10;
                JsonArray page = new JsonArray();
                for (int i = from; i < Math.min(all.size(), from + 10); i++) {
                    page.add(all.get(i));
                }
                o.addProperty("totalCount", all.size());
                o.add("transactionhistory", page);
                return json(200, o);
            }
            case "/playe/availablevoucher.aspx":
            case "/playe/expiredvoucher.aspx": {
                String kind = path.contains("available") ? "available" : "expired";
                o.addProperty("code", account == null ? 0 : 1);
                if (account != null) {
                    o.add("List", account.getAsJsonArray(kind));
                }
                return json(200, o);
            }
            case "/playe/playe_verify.aspx":
                // the wallet part of a payment: 1 the customer's password is right and the wallet's balance
                // (top-ups and bonus) covers wamount, 2 a wrong password, 3 not enough in the wallet
                o.addProperty("code", account == null || !String.valueOf(p.get("password")).equals(passwords.get(p.get("cid"))) ? 2
                        : Double.parseDouble(p.getOrDefault("wamount", "0"))
                        > account.get("wallet").getAsDouble() + account.get("bonus").getAsDouble() ? 3 : 1);
                o.addProperty("status", "");
                o.addProperty("description", "");
                return json(200, o);
            case "/playe/channels.aspx":
                return json(200, w.getAsJsonArray("channels"));
            case "/playe/checkwalletlimit.aspx":
                o.addProperty("code", account == null ? 0 : 1);
                o.addProperty("amountcantopup", w.get("topup_limit").getAsString());
                return json(200, o);
            case "/playe/topupresult.aspx":
                // no payment gateway here settles an order: every top-up stays unpaid
                o.addProperty("transactionstatus", 2);
                o.addProperty("description", "Order " + p.get("orderid") + " is unpaid");
                return json(200, o);
            case "/playe/verifyqrcode.aspx":
            case "/playe/topupqrcode.aspx": {
                JsonObject code = w.getAsJsonObject("qrcodes").getAsJsonObject(String.valueOf(p.get("qrcode")));
                boolean verify = path.contains("verify");
                // a known card is shown with its credit; redeeming it is a top-up, which stays unpaid
                o.addProperty("code", verify && code != null ? 1 : 0);
                o.addProperty("credit", code == null ? "" : code.get("credit").getAsString());
                o.addProperty("currency", w.get("currency").getAsString());
                o.addProperty("description", code == null ? "Unknown QR code" : verify ? "" : "Top-up not paid");
                return json(200, o);
            }
            default:
                return null;
        }
    }

    // --- netipay accounts (NetTask to pay.shop.example/netipay/...): plain-text "OK", anything else fails

    /** Netipay accounts by mobile (country code and number): their hashed login and pay passwords. */
    private final Map<String, JsonObject> netipayAccounts = new ConcurrentHashMap<>();

    private Reply netipay(String path, Map<String, String> p) {
        String mobile = p.getOrDefault("mobile", "");
        JsonObject account = netipayAccounts.get(mobile);
        String answer;
        if (path.equals("/netipay/register")) {
            if (mobile.isEmpty() || account != null) {
                answer = "EXISTS";
            } else {
                JsonObject a = new JsonObject();
                a.addProperty("passlogin", p.get("passlogin"));
                a.addProperty("passpay", p.get("passpay"));
                a.addProperty("nickname", p.get("nickname"));
                netipayAccounts.put(mobile, a);
                answer = "OK";
            }
        } else if (path.equals("/netipay/resetpassword")) {
            // the pay password proves the owner; the login password is replaced
            if (account != null && account.get("passpay").getAsString().equals(p.get("passpay"))) {
                account.addProperty("passlogin", p.get("pwd"));
                answer = "OK";
            } else {
                answer = "FAIL";
            }
        } else {
            return new Reply(404, "text/plain", ("No stand-in answer for " + path).getBytes(UTF_8));
        }
        return new Reply(200, "text/plain", answer.getBytes(UTF_8));
    }

    // --- the vault page (VaultActivity's web view, vault2.example/Vault.aspx?cid=&password=)

    /** The customer's codes, for the customer id with its password hash; a link back to the app's digital list. */
    private Reply vault(Map<String, String> p) {
        StringBuilder html = new StringBuilder("<html><body><h3>Vault</h3>");
        JsonObject customer = customers.get(String.valueOf(p.get("cid")));
        JsonObject account = customer != null && customer.get("password_hash").getAsString().equals(p.get("password"))
                ? customer.getAsJsonObject("wallet") : null;
        if (account == null) {
            html.append("<p>Please sign in again.</p>");
        } else {
            html.append("<ul>");
            for (JsonElement e : account.getAsJsonArray("vault")) {
                JsonObject c = e.getAsJsonObject();
                html.append("<li>").append(c.get("name").getAsString()).append(": ").append(c.get("code").getAsString()).append("</li>");
            }
            html.append("</ul><a href=\"javascript:PlayeNativeInterface.goToDigitalList()\">Buy more codes</a>");
        }
        return new Reply(200, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(UTF_8));
    }

    // --- digital portal (com.ralrevik.digital request/response classes): a stock of codes per product
    // code; Reserve holds codes for ReservedBy, PlaceOrder moves them into the order, CancelOrder,
    // ReleaseStock and the shop's cancelOrder give them back. Payment never passes, so ConfirmOrder
    // answers unpaid and cancels.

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
                if (!releaseDigitalOrder(String.valueOf(p.get("orderId")))) {
                    return controlled(1, "Failed", "No such order", null);
                }
                return path.endsWith("CancelOrder") ? controlled(0, "Success", "", null)
                        : controlled(1, "Unpaid", "Payment not received; the order is cancelled", null);
            }
            default:
                return new Reply(404, "text/plain", ("No stand-in answer for " + path).getBytes(UTF_8));
        }
    }

    /** Cancels a placed digital order (its ID is the shop order's increment id): its codes go back to the stock. */
    private synchronized boolean releaseDigitalOrder(String id) {
        JsonObject order = digitalOrders.remove(id);
        if (order == null) {
            return false;
        }
        for (Map.Entry<String, JsonElement> e : order.getAsJsonObject("codes").entrySet()) {
            e.getValue().getAsJsonArray().forEach(c -> codeStock.get(e.getKey()).add(c.getAsString()));
        }
        return true;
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
