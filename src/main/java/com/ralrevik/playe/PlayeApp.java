/*
 * Application object that, in the app's main process only, sets up shared services at startup and
 * then holds the app-wide state other code reads through the static instance. Most state lives in
 * an AppDatabase and is mirrored in fields. Config values, cookies, the user profile and the
 * currency are read in loadSettings, while addresses, currencies, cart items, settings and the
 * analytics config are loaded lazily on first access. Setters update the field and write to the
 * database. onCreate must finish before these methods are used, because the database field is only
 * assigned inside loadSettings and most methods dereference it. A separate pair of methods tracks
 * foreground time and sends the user back to the main page after a long absence.
 */
package com.ralrevik.playe;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.google.GooglePlus;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.twitter.Twitter;

import com.ralrevik.activity.CurrencyActivity;
import com.ralrevik.activity.CurrencyActivity.CurrencyInfo;
import com.ralrevik.activity.MainPageActivity;
import com.ralrevik.content.AppDatabase;
import com.ralrevik.content.PlayeStorage;
import com.ralrevik.content.model.ContentRotation;
import com.ralrevik.data.AchievementData;
import com.ralrevik.data.BrowserStoreListData;
import com.ralrevik.data.ChallengeData;
import com.ralrevik.data.CollectionData;
import com.ralrevik.data.ProductDetailData;
import com.ralrevik.data.ProductListData;
import com.ralrevik.data.RewardsData;
import com.ralrevik.data.SearchResultData;
import com.ralrevik.data.SearchResultEnhancedData;
import com.ralrevik.data.SliderData;
import com.ralrevik.data.SliderListData;
import com.ralrevik.data.StoreInfo;
import com.ralrevik.data.TransactionItemData;
import com.ralrevik.data.TransactionsData;
import com.ralrevik.data.WishlistData;
import com.ralrevik.order.Cart;
import com.ralrevik.net.Cookie;
import com.ralrevik.region2.CountryItem;
import com.ralrevik.region2.RegionManager;
import com.ralrevik.region2.Regions;
import com.ralrevik.storage.PlayeDirectory;
import com.ralrevik.transaction.CountryCodeAdapter;
import com.ralrevik.user.Address;
import com.ralrevik.user.UserProfile2;
import com.elvalia.chat.ChatSession;
import com.elvalia.mechat.MeChatApp;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PlayeApp extends MeChatApp {
    /**
     * Assigned once in onCreate; no method here reads it.
     */
    private PlayeDirectory httpClient;
    private AppDatabase database;
    private UserProfile2 profile;
    private ArrayList<Address> profileItems;
    private long checkUpdateTime;
    private PlayeManager.SettingsEntry settingsStore;
    /**
     * Backs getAccessToken, setSessionFlag and isSessionValid, which only delegate to this
     * handler.
     */
    private CrashHandler session;
    private String zipayNumber;
    /**
     * The three screen values are captured once from the display metrics in onCreate and are not
     * refreshed afterwards.
     */
    private int screenWidth;
    private int screenHeight;
    private float screenDensity;
    public static int instanceCount = 0;
    /**
     * Set in onCreate only after the process check passes, so it stays null in any process that
     * returns early.
     */
    public static PlayeApp instance;
    private ActivityManager activityManager;
    private Platform loginPlatform;

    @Override
    public void onCreate() {
        super.onCreate();
        a.a.a.a.c_2.a(this, new com.a.a.a_2());
        String process = getProcessName(this);
        // The selector is the constant 0, so only the default branch runs. Startup continues only
        // in the process named com.ralrevik.playe, and every other process of the app returns
        // right after the calls above.
        switch (0) {
            default:
                if (!process.equals("com.ralrevik.playe")) {
                    return;
                }
                break;
            case 1:
                if (!process.equals("com.ralrevik.qisahn")) {
                    return;
                }
                break;
            case 2:
                if (!process.equals("com.ralrevik.eplay")) {
                    return;
                }
                break;
            case 3:
                if (!process.equals("com.ralrevik.mega")) {
                    return;
                }
                break;
            case 4:
                if (!process.equals("com.ralrevik.sameo")) {
                    return;
                }
                break;
        }
        // A ShareSDK init failure is only logged, so startup goes on without sharing.
        try {
            ShareSDK.initSDK(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        instance = this;
        this.httpClient = new PlayeDirectory();
        this.session = CrashHandler.getInstance();
        this.session.init(getApplicationContext());
        // Must come before getChallengeData below, since it creates the database that
        // getChallengeData reads.
        loadSettings();
        ApiClient.init();
        Regions.applyBuildVariant();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        this.screenWidth = dm.widthPixels;
        this.screenHeight = dm.heightPixels;
        this.screenDensity = dm.density;

        this.challenge = getChallengeData();
        CountryCodeAdapter.loadCountries(this);
        // updateForegroundTime and checkForeground need this field, so they only work after
        // onCreate has run to the end.
        this.activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Finds this process's name by matching its pid against the running app processes, and returns
     * null if no entry matches.
     */
    private String getProcessName(Context cxt) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    public void loadSettings() {
        this.database = new AppDatabase(getApplicationContext());
        if (this.database != null) this.cookies = this.database.loadCookies();

        // Every stored config key/value pair is copied into this map once, and each setting below
        // is then read from the map instead of querying again.
        HashMap<String, String> dbConfigHashMap = new HashMap<String, String>();
        this.database.loadAllConfig(dbConfigHashMap);
        if (dbConfigHashMap.containsKey("check_update_time")) {
            String limitString = dbConfigHashMap.get("check_update_time");
            // A stored value that does not parse, such as "abc", is reset to 0 and written back,
            // so the next launch reads a clean "0".
            try {
                checkUpdateTime = Long.parseLong(limitString);
            } catch (NumberFormatException e) {
                checkUpdateTime = 0;
                this.database.saveConfig("check_update_time", String.valueOf(checkUpdateTime));
            }
        } else {
            // A missing key is written as "0" so the key exists from then on.
            this.checkUpdateTime = 0;
            this.database.saveConfig("check_update_time", String.valueOf(checkUpdateTime));
        }

        if (dbConfigHashMap.containsKey("zipay_number")) {
            this.zipayNumber = dbConfigHashMap.get("zipay_number");
        } else {
            this.zipayNumber = "";
        }

        // A present key is read as the boolean that setFirstLaunch stored.
        if (dbConfigHashMap.containsKey("first_launch")) {
            this.firstLaunch = Boolean.parseBoolean(dbConfigHashMap.get("first_launch"));
        } else {
            // A missing key means the app has never recorded a launch, so this counts as the first
            // launch.
            this.firstLaunch = true;
        }

        if (dbConfigHashMap.containsKey("login_way")) {
            // Values 1 to 4, as saved by setLoginPlatform, rebuild the matching sharing platform.
            // Any other value, including the 0 fallback for unparsable text, leaves loginPlatform
            // null.
            int loginWay = PlayeUtils.parseIntSafe(dbConfigHashMap.get("login_way"), 0);
            switch (loginWay) {
                case 1:
                    loginPlatform = new Facebook(this);
                    break;
                case 2:
                    loginPlatform = new Twitter(this);
                    break;
                case 3:
                    loginPlatform = new GooglePlus(this);
                    break;
                case 4:
                    loginPlatform = new QQ(this);
                    break;
            }
        }

        if (dbConfigHashMap.containsKey("SHOW_DEALS")) {
            // Only the stored "1" that setShowDeals writes turns deals on. Any other value gives
            // false, and a missing key keeps the field's initial false.
            int showDealsInt = PlayeUtils.parseIntOrDefault(dbConfigHashMap.get("SHOW_DEALS"), 0);
            showDeals = showDealsInt == 1;
        }

        // A stored user means someone is signed in, so their saved currency choice and chat
        // identity are restored. Without one, the region's default currency is used.
        refreshProfile();
        if (profile != null) {
            currency = loadDbCurrency();
            setChatUser(profile);
        } else {
            currency = loadDefaultCurrency();
        }
    }

    public void setStoreInfo(StoreInfo storeInfo) {
        this.storeInfo = storeInfo;
    }

    /**
     * Looks up the currency code the user last chose for the current region. If that code has no
     * stored entry, it falls back to a currency built from the region id.
     */
    private CurrencyActivity.CurrencyInfo loadDbCurrency() {
        CountryItem region = RegionManager.getInstance().getRegion();
        String userCurrencyCode = database.loadDefaultCurrency(region.regionId);
        CurrencyInfo loadedCurrency = database.loadCurrency(userCurrencyCode, region.regionId);
        if (loadedCurrency == null) {
            loadedCurrency = CurrencyInfo.createForIndex(region.regionId);
        }
        return loadedCurrency;
    }

    /**
     * Unlike loadDbCurrency, ignores the user's choice and uses the region's own currency code,
     * with the same fallback by region id.
     */
    private CurrencyActivity.CurrencyInfo loadDefaultCurrency() {
        CountryItem region = RegionManager.getInstance().getRegion();
        CurrencyInfo currencyInfo = database.loadCurrency(region.currencyCode, region.regionId);
        if (currencyInfo == null) {
            currencyInfo = CurrencyInfo.createForIndex(region.regionId);
        }
        return currencyInfo;
    }

    /**
     * Region id 2 gives "HKD", 3 gives "TWD", and every other id, including unknown ones, gives
     * "SGD".
     */
    public String getCurrencyCode() {
        CountryItem region = RegionManager.getInstance().getRegion();
        switch (region.regionId) {
            case 2:
                return "HKD";
            case 3:
                return "TWD";
            default:
                return "SGD";
        }
    }

    /**
     * Persists the choice by index and code, which is the value loadDbCurrency reads back through
     * loadDefaultCurrency on the database.
     */
    public void setCurrency(CurrencyActivity.CurrencyInfo value) {
        currency = value;
        this.database.saveDefaultCurrency(currency.index, currency.code);
    }

    public void setDebugCurrency(boolean show) {
        PlayeUtils.debugLog("[Debug] Showing DB currency: " + show);
        // true restores the user's saved currency and false the region default. logout uses false
        // to drop a signed-out user's choice from memory.
        if (show) {
            currency = loadDbCurrency();
        } else {
            currency = loadDefaultCurrency();
        }
    }

    public void setCurrencyList(ArrayList<CurrencyActivity.CurrencyInfo> value) {
        currencyList = null;
        currencyList = value;
        // The in-memory list is never left null or empty. A null or empty argument ends up holding
        // just the current currency.
        if (currencyList == null) {
            currencyList = new ArrayList<CurrencyInfo>();
        }
        if (currencyList.size() < 1) {
            currencyList.add(currency);
        }
        if (currencyNames != null) {
            currencyNames.clear();
        }
        // The cached display names are dropped so the next line rebuilds them from the new list.
        currencyNames = null;

        getCurrencyNames();
        database.saveCurrencies(value);
    }

    public ArrayList<CurrencyActivity.CurrencyInfo> getCurrencyList() {
        CountryItem region = RegionManager.getInstance().getRegion();
        // Loaded once per region lookup and then cached. The cache is only replaced by
        // setCurrencyList, so a later region change keeps the old list.
        if (currencyList == null) {
            currencyList = database.loadCurrencies(region.regionId);
        }
        if (currencyList == null) {
            currencyList = new ArrayList<CurrencyInfo>();
        }
        // Guarantees at least one entry by adding the current currency when the stored list is
        // empty.
        if (currencyList.size() < 1) {
            currencyList.add(currency);
        }
        return currencyList;
    }

    public ArrayList<String> getCurrencyNames() {
        if (currencyNames == null) {
            ArrayList<CurrencyActivity.CurrencyInfo> currencyList = getCurrencyList();
            currencyNames = new ArrayList<String>();
            for (int i = 0; i < currencyList.size(); i++) {
                CurrencyActivity.CurrencyInfo currencyInfo = currencyList.get(i);
                // Each name is built as name followed by the symbol in parentheses, for example a
                // currency named "Singapore Dollar" with symbol "S$" becomes "Singapore
                // Dollar(S$)".
                currencyNames.add(currencyInfo.name + "(" + currencyInfo.symbol + ")");
            }
        }
        return currencyNames;
    }

    public void setZipayNumber(String number) {
        // null is stored as "", which matches the value loadSettings uses when the key is missing.
        if (number == null) {
            number = "";
        }
        this.zipayNumber = number;
        this.database.saveConfig("zipay_number", number);
    }

    /**
     * Sets the field to null, while a later loadSettings will find no key and use "".
     */
    public void clearZipayNumber() {
        this.zipayNumber = null;
        this.database.deleteConfig("zipay_number");
    }

    public Boolean isFirstLaunch() {
        return firstLaunch;
    }

    public void setFirstLaunch(boolean value) {
        this.firstLaunch = value;
        // Stored as "true" or "false", which the parseBoolean in loadSettings reads back.
        this.database.saveConfig("first_launch", String.valueOf(value));
    }

    /**
     * Returns the crash handler's log file path.
     */
    public String getAccessToken() {
        return this.session.getLogFilePath();
    }

    public void setSessionFlag(boolean enableSession) {
        this.session.setEnabled(enableSession);
    }

    public boolean isSessionValid() {
        return this.session.isEnabled();
    }

    public void setSettingsStore(PlayeManager.SettingsEntry entry) {
        settingsStore = entry;
        this.database.saveApkInfo(settingsStore);
    }

    public void saveSettingsStore() {
        this.database.saveApkInfo(settingsStore);
    }

    public PlayeManager.SettingsEntry getSettingsStore() {
        // Loaded from the database on first request and then served from the field.
        // setSettingsStore replaces both the field and the stored copy.
        if (settingsStore == null) {
            settingsStore = this.database.loadApkInfo();
        }
        return settingsStore;
    }

    public long getCheckUpdateTime() {
        return checkUpdateTime;
    }

    public void setCheckUpdateTime(long t) {
        checkUpdateTime = t;
        // Stored as a decimal string so loadSettings can parse it back with Long.parseLong.
        this.database.saveConfig("check_update_time", String.valueOf(checkUpdateTime));
    }

    public void setAnalyticsConfig(ContentRotation config) {
        this.analyticsConfig = config;
    }

    /**
     * Replaces the cached profile and writes it to the database. getProfile and getProfileItems
     * both depend on this cache.
     */
    public void setProfile(UserProfile2 profile) {
        this.profile = profile;
        this.database.saveUser(profile);
    }

    public ContentRotation getAnalyticsConfig() {
        // Filled lazily from PlayeStorage the first time it is read. setAnalyticsConfig overrides
        // it in memory only.
        if (analyticsConfig == null) {
            analyticsConfig = PlayeStorage.getCartLoadingImage();
        }
        return analyticsConfig;
    }

    // Reads the stored user without replacing the cached profile
    public UserProfile2 loadProfile() {
        return this.database.loadUser();
    }

    /**
     * Unlike loadProfile, overwrites the cached profile with the stored one, including null when
     * no user is stored.
     */
    public UserProfile2 refreshProfile() {
        this.profile = this.database.loadUser();
        return profile;
    }

    public UserProfile2 getProfile() {
        return profile;
    }

    /**
     * Cookies are cleared first. A signed-in profile is then saved once with loggedIn false and
     * zero points, and the cache is cleared by passing null to setProfile. updateLoginState(2)
     * only runs when a profile existed. Addresses, chat state and the cart are cleared either way,
     * and the currency falls back to the region default.
     */
    public void logout() {
        clearCookies();
        UserProfile2 profile = getProfile();
        if (profile != null) {
            profile.loggedIn = false;
            profile.points = 0;
            setProfile(profile);
            setProfile((UserProfile2)null);
            updateLoginState(2);
        }
        clearProfileItems();
        setChatSession((ChatSession)null);
        clearChatCache();
        resetChatState();
        clearProductDetails();
        setDebugCurrency(false);
    }

    public String getCurrencySymbol() {
        CountryItem region = RegionManager.getInstance().getRegion();
        // Region id 2 gives "Hk$", 3 gives "NT$", and any other id gives "S$". These match the
        // codes from getCurrencyIsoCode.
        switch (region.regionId) {
            case 2:
                return "Hk$";
            case 3:
                return "NT$";
            default:
                return "S$";
        }
    }

    public String getCurrencyIsoCode() {
        CountryItem region = RegionManager.getInstance().getRegion();
        switch (region.regionId) {
            case 2:
                return "HKD";
            case 3:
                return "TWD";
            default:
                return "SGD";
        }
    }

    /**
     * Returns null when no profile is loaded. Otherwise addresses are cached per profile.email
     * until cleared.
     */
    public ArrayList<Address> getProfileItems() {
        if (profile == null) {
            return null;
        }
        if (profileItems == null) {
            profileItems = this.database.loadAddresses(this.profile.email);
        }
        return profileItems;
    }

    /**
     * Without a profile nothing is changed, not even the database. The same object already in the
     * list only needs saving. An entry with the same addressId is replaced at its index, so for
     * ids [3,5,8] an update to id 5 stays at index 1. With no match, the cache is dropped and
     * reloaded from the database after the save.
     */
    public void updateProfileItem(Address profileItem) {
        if (profile != null) {
            Boolean updated = Boolean.valueOf(false);
            if (profileItems != null) {
                for (int i = 0; i < profileItems.size(); i++) {
                    Address item = profileItems.get(i);
                    if (profileItem == item) {
                        updated = Boolean.valueOf(true);
                        break;
                    } else if (profileItem.addressId == item.addressId) {
                        profileItems.remove(i);
                        profileItems.add(i, profileItem);
                        updated = Boolean.valueOf(true);
                        break;
                    }
                }
                if (!updated.booleanValue()) {
                    profileItems = null;
                }
            }
            this.database.saveAddress(profileItem, this.profile.email);
            if (profileItems == null) {
                getProfileItems();
            }
        }
    }

    /**
     * Removes only the first cached entry with this id, then deletes it from the database under
     * the profile's email. Does nothing when no profile is loaded.
     */
    public void removeProfileItem(int id) {
        if (profile != null) {
            if (profileItems != null) {
                for (int i = 0; i < profileItems.size(); i++) {
                    if (id == profileItems.get(i).addressId) {
                        profileItems.remove(i);
                        break;
                    }
                }
            }
            this.database.deleteAddress(id, this.profile.email);
        }
    }

    /**
     * Drops the cache and calls clearAddresses on the database, which takes no email argument.
     */
    public void clearProfileItems() {
        profileItems = null;
        this.database.clearAddresses();
    }

    /**
     * When the cache already holds the same addressId, it is dropped and reloaded after saving so
     * the stored version wins. Otherwise the new item is appended, so cached ids [3,5] plus 9 give
     * [3,5,9]. A null cache is simply filled from the database after the save.
     */
    public void addProfileItem(Address profileItem) {
        if (profile != null) {
            Boolean found = Boolean.valueOf(false);
            if (profileItems != null) {
                for (int i = 0; i < profileItems.size(); i++) {
                    Address item = profileItems.get(i);
                    if (profileItem.addressId == item.addressId) {
                        found = Boolean.valueOf(true);
                        profileItems = null;
                        break;
                    }
                }
                if (!found.booleanValue()) {
                    profileItems.add(profileItem);
                }
            }
            this.database.saveAddress(profileItem, this.profile.email);
            if (profileItems == null) {
                getProfileItems();
            }
        }
    }

    public ArrayList<SliderData> getSliders() {
        return this.database.loadSliders();
    }

    public void clearSliders() {
        this.database.deleteSliders();
    }

    public void setSliders(ArrayList<SliderData> value) {
        this.database.saveSliders(value);
    }

    /**
     * Joins each cookie's toString in list order with no separator added here. Both a null and an
     * empty list give null, not "".
     */
    public String getCookieString() {
        String cookieString = null;
        if (cookies != null && cookies.size() > 0) {
            StringBuffer cookieSB = new StringBuffer();
            Iterator<Cookie> i = cookies.iterator();
            while (i.hasNext()) {
                cookieSB.append((i.next()).toString());
            }
            cookieString = cookieSB.toString();
            PlayeUtils.debugLog("getCookieString:   " + cookies.size());
        }
        return cookieString;
    }

    public void clearCookies() {
        if (cookies != null) {
            cookies.clear();
        }
        this.database.clearCookies();
    }

    public void setCookie(String name, String value) {
        // Skips null names and values as well as the cookie attribute names expires, path and
        // domain, so only real name/value pairs are stored.
        if (name != null && !name.equals("expires") && !name.equals("path") && !name.equals("domain") && value != null) {
            boolean remove = false;
            // The value "deleted" is treated as a request to remove the named cookie.
            if (value.equals("deleted")) {
                PlayeUtils.debugLog("setCookie:   remove cookie key :" + name);
                remove = true;
            } else {
                PlayeUtils.debugLog("setCookie:   " + name);
            }
            if (cookies == null) {
                cookies = new ArrayList<Cookie>();
            }
            boolean found = false;
            for (Cookie c : cookies) {
                if (c.name.equals(name)) {
                    if (remove) {
                        // Removing inside the for-each loop is only safe because the break below
                        // leaves the loop at once. Without it, the iterator would throw
                        // ConcurrentModificationException.
                        cookies.remove(c);
                    } else {
                        if (c.value.equals(value)) {
                            PlayeUtils.debugLog("setCookie:   the same as old");
                            // An unchanged value returns early, so the database is not written
                            // again.
                            return;
                        }
                        found = true;
                        c.value = value;
                    }
                    break;
                }
            }
            if (!remove && !found) {
                Cookie c = new Cookie(name, value);
                cookies.add(c);
            }
            if (this.database != null) {
                // A removal still calls deleteCookie when no cookie with that name was held in
                // memory.
                if (remove) {
                    this.database.deleteCookie(name);
                } else {
                    this.database.saveCookie(name, value);
                }
            }
        }
    }

    /**
     * True only when both the stored username and password are non-null and non-empty. It reads
     * the database each time and assumes loadChallenge returns an object.
     */
    public boolean hasApiCredentials() {
        ChallengeData cdata = this.database.loadChallenge();
        return cdata.api_username != null && cdata.api_password != null &&
                cdata.api_username.length() != 0 && cdata.api_password.length() != 0;
    }

    public ChallengeData getChallengeData() {
        ChallengeData data = this.database.loadChallenge();
        // If either field is missing or empty, both are set to the placeholder strings on the
        // returned object only. Nothing is saved, so hasApiCredentials still reports false.
        if(data.api_username == null
                || data.api_password == null
                || data.api_username.length() == 0
                || data.api_password.length() == 0){

            data.api_username = "YOUR_API_USERNAME";
            data.api_password = "YOUR_API_PASSWORD";
        }
        return data;
    }

    public void setChallengeData(ChallengeData challengeData){
        this.database.saveChallenge(challengeData);
    }

    public void clearChallenge() {
        this.database.clearChallenge();
    }

    /**
     * Changes only the in-memory challenge field, creating it if needed. The stored credentials
     * are left as they were.
     */
    public void resetChallenge(){
        if(this.challenge == null) this.challenge = new ChallengeData();
        this.challenge.api_username = "YOUR_API_USERNAME";
        this.challenge.api_password = "YOUR_API_PASSWORD";
    }

    public void saveProductDetail(ProductDetailData productDetail) {
        database.saveCartItem(productDetail);
    }

    public void saveProductDetailNoKey(ProductDetailData productDetail) {
        // Passes the item to the database's deleteCartItem with a null second argument.
        database.deleteCartItem(productDetail, null);
    }

    public void clearProductDetails() {
        productDetails = null;
        database.clearCart(null);
    }

    public void noop() {
    }

    /**
     * Loaded once from the database and cached, and never returned as null. clearProductDetails
     * drops the cache so the next call reloads it.
     */
    public ArrayList<ProductDetailData> getProductDetails() {
        if (productDetails == null) {
            productDetails = database.loadCart(null);
        }
        if (productDetails == null)
            productDetails = new ArrayList<ProductDetailData>();

        return productDetails;
    }

    /**
     * Kept in memory only, so it does not outlive the process.
     */
    public void setPaymentSession(Cart cart) {
        this.paymentSession = cart;
    }

    public Cart getPaymentSession() {
        return this.paymentSession;
    }

    /**
     * Loaded from the database in loadSettings. getCookieString, setCookie and clearCookies share
     * it, and the database copy is kept in step by setCookie and clearCookies.
     */
    private List<Cookie> cookies;

    /**
     * An elapsedRealtime value in milliseconds. It starts at 0, which means no foreground time has
     * been recorded yet.
     */
    private long lastForegroundTime = 0;

    public void updateForegroundTime() {
        try {
            // Stamps the time only while this app's own package owns the top task. Any failure,
            // such as an empty task list, is logged and ignored.
            ActivityManager.RunningTaskInfo foregroundTaskInfo = activityManager.getRunningTasks(1).get(0);
            String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();
            if (foregroundTaskPackageName.equals(getPackageName())) {
                lastForegroundTime = SystemClock.elapsedRealtime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkForeground(Context activity) {
        ActivityManager.RunningTaskInfo foregroundTaskInfo = activityManager.getRunningTasks(1).get(0);
        String topActivityClassName = foregroundTaskInfo.topActivity.getClassName();
        // The limit is 30 * 60 * 1000 = 1,800,000 ms, or 30 minutes. With the initial value 0, a
        // first call at elapsedRealtime 2,000,000 is already over the limit.
        boolean resetTimer = SystemClock.elapsedRealtime() - lastForegroundTime > 30 * 60 * 1000;
        if (resetTimer && !topActivityClassName.contains("com.ralrevik.activity.SplashActivity")
                && !topActivityClassName.contains("com.ralrevik.activity.MainPageActivity")) {
            // CLEAR_TOP with SINGLE_TOP brings an existing main page forward and removes the
            // activities above it, instead of stacking a new copy.
            Intent i = new Intent(activity, MainPageActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(i);
        }
        // The timestamp is refreshed on every call, so the 30-minute limit counts from the last
        // check, not from startup.
        lastForegroundTime = SystemClock.elapsedRealtime();
    }

    /**
     * Of these holders, only challenge is touched by methods here: onCreate fills it from
     * getChallengeData and resetChallenge overwrites it.
     */
    public ProductListData productList;
    public ProductDetailData productDetail;
    public SearchResultData searchResult;
    public SearchResultEnhancedData searchResultEnhanced;
    public SliderListData sliderList;
    public WishlistData wishlist;
    public CollectionData collection;
    public BrowserStoreListData browserStoreList;
    public ChallengeData challenge;
    public TransactionItemData transactionItem;
    public TransactionsData transactions;
    public AchievementData achievement;
    public RewardsData rewards;
    public String tempKey;
    public String tempValue;

    /**
     * Always false, so normalizePhoneNumber below always returns its input unchanged.
     */
    public boolean isTestMode() {
        return false;
    }

    public String normalizePhoneNumber(String original) {
        if (isTestMode() && original != null) {
            // When test mode is on, a "+65" number of at least 14 characters whose rest matches
            // one of the listed numbers gets its prefix swapped, for example "+6510000000003"
            // becomes "+8610000000003".
            if (original.length() >= 14 && original.startsWith("+65")) {
                String localNumber = original.substring(3);
                if (localNumber.equalsIgnoreCase("10000000001") ||
                        localNumber.equalsIgnoreCase("10000000002") ||
                        localNumber.equalsIgnoreCase("10000000003") ||
                        localNumber.equalsIgnoreCase("10000000004") ||
                        localNumber.equalsIgnoreCase("10000000005") ||
                        localNumber.equalsIgnoreCase("10000000006") ||
                        localNumber.equalsIgnoreCase("10000000007") ||
                        localNumber.equalsIgnoreCase("10000000008") ||
                        localNumber.equalsIgnoreCase("10000000009")
                        ) {
                    return "+86" + localNumber;
                }
            }
        }
        return original;
    }

    public final int modeZero = 0;

    public final int modeOne = 1;

    public int counter = 0;

    public ArrayList<Object> pendingObjects = new ArrayList();

    public Platform getLoginPlatform() {
        return loginPlatform;
    }

    /**
     * Only the way number is persisted, and loadSettings rebuilds the platform from it: 1
     * Facebook, 2 Twitter, 3 GooglePlus, 4 QQ. Any other number leaves the platform null after a
     * restart.
     */
    public void setLoginPlatform(Platform loginPlatform,int way) {
        database.saveConfig("login_way", String.valueOf(way));
        this.loginPlatform = loginPlatform;
    }

    private boolean firstLaunch = false;

    private Cart paymentSession;

    public List<StoreInfo> storeInfos = null;
    public StoreInfo storeInfo = null;
    public CurrencyInfo currency = null;
    private ArrayList<CurrencyInfo> currencyList = null;
    private ArrayList<String> currencyNames = null;
    /**
     * Always shows exactly two decimals, for example 3.5 becomes "3.50" and 1234.567 becomes
     * "1234.57".
     */
    public DecimalFormat priceFormat = new DecimalFormat("0.00");

    public long lastSync = 0;
    public ContentRotation analyticsConfig = null;

    /**
     * Writes the value through PlayeStorage.setCartLoadingImage, the same store that
     * getAnalyticsConfig reads from through getCartLoadingImage.
     */
    public void setAnalyticsUser(String user) {
        PlayeStorage.setCartLoadingImage(user);
    }

    private boolean showDeals = false;

    public void setShowDeals(boolean showDeals) {
        this.showDeals = showDeals;
        // Stored as "1" or "0", the format loadSettings checks for when it restores this flag.
        database.saveConfig("SHOW_DEALS", showDeals ? "1" : "0");
    }

    public boolean isShowDeals() {
        return showDeals;
    }

    /**
     * Cart cache. It is null until getProductDetails loads it, and clearProductDetails sets it
     * back to null.
     */
    private ArrayList<ProductDetailData> productDetails;

    // The failure text the last profile request reported; null after a success.
    public String lastError;

    public void setLastError(String message) {
        lastError = message;
    }

    public void clearLastError() {
        lastError = null;
    }
}
