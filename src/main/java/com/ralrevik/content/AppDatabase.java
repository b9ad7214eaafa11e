/*
 * Keeps the app's local state in one SQLite database file in the app's files directory: the
 * signed-in user profile, addresses, cart items, home sliders, currency lists and a default
 * currency, name/value config, cookies, the last update entry and a stored API username and
 * password pair. The constructor calls openDatabase, which reads the stored schema version, drops
 * tables whose layout is outdated, creates any missing table, adds late columns and restores
 * currency data carried across the rebuild. Every other method goes through the shared helper in
 * db, building SQL text and quoting string values through escapeSql. Readers map Cursor columns by
 * name into data objects, and most methods print and swallow exceptions instead of throwing.
 */
package com.ralrevik.content;

import android.content.Context;
import android.database.Cursor;

import com.ralrevik.activity.CurrencyActivity;
import com.ralrevik.data.ChallengeData;
import com.ralrevik.data.MapData;
import com.ralrevik.data.ProductData;
import com.ralrevik.data.ProductDetailData;
import com.ralrevik.data.SliderData;
import com.ralrevik.net.Cookie;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeManager;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.user.Address;
import com.ralrevik.user.UserProfile2;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.util.TextUtils;

/**
 * The single-row tables (version, Apk, challenge, playe_user) hold at most one row after their
 * save methods run, because each save first deletes every row. Instances share the static
 * dbVersion but each keeps its own helper in db.
 */
public class AppDatabase {
    /**
     * Holds the schema version found by the last instance that opened the database. On an existing
     * database this is the value read from the version table; when the version table had to be
     * created it is 1. openDatabase compares it with 4, 5, 6 and 7 to decide which tables to drop,
     * and the stored row is rewritten to 7 whenever it differs.
     */
    public static int dbVersion = 1;
    
    /**
     * Helper over the database file. Its database field is the lower-level wrapper used for raw
     * SQL, and openDatabase builds a new helper only when this one is null or closed.
     */
    private DatabaseHelper db;
    
    // apk info cache
    private final String keyVer = "ver";
    private final String keyUrl = "url";
    private final String keyForce = "force";
    private final String keyContent = "content";
    private final String keyTime = "time";
    
    /**
     * Column names of the cookie table. loadCookies reads the key column into each Cookie's name
     * field.
     */
    private final String keyKey = "key";
    private final String keyValue = "value";
    
    /**
     * Column names of the cart table, shared by its CREATE in openDatabase, saveCartItem and
     * loadCart, so renaming a constant renames the column for all three. An existing cart table
     * keeps its old names until it is dropped, which openDatabase does when the stored version is
     * below 7.
     */
    private final String keyStoreId = "store_id";
    private final String keyCurrencySymbol = "currency_symbol";
    private final String keyCurrencyCode = "currency_code";
    private final String keyNum = "num";
    private final String keyEntityTypeId = "entity_type_id";
    private final String keyAttributeSetId = "attribute_set_id";
    private final String keyEntityId = "entity_id";
    private final String keyTypeId = "type_id";
    private final String keyName = "name";
    private final String keyPrice = "price";
    private final String keyNewPrice = "new_price_3";
    /**
     * Despite its name, this column holds productDetail.final_price, both when saved and when
     * loaded.
     */
    private final String keySpecialPrice = "special_price";
    private final String keyImage = "image";
    private final String keyImagePath = "image_path";
    private final String keySmallImage = "small_image";
    private final String keySmallImagePath = "small_image_path";
    private final String keyThumbnail = "thumbnail";
    private final String keyThumbnailPath = "thumbnail_path";
    private final String keyPlatformName = "platform_name";
    private final String keyPlatformValue = "platform_value";
    private final String keyRegionName = "region_name";
    private final String keyRegionValue = "region_value";
    /**
     * A cart table that lacks this column gets it from the tableHasColumn check in openDatabase.
     */
    private final String keyPoints = "points";
    private final String keySku = "sku";
    
    /**
     * Column names of the challenge table, which saveChallenge keeps at one row.
     */
    private final String keyApiUsername = "api_username";
    private final String keyApiPassword = "api_password";
    
    /**
     * Because opening happens in the constructor, every instance runs the version check and table
     * creation before any other method can be used.
     */
    public AppDatabase(Context context) {
        openDatabase(context);
    }
    
    /**
     * Works in a fixed order: read or create the version row, drop outdated tables, create every
     * missing table, add late columns, then restore the saved currencies and the default currency.
     * The restore must come last, because the currency and default_currency tables have to exist
     * again before saveCurrencies and saveDefaultCurrency write to them. Nothing here catches
     * exceptions from createTable or addColumn, so those reach the constructor's caller.
     */
    private void openDatabase(Context context) {
        if(db == null || !db.isOpen()) {
            db = new DatabaseHelper(context.getFilesDir().toString(), "Playe.db", true);
            // These two are set only when the stored version is 6 or lower. They carry the old
            // currency rows and the currency_name config entry across the drop of the currency
            // table.
            String currencyName = null;
            ArrayList<CurrencyActivity.CurrencyInfo> currencies = null;
            // A missing version table means a fresh database. The table is created, resetVersion
            // writes 7 into it, and the static dbVersion is set to 1; none of the drop branches
            // run because they sit in the else branch.
            if (!db.tableExists("version")) {
                HashMap<Object, Object> map = new HashMap<Object, Object>();
                map.put("ID", "INTEGER");
                db.createTable("version", map, null, false);
                
                resetVersion();
                dbVersion = 1;
            } else {
                // For example, a stored version of 3 drops cart (below 7), playe_user and address
                // (below 4), slider (below 5) and currency (6 or lower). A stored 6 drops only
                // cart and currency. Each dropped table is recreated further down with the current
                // columns, so its rows are lost except for the currencies saved here.
                dbVersion = readVersion();
                if (dbVersion < 7) {
                    db.dropTable("cart");
                }
                if (dbVersion < 4) {
                    db.dropTable("playe_user");
                    db.dropTable("address");
                }
                if (dbVersion < 5) {
                    db.dropTable("slider");
                }
                if (dbVersion <= 6) {
                    // Index -1 loads every currency row regardless of ID. Each loaded row is then
                    // given index 1, so after the drop they are all written back under ID 1. A
                    // null result, from no rows or a read error, skips the restore.
                    currencies = loadCurrencies(-1);
                    if (currencies != null) {
                        for (CurrencyActivity.CurrencyInfo currency : currencies) {
                            currency.index = 1;
                        }
                    }
                    db.dropTable("currency");
                    // This is read before the tables are rebuilt. A non-empty value is later
                    // stored as the default currency for index 1. If the query fails, loadConfig
                    // catches the error and returns null.
                    currencyName = loadConfig("currency_name");
                }
                // Any stored value other than 7, including a higher one, is rewritten to 7, so the
                // upgrade branches above run once per database.
                if (dbVersion != 7) {
                    resetVersion();
                }
            }
            // This column list must match the keys used by saveUser and loadUser. A column added
            // here appears only in tables created fresh, which is why referral_code also has the
            // fallback in the else branch.
            if (!db.tableExists("playe_user")) {
                HashMap<Object, Object> map = new HashMap<Object, Object>();
                map.put("first_name", "CHAR");
                map.put("last_name", "CHAR");
                map.put("email", "CHAR");
                map.put("birth", "CHAR");
                map.put("number", "CHAR");
                map.put("password", "CHAR");
                map.put("state", "INTEGER");
                map.put("icon", "CHAR");
                map.put("code", "CHAR");
                map.put("sign", "CHAR");
                map.put("banner", "CHAR");
                map.put("update_time", "INTEGER");
                
                map.put("website_id", "CHAR");
                map.put("nickname", "CHAR");
                map.put("platform", "CHAR");
                map.put("gender", "CHAR");
                map.put("country", "CHAR");
                map.put("perfix", "CHAR");
                map.put("suffix", "CHAR");
                map.put("taxvat", "CHAR");
                map.put("create_at", "CHAR");
                map.put("update_at", "CHAR");
                map.put("is_sms_verified", "INTEGER");
                map.put("group_id", "CHAR");
                map.put("entity_type_id", "CHAR");
                map.put("parent_id", "INTEGER");
                map.put("create_in", "CHAR");
                map.put("dis_auto_group_change", "INTEGER");
                map.put("dob_is_formated", "INTEGER");
                map.put("password_hash", "CHAR");
                map.put("confimation", "CHAR");
                map.put("entity_id", "CHAR");
                map.put("customer_id", "CHAR");
                map.put("session_id", "CHAR");
                map.put("chosen_store_id", "CHAR");
                map.put("store_id", "CHAR");
                map.put("attribute_set_id", "CHAR");
                map.put("increment_id", "CHAR");
                map.put("achievement", "CHAR");
                map.put("default_billing", "CHAR");
                map.put("default_shipping", "CHAR");
                map.put("reward_points", "CHAR");
                map.put("country_name", "CHAR");
                map.put("referral_code", "CHAR");

                db.createTable("playe_user", map, null, false);
            } else {
                // Covers an existing playe_user table created without referral_code.
                // tableHasColumn searches the stored CREATE text, and ALTER TABLE adds the column
                // with null in every existing row.
                if (!tableHasColumn(db.database, "playe_user", "referral_code")) {
                    addColumn("referral_code", "CHAR", "playe_user", db.database);
                }
            }
            if (!db.tableExists("address")) {
                HashMap<Object, Object> map = new HashMap<Object, Object>();
                map.put("id", "INTEGER");
                map.put("first_name", "CHAR");
                map.put("last_name", "CHAR");
                map.put("mobile_no", "CHAR");
                map.put("addr1", "CHAR");
                map.put("country", "CHAR");
                map.put("city", "CHAR");
                map.put("postcode", "CHAR");
                map.put("is_default_bill", "INTEGER");
                map.put("is_default_shipping", "INTEGER");
                map.put("parent_id", "INTEGER");
                map.put("customer_id", "INTEGER");
                map.put("is_force", "INTEGER");
                map.put("entity_type_id", "INTEGER");
                map.put("create_date", "CHAR");
                map.put("update_date", "CHAR");
                map.put("user_email", "CHAR");

                db.createTable("address", map, "id", false);
            } else {
                // An address table without user_email gets the column filled with null.
                // deleteAddress filters on this column, so those older rows cannot be matched by
                // it.
                if (!tableHasColumn(db.database, "address", "user_email")) {
                    addColumn("user_email", "CHAR", "address", db.database);
                }
            }
            // slider gets no key-column argument. saveSliders only inserts, so a save without a
            // prior deleteSliders leaves the old rows next to the new ones.
            if (!db.tableExists("slider")) {
                HashMap<Object, Object> map = new HashMap<Object, Object>();
                map.put("slider_id", "INTEGER");
                map.put("type", "INTEGER");
                map.put("img_url", "CHAR");
                map.put("product_id", "INTEGER");
                map.put("category_id", "INTEGER");
                map.put("sort_order", "INTEGER");
                map.put("section", "INTEGER");
                map.put("group_id", "INTEGER");
                map.put("store_id", "INTEGER");
                map.put("img_path", "CHAR");
                map.put("img_name", "CHAR");
                db.createTable("slider", map, null, false);
            }
            // saveConfig deletes a name before inserting it, which keeps one row per name in this
            // two-column table.
            if (!db.tableExists("config")) {
                HashMap<Object, Object> map = new HashMap<Object, Object>();
                map.put("name", "CHAR");
                map.put("value", "CHAR");
                db.createTable("config", map, null, false);
            }
            // Apk holds the last stored update entry. force is kept as INTEGER 0 or 1, and the
            // time as INTEGER so that loadApkInfo can read it as a long.
            if (!db.tableExists("Apk")) {
                HashMap<Object, Object> map = new HashMap<Object, Object>();
                map.put(keyVer, "INTEGER");
                map.put(keyUrl, "CHAR");
                map.put(keyForce, "INTEGER");
                map.put(keyContent, "CHAR");
                map.put(keyTime, "INTEGER");
                db.createTable("Apk", map, null, false);
            }
            // cookie passes keyKey as the key-column argument; saveCookie writes to this table
            // through replace.
            if (!db.tableExists("cookie")) {
                HashMap<Object, Object> map = new HashMap<Object, Object>();
                map.put(keyKey, "CHAR");
                map.put(keyValue, "CHAR");
                db.createTable("cookie", map, keyKey, false);
            }
            
            if (!db.tableExists("challenge")) {
                HashMap<Object, Object> map = new HashMap<Object, Object>();
                map.put(keyApiUsername, "CHAR");
                map.put(keyApiPassword, "CHAR");
                db.createTable("challenge", map, null, false);
            }
            
            // Cart rows pass entity_id as the key-column argument, and deleteCartItem removes rows
            // by the same column.
            if (!db.tableExists("cart")) {
                HashMap<Object, Object> map = new HashMap<Object, Object>();
                map.put(keyStoreId, "INTEGER");
                map.put(keyCurrencySymbol, "CHAR");
                map.put(keyCurrencyCode, "CHAR");
                map.put(keyNum, "INTEGER");
                map.put(keyEntityTypeId, "INTEGER");
                map.put(keyAttributeSetId, "INTEGER");
                map.put(keyEntityId, "INTEGER");
                map.put(keyTypeId, "CHAR");
                map.put(keyName, "CHAR");
                map.put(keyPrice, "CHAR");
                map.put(keyNewPrice, "CHAR");
                map.put(keySpecialPrice, "CHAR");
                map.put(keyImage, "CHAR");
                map.put(keyImagePath, "CHAR");
                map.put(keySmallImage, "CHAR");
                map.put(keySmallImagePath, "CHAR");
                map.put(keyThumbnail, "CHAR");
                map.put(keyThumbnailPath, "CHAR");
                map.put(keyPlatformName, "CHAR");
                map.put(keyPlatformValue, "CHAR");
                map.put(keyRegionName, "CHAR");
                map.put(keyRegionValue, "CHAR");
                map.put(keyPoints, "CHAR");
                map.put(keySku, "CHAR");

                db.createTable("cart", map, keyEntityId, false);
            } else {
                // This adds points to a cart table that lacks it. It can only happen when the
                // table survived the version check, which means a stored version of 7 or more.
                if (!tableHasColumn(db.database, "cart", keyPoints)) {
                    addColumn(keyPoints, "CHAR", "cart", db.database);
                }
            }

            // ID groups currency rows into lists. saveCurrencies replaces the list for one ID, and
            // loadCurrencies can filter by it.
            if (!db.tableExists("currency")) {
                HashMap<Object, Object> map = new HashMap<Object, Object>();
                map.put("ID", "INTEGER");
                map.put("code", "CHAR");
                map.put("name", "CHAR");
                map.put("unit", "CHAR");
                map.put("rate", "CHAR");
                db.createTable("currency", map, null, false);
            }
            // Restores the rows read before the drop, all under ID 1. currencies is non-null only
            // on the upgrade path from version 6 or lower with at least one stored row.
            if (currencies != null) {
                saveCurrencies(currencies);
            }
            
            // The key column is declared as ID, while saveDefaultCurrency and loadDefaultCurrency
            // use id. SQLite matches column names without regard to case, so both name the same
            // column.
            if (!db.tableExists("default_currency")) {
                HashMap<Object, Object> map = new HashMap<Object, Object>();
                map.put("ID", "INTEGER");
                map.put("code", "CHAR");
                db.createTable("default_currency", map, "ID", false);
            }
            // TextUtils.isEmpty treats null and an empty string alike, so a missing or empty
            // currency_name config skips this write.
            if (!TextUtils.isEmpty(currencyName)) {
                saveDefaultCurrency(1, currencyName);
            }
        }
    }
    
// apk info start
    public void saveApkInfo(final PlayeManager.SettingsEntry entry) {
        // A null entry is ignored. Otherwise every Apk row is deleted before the single new row is
        // inserted, so loadApkInfo's first row is the latest save. No exception is caught in this
        // method, so a failure in the delete or the insert reaches the caller.
        if (entry != null) {
            StringBuilder builder = PlayeApp.instance.getStringBuilder();
            builder.append("delete from ").append("Apk");
            db.database.execSql(builder.toString());
            
            ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put(keyVer, entry.versionCode);
            map.put(keyUrl, entry.url);
            map.put(keyTime, entry.updateTime);
            // force becomes 1 or 0 because the column is INTEGER. loadApkInfo maps any non-zero
            // value back to true.
            if (entry.force) {
                map.put(keyForce, 1);
            } else {
                map.put(keyForce, 0);
            }
            map.put(keyContent, entry.content);
            data.add(map);
            db.insert("Apk", data);
        }
    }

    public PlayeManager.SettingsEntry loadApkInfo() {
        PlayeManager.SettingsEntry entry = null;
        Cursor cursor = null;
        try {
            StringBuilder builder = PlayeApp.instance.getStringBuilder();
            builder.append("select * From ").append("Apk");
            cursor = db.query(builder.toString(), null);
            // With no stored row this returns null rather than an empty entry, so callers must
            // check for null.
            if (cursor == null || cursor.getCount() < 1) {
                return null;
            }
            cursor.moveToFirst();
            int indexVer = cursor.getColumnIndex(keyVer);
            int indexUrl = cursor.getColumnIndex(keyUrl);
            int indexContent = cursor.getColumnIndex(keyContent);
            int indexForce = cursor.getColumnIndex(keyForce);
            int indexTime = cursor.getColumnIndex(keyTime);
            entry = new PlayeManager.SettingsEntry();
            entry.versionCode = cursor.getInt(indexVer);
            entry.url = cursor.getString(indexUrl);
            entry.content = cursor.getString(indexContent);
            if (cursor.getInt(indexForce) == 0) {
                entry.force = false;
            } else {
                entry.force = true;
            }
            // The update time is stored as INTEGER, which SQLite keeps as 64 bits, and is read
            // with getLong, so values beyond int range survive the round trip.
            entry.updateTime = cursor.getLong(indexTime);
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if (cursor != null) {
                cursor.close();
            }
        }
        return entry;
    }
// apk info end

// version start
    public void resetVersion() {
        // Clears the version table and writes a single row with ID 7. openDatabase compares the
        // stored version against this same value, so the two must change together. Exceptions are
        // printed and swallowed, which can leave the table with its previous row or with none.
        try {
            if (db.database != null) {
                db.database.execSql("delete from version");
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("ID", 7);
                ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String,Object>>();
                data.add(map);
                db.replace("version", data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns 1 when the table has no rows or the read fails. With 1, every upgrade branch in
     * openDatabase runs. Only the first row's ID is used.
     */
    private int readVersion() {
        Cursor cursor = null;
        int version = 1;
        try {
            cursor = db.query("select * from version", null);
            if (cursor == null || cursor.getCount() < 1) {
                return version;
            }
            cursor.moveToFirst();
            int indexId = cursor.getColumnIndex("ID");
            version = cursor.getInt(indexId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null){
                cursor.close();
            };
        }
        return version;
    }
// version end

// cookie start
    public void clearCookies() {
        // Removes every stored cookie. The check on db.database skips the call when the wrapper is
        // missing.
        try {
            if (db.database != null) {
                db.clearTable("cookie");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void deleteCookie(final String key) {
        try {
            if (db.database != null) {
                // The key is quote-doubled before it is placed in the literal. A null key comes
                // back from escapeSql as null, which string concatenation turns into the text
                // null.
                String where = " key='" + escapeSql(key) + "'";
                db.deleteWhere("cookie", where);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Stores one key/value pair through replace. On an exception the error is printed and the
     * cookie is not saved.
     */
    public void saveCookie(final String key, final String value) {
        try {
            if (db.database != null) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put(keyKey, key);
                map.put(keyValue, value);
                
                ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
                data.add(map);
                
                db.replace("cookie", data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns an empty list, never null, when there are no rows or the read fails. If a failure
     * happens midway, the cookies read so far are kept and returned.
     */
    public List<Cookie> loadCookies() {
        List<Cookie> ret = new ArrayList<Cookie>();
        Cursor cursor = null;
        try {
            cursor = db.query("select * from cookie", null);
            if (cursor == null || cursor.getCount() < 1) {
                return ret;
            }
            cursor.moveToFirst();
            int indexKey = cursor.getColumnIndex(keyKey);
            int indexValue = cursor.getColumnIndex(keyValue);
            do {
                Cookie cookie = new Cookie();
                cookie.name = cursor.getString(indexKey);
                cookie.value = cursor.getString(indexValue);
                ret.add(cookie);
            } while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(cursor != null){
                cursor.close();
            };
        }
        return ret;
    }
// cookie end

    
    public ChallengeData loadChallenge() {
        // Always returns an object. With no stored row or on a read error, api_username and
        // api_password keep the defaults ChallengeData gives them, so callers test those fields,
        // not the result, for absence.
        ChallengeData challenge = new ChallengeData();
        Cursor cursor = null;
        try {
            cursor = db.query("select * from challenge", null);
            if (cursor == null || cursor.getCount() < 1) {
                return challenge;
            }
            cursor.moveToFirst();
            int indexApiUsername = cursor.getColumnIndex(keyApiUsername);
            int indexApiPassword = cursor.getColumnIndex(keyApiPassword);
            challenge.api_username = cursor.getString(indexApiUsername);
            challenge.api_password = cursor.getString(indexApiPassword);
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(cursor != null){
                cursor.close();
            };
        }
        return challenge;
    }
    
    public void saveChallenge(final ChallengeData data) {
        // Only a pair with both values non-null is stored; otherwise the existing row is left in
        // place. The delete before the insert keeps the table at one row.
        if (data != null && data.api_username != null && data.api_password != null) {
            try {
                StringBuilder builder = PlayeApp.instance.getStringBuilder();
                builder.append("delete from ").append("challenge");
                db.database.execSql(builder.toString());
                
                ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put(keyApiUsername, data.api_username);
                map.put(keyApiPassword, data.api_password);
                arrayList.add(map);
                db.insert("challenge", arrayList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public void clearChallenge() {
        // Deletes the stored pair, after which loadChallenge returns an object with default
        // fields.
        try {
            StringBuilder builder = PlayeApp.instance.getStringBuilder();
            builder.append("delete from ").append("challenge");
            db.database.execSql(builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
// user start
    public void saveUser(final UserProfile2 profile) {
        try {
            // A profile whose email is null or empty leaves the stored user untouched.
            if (db.database != null && profile != null && profile.email != null 
                && profile.email.length() >= 1) {
                // The delete runs before the points check below. A profile whose points equal 0
                // therefore removes the stored user and writes nothing in its place.
                StringBuilder builder = PlayeApp.instance.getStringBuilder();
                builder.append("delete from ").append("playe_user");
                db.database.execSql(builder.toString());
                
                // Profile fields go into columns with other names, for example phoneNumber into
                // number and birthday into birth. loadUser reads back through the same pairing, so a
                // change to one mapping has to be made in both methods.
                HashMap<String, Object> map;
                // points is stored in the state column, and loadUser selects only rows with state
                // = 1. A profile saved with points 1 is returned by loadUser; one saved with
                // points 2 is stored, but loadUser returns null for it.
                if (profile.points != 0) {
                    map = new HashMap<String, Object>();

                    map.put("first_name", profile.firstName);
                    map.put("last_name", profile.lastName);

                    map.put("number", profile.phoneNumber);
                    map.put("password", profile.password);
                    map.put("icon", profile.avatarUrl);

                    map.put("code", profile.token);
                    // sessionId is written to both sign and session_id. loadUser reads sign first
                    // and then session_id into the same field, so the later column wins.
                    map.put("sign", profile.sessionId);
                    // createdAt goes into update_time, an INTEGER column that loadUser reads back
                    // with getLong.
                    map.put("update_time", profile.createdAt);
                    map.put("banner", profile.deviceId);
                    map.put("email", profile.email);

                    map.put("state", profile.points);
                    map.put("birth", profile.birthday);
                    map.put("nickname", profile.nickname);
                    map.put("website_id", profile.websiteId);
                    map.put("platform", profile.platform);

                    map.put("gender", profile.gender);
                    map.put("country", profile.country);
                    map.put("perfix", profile.prefix);
                    map.put("suffix", profile.suffix);
                    map.put("taxvat", profile.taxvat);

                    map.put("create_at", profile.created_at);
                    map.put("update_at", profile.updated_at);
                    map.put("is_sms_verified", profile.isSmsVerified);
                    map.put("group_id", profile.groupId);
                    map.put("entity_type_id", profile.entityTypeId);

                    map.put("parent_id", profile.parentId);
                    map.put("create_in", profile.created_in);
                    map.put("dis_auto_group_change", profile.disable_auto_group_change);
                    map.put("dob_is_formated", profile.dobIsFormatted);
                    map.put("password_hash", profile.password_hash);

                    map.put("confimation", profile.confirmation);
                    map.put("entity_id", profile.entity_id);
                    map.put("customer_id", profile.customerId);
                    map.put("session_id", profile.sessionId);
                    map.put("store_id", profile.storeId);

                    map.put("chosen_store_id", profile.chosenStoreId);
                    map.put("increment_id", profile.increment);
                    map.put("achievement", profile.achievements);
                    map.put("attribute_set_id", profile.attributeSetId);
                    map.put("default_billing", profile.defaultBilling);

                    map.put("default_shipping", profile.defaultShipping);
                    map.put("reward_points", profile.rewardPoints);
                    map.put("country_name", profile.countyName);
                    map.put("referral_code", profile.referralCode);

                    // These lines run after the block above and overwrite the same keys. They also
                    // change the caller's profile: password and avatarUrl become empty strings when
                    // null, and token gets a fixed value when null.
                    if (profile.password == null) {
                        profile.password = "";
                    }
                    map.put("password", profile.password);
                    map.put("state", profile.points);
                    if (profile.avatarUrl == null) {
                        profile.avatarUrl = "";
                    }
                    map.put("icon", profile.avatarUrl);
                    if(profile.token == null){
                        profile.token = "65";
                    }
                    map.put("code", profile.token);
                    map.put("sign", profile.sessionId);
                    map.put("update_time", profile.createdAt);
                    map.put("banner", profile.deviceId);
                    
                    ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String,Object>>();
                    data.add(map);
                    // Because the delete above already ran, this leaves a single row in
                    // playe_user.
                    db.replace("playe_user", data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads the first row whose state is 1 and returns null when there is none. If a read fails
     * after the profile object is created, the profile is returned with only the fields set up to
     * that point.
     */
    public UserProfile2 loadUser() {
        UserProfile2 profile = null;
        Cursor cursor = null;
        try {
            StringBuilder builder = PlayeApp.instance.getStringBuilder();
            builder.append("select * From ").append("playe_user");
            // The 1 is appended as a bare number, so it compares against the INTEGER values that
            // saveUser writes from profile.points.
            builder.append(" where ").append("state").append("=").append(1);
            
            cursor = db.query(builder.toString(), null);
            if (cursor == null || cursor.getCount() < 1) {
                return null;
            }
            cursor.moveToFirst();
            
            int indexFN = cursor.getColumnIndex("first_name");
            int indexLN = cursor.getColumnIndex("last_name");
            int indexMN = cursor.getColumnIndex("number");
            int indexPF = cursor.getColumnIndex("password");
            int indexState = cursor.getColumnIndex("state");
            int indexAvatarUrl = cursor.getColumnIndex("icon");
            int indexToken = cursor.getColumnIndex("code");
            int indexSessionId = cursor.getColumnIndex("sign");
            int indexCreateAt = cursor.getColumnIndex("update_time");
            int indexDeviceId = cursor.getColumnIndex("banner");
            int indexEmail = cursor.getColumnIndex("email");
            int indexPhoneNo = cursor.getColumnIndex("birth");

            int indexWebId = cursor.getColumnIndex("website_id");
            int indexNickname = cursor.getColumnIndex("nickname");
            int indexPlatform = cursor.getColumnIndex("platform");
            int indexGender = cursor.getColumnIndex("gender");
            int indexCountry = cursor.getColumnIndex("country");
            int indexPerfix = cursor.getColumnIndex("perfix");
            int indexSuffix = cursor.getColumnIndex("suffix");
            int indexTaxvat = cursor.getColumnIndex("taxvat");
            int indexCreate_at = cursor.getColumnIndex("create_at");
            int indexUpdate_at = cursor.getColumnIndex("update_at");
            int indexIs_sms_verified = cursor.getColumnIndex("is_sms_verified");
            int indexGroup_id = cursor.getColumnIndex("group_id");
            int indexEntity_type_id = cursor.getColumnIndex("entity_type_id");
            int indexParent_id = cursor.getColumnIndex("parent_id");
            int indexCreate_in = cursor.getColumnIndex("create_in");
            int indexDis_auto_group_change = cursor.getColumnIndex("dis_auto_group_change");
            int indexDob_is_formated = cursor.getColumnIndex("dob_is_formated");
            int indexPassword_hash = cursor.getColumnIndex("password_hash");
            int indexConfimation = cursor.getColumnIndex("confimation");
            int indexEntity_id = cursor.getColumnIndex("entity_id");
            int indexCustomer_id = cursor.getColumnIndex("customer_id");
            int indexSession_id = cursor.getColumnIndex("session_id");
            int indexStore_id = cursor.getColumnIndex("store_id");
            int indexChosen_store_id = cursor.getColumnIndex("chosen_store_id");
            int indexAttribute_set_id = cursor.getColumnIndex("attribute_set_id");
            int indexIncrement_id = cursor.getColumnIndex("increment_id");
            int indexAchievement = cursor.getColumnIndex("achievement");
            int indexDefault_billing = cursor.getColumnIndex("default_billing");
            int indexDefault_shipping = cursor.getColumnIndex("default_shipping");
            int indexReward_points = cursor.getColumnIndex("reward_points");
            int indexCountryName = cursor.getColumnIndex("country_name");
            int indexReferralCode = cursor.getColumnIndex("referral_code");

            profile = new UserProfile2();
            // loggedIn has no column; it is set to true because a stored row exists.
            profile.loggedIn = true;
            profile.firstName = cursor.getString(indexFN);
            profile.lastName = cursor.getString(indexLN);
            profile.phoneNumber = cursor.getString(indexMN);

            profile.password = cursor.getString(indexPF);
            profile.avatarUrl = cursor.getString(indexAvatarUrl);
            profile.points = cursor.getInt(indexState);
            profile.token = cursor.getString(indexToken);
            profile.sessionId = cursor.getString(indexSessionId);
            profile.createdAt = cursor.getLong(indexCreateAt);
            profile.deviceId = cursor.getString(indexDeviceId);
            profile.email = cursor.getString(indexEmail);
            profile.birthday = cursor.getString(indexPhoneNo);
            profile.websiteId = cursor.getString(indexWebId);
            profile.nickname = cursor.getString(indexNickname);
            profile.platform = cursor.getString(indexPlatform);
            profile.gender = cursor.getString(indexGender);
            profile.country = cursor.getString(indexCountry);
            profile.prefix = cursor.getString(indexPerfix);
            profile.suffix = cursor.getString(indexSuffix);
            profile.taxvat = cursor.getString(indexTaxvat);
            profile.created_at = cursor.getString(indexCreate_at);
            profile.updated_at = cursor.getString(indexUpdate_at);
            // Stored booleans come back as true for any non-zero integer, and as false for 0 or
            // null.
            profile.isSmsVerified = cursor.getInt(indexIs_sms_verified) != 0;
            profile.groupId = cursor.getString(indexGroup_id);
            profile.entityTypeId = cursor.getString(indexEntity_type_id);
            profile.parentId = cursor.getInt(indexParent_id);
            profile.created_in = cursor.getString(indexCreate_in);
            profile.disable_auto_group_change = cursor.getString(indexDis_auto_group_change);
            profile.dobIsFormatted = cursor.getInt(indexDob_is_formated) != 0;
            profile.password_hash = cursor.getString(indexPassword_hash);
            profile.confirmation = cursor.getString(indexConfimation);

            profile.entity_id = cursor.getString(indexEntity_id);
            profile.customerId = cursor.getString(indexCustomer_id);
            // This overwrites the sessionId just read from sign. saveUser writes the same value to
            // both columns, so for rows it wrote the two agree.
            profile.sessionId = cursor.getString(indexSession_id);
            profile.storeId = cursor.getString(indexStore_id);
            profile.chosenStoreId = cursor.getString(indexChosen_store_id);

            profile.attributeSetId = cursor.getString(indexAttribute_set_id);
            profile.achievements = cursor.getString(indexAchievement);
            profile.defaultBilling = cursor.getString(indexDefault_billing);
            profile.defaultShipping = cursor.getString(indexDefault_shipping);
            profile.rewardPoints = cursor.getString(indexReward_points);

            profile.countyName = cursor.getString(indexCountryName);
            profile.increment = cursor.getString(indexIncrement_id);
            profile.referralCode = cursor.getString(indexReferralCode);
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(cursor != null){
                cursor.close();
            };
        }
        return profile;
    }

    /**
     * Static, so openDatabase can call it with the raw wrapper. For example, table cart and column
     * points run the query with sql like '%points%', which matches when the table's CREATE text
     * contains points anywhere; SQLite's LIKE ignores ASCII case by default. Any exception yields
     * false.
     */
    public static boolean tableHasColumn(SqliteWrapper db,String table,String column) {
        boolean result = false;
        Cursor cursor = null;

        try {
            // looks for the column name in the table's CREATE statement
            cursor = db.runQuery("select * from sqlite_master where name = ? and sql like ?", new String[]{table, "%" + column + "%"});
            // moveToFirst succeeds only when sqlite_master returned a row, meaning the table
            // exists and its text contains the column name.
            if (cursor != null && cursor.moveToFirst()) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }
    /**
     * Builds ALTER TABLE table ADD COLUMN name type with no quoting, so names must be plain
     * identifiers. SQLite fills existing rows with null and also appends the column to the CREATE
     * text in sqlite_master, which is what tableHasColumn finds on the next open. A null wrapper
     * does nothing, and SQL errors are not caught here.
     */
    public static void addColumn(String colName, String colLabel,String table,SqliteWrapper db) {
        if(db != null) {
            StringBuilder builder = PlayeApp.instance.getStringBuilder();
            builder.append("ALTER TABLE ").append(table).append(" ADD COLUMN ")
                    .append(colName).append(" ").append(colLabel);
            db.execSql(builder.toString());
        }
    }
// user end

// config start
    public void deleteConfig(String name) {
        // Removes every row with this name. The name is escaped before it goes into the quoted
        // literal.
        try {
            String where = "name='" + escapeSql(name) + "'";
            db.deleteWhere("config", where);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Deleting the name before inserting it keeps one row per name, so loadConfig and
     * loadAllConfig see only the latest value.
     */
    public void saveConfig(String name, String value) {
        try {
            String where = "name='" + escapeSql(name) + "'";
            db.deleteWhere("config", where);
            
            ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String,Object>>();
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("name", name);
            map.put("value", value);
            data.add(map);
            db.insert("config", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the value of the first row with this name, or null when the name is absent or the
     * query fails. A null stored in the value column looks the same as absence. openDatabase calls
     * this during an upgrade, before it checks that the config table exists.
     */
    public String loadConfig(String name) {
        String value = null;
        Cursor cursor = null;
        try {
            StringBuilder builder = PlayeApp.instance.getStringBuilder();
            builder.append("select * From ").append("config");
            builder.append(" where name='").append(escapeSql(name)).append("'");
            
            cursor = db.database.rawQuery(builder.toString());
            if (cursor == null || cursor.getCount() < 1) {
                return value;
            }
            cursor.moveToFirst();
            
            int indexName = cursor.getColumnIndex("name");
            int indexValue = cursor.getColumnIndex("value");
            
            value = cursor.getString(indexValue);
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(cursor != null){
                cursor.close();
            };
        }
        return value;
    }
    /**
     * Copies every name/value row into the caller's map, overwriting keys that share a name and
     * leaving other entries untouched. If a failure happens midway, the rows read so far stay in
     * the map. With no rows the map is not changed.
     */
    public void loadAllConfig(HashMap<String, String> configurations) {
        Cursor cursor = null;
        try {
            cursor = db.database.rawQuery("Select * From config");
            if (cursor == null || cursor.getCount() < 1) {
                return;
            }
            cursor.moveToFirst();
            int indexName = cursor.getColumnIndex("name");
            int indexValue = cursor.getColumnIndex("value");

            do {
                String name = cursor.getString(indexName);
                String value = cursor.getString(indexValue);
                configurations.put(name, value);
            } while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(cursor != null){
                cursor.close();
            };
        }
    }
// config end

// address start
    public ArrayList<Address> loadAddresses(String userEmail) {
        // Returns every row in the address table as Address objects. The list is empty, never
        // null, when there are no rows or the read fails.
        ArrayList<Address> data = new ArrayList<Address>();
        Cursor cursor = null;
        try {
            StringBuilder builder = PlayeApp.instance.getStringBuilder();
            builder.append("select * From ").append("address");
            
            cursor = db.query(builder.toString(), null);
            if (cursor == null || cursor.getCount() < 1) {
                return data;
            }
            cursor.moveToFirst();
            do {
                int indexFN = cursor.getColumnIndex("first_name");
                int indexLN = cursor.getColumnIndex("last_name");
                int indexMN = cursor.getColumnIndex("mobile_no");
                int indexPF = cursor.getColumnIndex("addr1");
                int indexCountry = cursor.getColumnIndex("country");
                int indexCity = cursor.getColumnIndex("city");
                int indexPostCode = cursor.getColumnIndex("postcode");
                int indexId = cursor.getColumnIndex("id");
                int indexIsDefaultBill = cursor.getColumnIndex("is_default_bill");
                int indexIsDefaultship = cursor.getColumnIndex("is_default_shipping");
                int indexParentId = cursor.getColumnIndex("parent_id");
                int indexCustomerId = cursor.getColumnIndex("customer_id");
                int indexIsForce = cursor.getColumnIndex("is_force");
                int indexEntityTypeId = cursor.getColumnIndex("entity_type_id");
                int indexCreateDate = cursor.getColumnIndex("create_date");
                int indexUpdateDate = cursor.getColumnIndex("update_date");

                Address address = new Address();
                address.firstName = cursor.getString(indexFN);
                address.lastName = cursor.getString(indexLN);
                // Column names differ from the Address fields: mobile_no holds telephone, addr1
                // holds street and country holds countryId. saveAddress uses the same pairing.
                address.telephone = cursor.getString(indexMN);
                address.street = cursor.getString(indexPF);
                address.countryId = cursor.getString(indexCountry);
                address.city = cursor.getString(indexCity);
                address.postcode = cursor.getString(indexPostCode);

                address.addressId = cursor.getInt(indexId);
                address.isDefaultBill = cursor.getInt(indexIsDefaultBill);
                address.isDefaultShipping = cursor.getInt(indexIsDefaultship);
                address.parentId = cursor.getInt(indexParentId);
                address.customerId = cursor.getInt(indexCustomerId);

                // is_force counts as true only when it is exactly 1, matching the 1 or 0 that
                // saveAddress writes.
                address.isForce = cursor.getInt(indexIsForce) == 1;
                address.entityTypeId = cursor.getInt(indexEntityTypeId);
                address.createDate = cursor.getString(indexCreateDate);
                address.updateDate = cursor.getString(indexUpdateDate);
                data.add(address);
            } while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(cursor != null){
                cursor.close();
            };
        }
        return data;
    }

    /**
     * Removes a row only when both the numeric id and the escaped email match; for id 12 the
     * filter reads id=12 AND user_email='...'. A row whose user_email is null never matches, since
     * comparing null with a string is not true in SQL.
     */
    public void deleteAddress(int id, String userEmail) {
        try {
            StringBuilder builder = PlayeApp.instance.getStringBuilder();
            builder.append("id").append("=").append(id);
            builder.append(" AND ").append("user_email");
            builder.append("='").append(escapeSql(userEmail)).append("'");
            db.deleteWhere("address", builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Deletes every address row, whatever user_email it holds.
     */
    public void clearAddresses() {
        try {
            StringBuilder builder = PlayeApp.instance.getStringBuilder();
            builder.append("delete from ").append("address");
            db.database.execSql(builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Writes through replace, with id taken from address.addressId. userEmail is stored beside the
     * fields so that deleteAddress can match on it, and isForce becomes 1 or 0. A null address
     * throws on the first field, and the exception is caught, so nothing is stored.
     */
    public void saveAddress(Address address, String userEmail) {
        Cursor cursor = null;
        try {
            HashMap<String, Object> map = new HashMap<String, Object>();
            ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String,Object>>();
            
            map.put("id", address.addressId);
            map.put("first_name", address.firstName);
            map.put("last_name", address.lastName);
            map.put("mobile_no", address.telephone);
            map.put("addr1", address.street);
            map.put("country", address.countryId);
            map.put("city", address.city);
            map.put("postcode", address.postcode);
            map.put("is_default_bill", address.isDefaultBill);
            map.put("is_default_shipping", address.isDefaultShipping);
            map.put("parent_id", address.parentId);
            map.put("customer_id", address.customerId);
            map.put("is_force", address.isForce ? 1 : 0);
            map.put("entity_type_id", address.entityTypeId);
            map.put("create_date", address.createDate);
            map.put("update_date", address.updateDate);
            map.put("user_email", userEmail);

            data.add(map);
            db.replace("address", data);
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(cursor != null){
                cursor.close();
            };
        }
    }
// address end

// slider start
    public ArrayList<SliderData> loadSliders() {
        // Returns all slider rows, mapped field for field. The list is empty, never null, when
        // there are no rows or the read fails.
        ArrayList<SliderData> data = new ArrayList<SliderData>();
        Cursor cursor = null;
        try {
            StringBuilder builder = PlayeApp.instance.getStringBuilder();
            builder.append("select * From ").append("slider");
            
            cursor = db.query(builder.toString(), null);
            if (cursor == null || cursor.getCount() < 1) {
                return data;
            }
            cursor.moveToFirst();
            do {
                int indexSliderId = cursor.getColumnIndex("slider_id");
                int indexType = cursor.getColumnIndex("type");
                int indexImgUrl = cursor.getColumnIndex("img_url");
                int indexProductId = cursor.getColumnIndex("product_id");
                int indexCategoryId = cursor.getColumnIndex("category_id");
                int indexSortOrder = cursor.getColumnIndex("sort_order");
                int indexSection = cursor.getColumnIndex("section");
                int indexGroupId = cursor.getColumnIndex("group_id");
                int indexStoreId = cursor.getColumnIndex("store_id");
                int indexImgPath = cursor.getColumnIndex("img_path");
                int indexImgName = cursor.getColumnIndex("img_name");

                SliderData slider = new SliderData();
                slider.slider_id = cursor.getInt(indexSliderId);
                slider.type = cursor.getInt(indexType);
                slider.img_url = cursor.getString(indexImgUrl);
                slider.product_id = cursor.getInt(indexProductId);
                slider.category_id = cursor.getInt(indexCategoryId);
                slider.sort_order = cursor.getInt(indexSortOrder);

                slider.section = cursor.getInt(indexSection);
                slider.group_id = cursor.getInt(indexGroupId);
                slider.store_id = cursor.getInt(indexStoreId);
                slider.img_path = cursor.getString(indexImgPath);
                slider.img_name = cursor.getString(indexImgName);

                data.add(slider);
            } while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(cursor != null){
                cursor.close();
            };
        }
        return data;
    }
    
    /**
     * Deletes only rows whose section is 0 or more. Rows with a negative or null section stay in
     * the table, because the comparison is not true for them.
     */
    public void deleteSliders() {
        try {
            StringBuilder builder = PlayeApp.instance.getStringBuilder();
            builder.append("section").append(">=0");
            db.deleteWhere("slider", builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds one map per slider and inserts them all in one call, without deleting anything first.
     * A null list throws inside the try and is caught, so nothing is stored.
     */
    public void saveSliders(ArrayList<SliderData> data) {
        try {
            ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
            for (int i = 0; i < data.size(); i++) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                SliderData slider = data.get(i);
                map.put("slider_id", slider.slider_id);
                map.put("type", slider.type);
                map.put("img_url", slider.img_url);
                map.put("product_id", slider.product_id);
                map.put("category_id", slider.category_id);
                map.put("sort_order", slider.sort_order);

                map.put("section", slider.section);
                map.put("group_id", slider.group_id);
                map.put("store_id", slider.store_id);
                map.put("img_path", slider.img_path);
                map.put("img_name", slider.img_name);

                list.add(map);
            }
            db.insert("slider", list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
// slider end

// cart start
    public void saveCartItem(final ProductDetailData dataItem) {
        // Items without productDetail are ignored. Platform and region come from productDetail's
        // getters. Unlike most methods here, this one does not catch an exception from replace.
        if (dataItem != null && dataItem.productDetail != null) {
            ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
            HashMap<String, Object> map = new HashMap<String, Object>();
            // Store and currency fields come from the outer item and the rest from productDetail.
            // loadCart rebuilds the same two-level structure.
            map.put(keyStoreId, dataItem.store_id);
            map.put(keyCurrencySymbol, dataItem.currency_symbol);
            map.put(keyCurrencyCode, dataItem.currency_code);
            
            map.put(keyNum, dataItem.iNum);
            map.put(keyEntityTypeId, dataItem.productDetail.entity_type_id);
            map.put(keyAttributeSetId, dataItem.productDetail.attribute_set_id);
            map.put(keyEntityId, dataItem.productDetail.entity_id);
            map.put(keyTypeId, dataItem.productDetail.type_id);
            
            map.put(keyName, dataItem.productDetail.name);
            map.put(keyPrice, dataItem.productDetail.price);
            map.put(keyNewPrice, dataItem.productDetail.new_price_3);
            map.put(keySpecialPrice, dataItem.productDetail.final_price);
            
            map.put(keyImage, dataItem.productDetail.image);
            map.put(keyImagePath, dataItem.productDetail.image_path);
            map.put(keySmallImage, dataItem.productDetail.small_image);
            map.put(keySmallImagePath, dataItem.productDetail.small_image_path);
            map.put(keyThumbnail, dataItem.productDetail.thumbnail);
            map.put(keyThumbnailPath, dataItem.productDetail.thumbnail_path);
            
            map.put(keyPlatformName, dataItem.productDetail.getPlatform());
            map.put(keyPlatformValue, dataItem.productDetail.getPlatformValue());
            map.put(keyPoints, dataItem.productDetail.points);
            map.put(keySku, dataItem.productDetail.sku);
            MapData region = dataItem.productDetail.getRegion();
            if (region != null) {
                map.put(keyRegionName, region.name);
                map.put(keyRegionValue, region.value);
            } else {
                // A missing region is stored as two empty strings, so loadCart rebuilds it as a
                // MapData with empty name and value rather than null text.
                map.put(keyRegionName, "");
                map.put(keyRegionValue, "");
            }
            
            dataList.add(map);
            db.replace("cart", dataList);
        }
    }
    /**
     * Removes the rows with this product's entity_id, which is appended as a bare number.
     */
    public void deleteCartItem(final ProductDetailData dataItem, String userEmail) {
        if (dataItem != null && dataItem.productDetail != null) {
            try {
                StringBuilder builder = PlayeApp.instance.getStringBuilder();
                builder.append("delete from ").append("cart");
                builder.append(" where ").append(keyEntityId);
                builder.append("=");
                builder.append(dataItem.productDetail.entity_id);
                db.database.execSql(builder.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Deletes every cart row.
     */
    public void clearCart(String userEmail) {
        try {
            StringBuilder builder = PlayeApp.instance.getStringBuilder();
            builder.append("delete from ").append("cart");
            
            db.database.execSql(builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public ArrayList<ProductDetailData> loadCart(String userEmail) {
        // A DecimalFormat with pattern 0.00 prints exactly two decimals and at least one integer
        // digit, rounding half-even: a stored 12.5 becomes 12.50, and 3 becomes 3.00. Its symbols
        // follow the device's default locale, so the separator can be a comma.
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        ArrayList<ProductDetailData> dataList = new ArrayList<ProductDetailData>();
        Cursor cursor = null;
        try {
            cursor = db.database.rawQuery("select * from cart");
            if (cursor == null || cursor.getCount() < 1) {
                return dataList;
            }
            cursor.moveToFirst();
            
            // The column indexes are looked up once before the loop, since every row has the same
            // columns.
            int indexStoreId = cursor.getColumnIndex(keyStoreId);
            int indexCurrencySymbol = cursor.getColumnIndex(keyCurrencySymbol);
            int indexCurrencyCode = cursor.getColumnIndex(keyCurrencyCode);
            int indexNum = cursor.getColumnIndex(keyNum);
            int indexEntityTypeId = cursor.getColumnIndex(keyEntityTypeId);
            int indexAttributeSetId = cursor.getColumnIndex(keyAttributeSetId);
            int indexEntityId = cursor.getColumnIndex(keyEntityId);
            int indexEtypeId = cursor.getColumnIndex(keyTypeId);
            int indexName = cursor.getColumnIndex(keyName);
            int indexPrice = cursor.getColumnIndex(keyPrice);
            int indexNewPrice = cursor.getColumnIndex(keyNewPrice);
            int indexSpecialPrice = cursor.getColumnIndex(keySpecialPrice);
            int indexImage = cursor.getColumnIndex(keyImage);
            int indexImagePath = cursor.getColumnIndex(keyImagePath);
            int indexSmallImage = cursor.getColumnIndex(keySmallImage);
            int indexSmallImagePath = cursor.getColumnIndex(keySmallImagePath);
            int indexThumbnail = cursor.getColumnIndex(keyThumbnail);
            int indexThumbnailPath = cursor.getColumnIndex(keyThumbnailPath);
            int indexPlatformName = cursor.getColumnIndex(keyPlatformName);
            int indexPlatformValue = cursor.getColumnIndex(keyPlatformValue);
            int indexRegionName = cursor.getColumnIndex(keyRegionName);
            int indexRegionValue = cursor.getColumnIndex(keyRegionValue);
            int indexPoints = cursor.getColumnIndex(keyPoints);
            int indexSku = cursor.getColumnIndex(keySku);
            
            do {
                ProductDetailData dataItem = new ProductDetailData();
                dataItem.store_id = cursor.getInt(indexStoreId);
                dataItem.currency_code = cursor.getString(indexCurrencyCode);
                dataItem.currency_symbol = cursor.getString(indexCurrencySymbol);
                dataItem.iNum = cursor.getInt(indexNum);

                dataItem.productDetail = new ProductData();
                dataItem.productDetail.entity_id = cursor.getInt(indexEntityId);
                dataItem.productDetail.attribute_set_id = cursor.getInt(indexAttributeSetId);
                dataItem.productDetail.entity_type_id = cursor.getInt(indexEntityTypeId);
                dataItem.productDetail.type_id = cursor.getString(indexEtypeId);
                
                dataItem.productDetail.image = cursor.getString(indexImage);
                dataItem.productDetail.image_path = cursor.getString(indexImagePath);
                dataItem.productDetail.thumbnail = cursor.getString(indexThumbnail);
                dataItem.productDetail.thumbnail_path = cursor.getString(indexThumbnailPath);
                dataItem.productDetail.small_image = cursor.getString(indexSmallImage);
                dataItem.productDetail.small_image_path = cursor.getString(indexSmallImagePath);
                dataItem.productDetail.sku = cursor.getString(indexSku);
                
                dataItem.productDetail.name = cursor.getString(indexName);
                dataItem.productDetail.price = cursor.getString(indexPrice);
                // The raw string is replaced by its reformatted value, so callers receive the
                // two-decimal form rather than the stored text.
                dataItem.productDetail.price = decimalFormat.format(PlayeUtils.parseFloatSafe(dataItem.productDetail.price));
                
                dataItem.productDetail.new_price_3 = cursor.getString(indexNewPrice);
                // new_price_3 is formatted only when it has non-blank text. A null or blank value
                // is returned unchanged instead of becoming a formatted number.
                if (dataItem.productDetail.new_price_3 != null 
                        && !TextUtils.isEmpty(dataItem.productDetail.new_price_3.trim())) {
                    dataItem.productDetail.new_price_3 = decimalFormat.format(PlayeUtils.parseFloatSafe(dataItem.productDetail.new_price_3));
                }
                dataItem.productDetail.final_price = cursor.getString(indexSpecialPrice);
                // final_price is always reformatted, even when stored as null. In that case, what
                // parseFloatSafe returns decides the printed value.
                dataItem.productDetail.final_price = decimalFormat.format(PlayeUtils.parseFloatSafe(dataItem.productDetail.final_price));
                dataItem.productDetail.points = cursor.getString(indexPoints);
                
                // Platform and region are rebuilt as fresh MapData objects from their name and
                // value columns.
                MapData platform = new MapData();
                platform.name = cursor.getString(indexPlatformName);
                platform.value = cursor.getString(indexPlatformValue);
                dataItem.productDetail.setPlatform(platform);
                
                MapData region = new MapData();
                region.name = cursor.getString(indexRegionName);
                region.value = cursor.getString(indexRegionValue);
                dataItem.productDetail.setRegion(region);
                
                dataList.add(dataItem);
                
            } while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(cursor != null){
                cursor.close();
            };
        }
        return dataList;
    }
    
// cart end

// currency start
    public void saveCurrencies(ArrayList<CurrencyActivity.CurrencyInfo> currencies) {
        // Treats the list as one group. It deletes the rows whose ID equals the first element's
        // index, then inserts every element under its own index. For example, three currencies
        // with index 2 replace whatever was stored under ID 2 with those three rows. A null or
        // empty list changes nothing.
        if (currencies != null && currencies.size() >= 1) {
            try {
                StringBuilder builder = PlayeApp.instance.getStringBuilder();
                builder.append("delete from ").append("currency");
                builder.append(" where ").append("ID").append("=").append(currencies.get(0).index);
                db.database.execSql(builder.toString());
                
                ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
                for (int i = 0; i < currencies.size(); i++) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    CurrencyActivity.CurrencyInfo currency = currencies.get(i);
                    map.put("ID", currency.index);
                    map.put("code", currency.code);
                    map.put("name", currency.name);
                    // symbol is stored in the unit column, and loadCurrencies and loadCurrency
                    // read it back from there.
                    map.put("unit", currency.symbol);
                    map.put("rate", currency.rate);
                    arrayList.add(map);
                }
                
                db.insert("currency", arrayList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public ArrayList<CurrencyActivity.CurrencyInfo> loadCurrencies(int index) {
        // An index of -1 means every row; any other value filters by ID. The result is null, not
        // an empty list, when nothing matches or the read fails, so callers must check for null,
        // as openDatabase does.
        ArrayList<CurrencyActivity.CurrencyInfo> currencies = null;
        Cursor cursor = null;
        try {
            StringBuilder builder = PlayeApp.instance.getStringBuilder();
            builder.append("select * From ").append("currency");
            if (index != -1) {
                builder.append(" where ").append("ID").append("=").append(index);
            }
            
            cursor = db.query(builder.toString(), null);
            if (cursor == null || cursor.getCount() < 1) {
                return currencies;
            }
            currencies = new ArrayList<CurrencyActivity.CurrencyInfo>();
            cursor.moveToFirst();
            
            int indexCode = cursor.getColumnIndex("code");
            int indexId = cursor.getColumnIndex("ID");
            int indexName = cursor.getColumnIndex("name");
            int indexUnit = cursor.getColumnIndex("unit");
            int indexRate = cursor.getColumnIndex("rate");
            
            do {
                CurrencyActivity.CurrencyInfo currency = new CurrencyActivity.CurrencyInfo();
                currency.index = cursor.getInt(indexId);
                currency.code = cursor.getString(indexCode);
                currency.name = cursor.getString(indexName);
                currency.symbol = cursor.getString(indexUnit);
                currency.rate = cursor.getString(indexRate);
                currencies.add(currency);
            } while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
            currencies = null;
        }finally{
            if(cursor != null){
                cursor.close();
            };
        }
        return currencies;
    }
    public CurrencyActivity.CurrencyInfo loadCurrency(String code, int index) {
        // Returns the first row matching both the escaped code and the ID. The result is null for
        // a null or empty code, when no row matches, or when the read fails.
        if (code == null || code.length() < 1) {
            return null;
        }
        CurrencyActivity.CurrencyInfo currency = null;
        Cursor cursor = null;
        try {
            StringBuilder builder = PlayeApp.instance.getStringBuilder();
            builder.append("select * From ").append("currency");
            builder.append(" where ").append("code").append("='").append(escapeSql(code)).append("'");
            builder.append(" and ").append("ID").append("=").append(index);
            
            cursor = db.query(builder.toString(), null);
            if (cursor == null || cursor.getCount() < 1) {
                return null;
            }
            cursor.moveToFirst();
            
            int indexId = cursor.getColumnIndex("ID");
            int indexCode = cursor.getColumnIndex("code");
            int indexName = cursor.getColumnIndex("name");
            int indexUnit = cursor.getColumnIndex("unit");
            int indexRate = cursor.getColumnIndex("rate");
            
            currency = new CurrencyActivity.CurrencyInfo();
            currency.index = cursor.getInt(indexId);
            currency.code = cursor.getString(indexCode);
            currency.name = cursor.getString(indexName);
            currency.symbol = cursor.getString(indexUnit);
            currency.rate = cursor.getString(indexRate);
        } catch (Exception e) {
            e.printStackTrace();
            currency = null;
        }finally{
            if(cursor != null){
                cursor.close();
            };
        }
        return currency;
    }
    
    /**
     * Writes through replace, so a code already stored for the index is overwritten. An empty or
     * null code is ignored.
     */
    public void saveDefaultCurrency(int index, String code) {
        if (!TextUtils.isEmpty(code)) {
            try {
                ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String,Object>>();
                HashMap<String, Object> map = new HashMap<String, Object>();
                // The value is written under id, which SQLite treats as the same column as the
                // declared ID.
                map.put("id", index);
                map.put("code", code);
                data.add(map);
                db.replace("default_currency", data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public String loadDefaultCurrency(int index) {
        // Returns the code stored for this index, or null when none is stored or the read fails.
        String ret = null;
        Cursor cursor = null;
        try {
            StringBuilder builder = PlayeApp.instance.getStringBuilder();
            builder.append("select * From ").append("default_currency");
            builder.append(" where ").append("id").append("=").append(index);
            cursor = db.query(builder.toString(), null);
            if (cursor == null || cursor.getCount() < 1) {
                return ret;
            }
            cursor.moveToFirst();
            
            int indexCode = cursor.getColumnIndex("code");
            ret = cursor.getString(indexCode);
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(cursor != null){
                cursor.close();
            };
        }
        return ret;
    }
    
// currency end

    // doubles single quotes so a value can sit inside a SQL string literal
    private static String escapeSql(String value) {
        // For example, it's becomes it''s, which SQLite reads back with one quote. null stays
        // null, and callers then concatenate it as the text null.
        return value == null ? null : value.replace("'", "''");
    }
}
