/*
 * Keeps app-local data in two stores. Recent search keywords go through SearchHistoryDb, while
 * splash content and the cart loading image are held as strings in the private "playestorage.pref"
 * preferences. Splash data is written as Gson JSON of a ContentRotation and parsed back the same
 * way, and the cart image read also parses its stored string into a ContentRotation. Each method
 * opens its store afresh through PlayeApp.instance, so that instance must be set before any call.
 */
package com.ralrevik.content;

import android.content.SharedPreferences;

import com.ralrevik.content.model.ContentRotation;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeUtils;
import com.google.gson.JsonSyntaxException;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.TextUtils;

/**
 * Home for all Playe local storage data
 */
public final class PlayeStorage {

    public static List<String> getSearchKeywords() {
        PlayeUtils.logError("[Debug] Retriving all search keywords");

        SearchHistoryDb dbHelper =
                new SearchHistoryDb(PlayeApp.instance.getApplicationContext());
        List<String> retVal = dbHelper.getQueries();
        List<String> list = new ArrayList<>();

        // Inserting each item at index 0 reverses the order getQueries returned, so rows [a, b, c]
        // come back as [c, b, a].
        for (String item : retVal) {
            list.add(0, item);
            PlayeUtils.logError("[Debug] " + item);
        }

        return list;
    }

    public static void saveSearchKeyword(String keyword) {
        SearchHistoryDb dbHelper =
                new SearchHistoryDb(PlayeApp.instance.getApplicationContext());
        dbHelper.trimQueries(7);// trim to the 7 most recent entries before adding
        // The table can hold eight rows after this insert. addQuery first removes any existing
        // copy of the keyword, so a repeated search takes a new slot rather than adding a
        // duplicate.
        dbHelper.addQuery(keyword);
        PlayeUtils.logError("[Debug] Saved search keyword: " + keyword);
    }

    public static ContentRotation getSplashData() {

        // Mode 0 is MODE_PRIVATE. The same file and key are used by saveSplashData and
        // clearSplashData.
        final SharedPreferences prefs = PlayeApp.instance.getSharedPreferences("playestorage.pref", 0);

        final String splashJson = prefs.getString("com.ralrevik.playe.SPLASH_LIST", null);

        if (splashJson != null) {
            try {
                PlayeUtils.logError("[Debug-Splash] PlayeStorage: Getting stored Splash JSON\n" + splashJson);
                final Gson gson = new Gson();
                return gson.fromJson(splashJson, ContentRotation.class);
            } catch (final JsonSyntaxException e) {
                PlayeUtils.logError("[Debug-Splash] Failed to parse saved json content list");
                // Dropping the unparseable value means later calls return null at once instead of
                // failing on the same JSON again. commit writes synchronously.
                prefs.edit().remove("com.ralrevik.playe.SPLASH_LIST").commit();
                PlayeUtils.logError("[Debug-Splash] Removed json list from storage");
            }
        }

        return null;
    }

    public static void saveSplashData(ContentRotation list) {

        // A null list is ignored and any earlier stored value stays in place; clearSplashData is
        // the way to remove it.
        if (list != null) {
            final Gson gson = new Gson();
            final String json = gson.toJson(list);

            final SharedPreferences prefs = PlayeApp.instance.getSharedPreferences("playestorage.pref", 0);

            prefs.edit().putString("com.ralrevik.playe.SPLASH_LIST", json).commit();

            PlayeUtils.logError("[Debug-Splash] PlayeStorage: JSON content list stored\n" + json);
        }
    }

    public static void clearSplashData() {
        final SharedPreferences prefs = PlayeApp.instance.getSharedPreferences("playestorage.pref", 0);
        prefs.edit().remove("com.ralrevik.playe.SPLASH_LIST").commit();
        PlayeUtils.logError("[Debug-Splash] PlayeStorage: Removed stored splash contents");
    }

    public static ContentRotation getCartLoadingImage() {
        final SharedPreferences prefs = PlayeApp.instance.getSharedPreferences("playestorage.pref", 0);
        final String uri = prefs.getString("CartLoadingImage", null);

        ContentRotation retVal = null;

        // A null or empty stored value, or a parse failure caught below, gives null.
        if (!TextUtils.isEmpty(uri)) {
            try {
                final Gson gson = new Gson();
                retVal = gson.fromJson(uri, ContentRotation.class);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return retVal;
    }

    public static void setCartLoadingImage(final String url) {
        // Null or empty urls are skipped, so this cannot clear a stored value.
        if (!TextUtils.isEmpty(url)) {
            final SharedPreferences prefs = PlayeApp.instance.getSharedPreferences("playestorage.pref", 0);
            prefs.edit().putString("CartLoadingImage", url).commit();
        }
    }
}
