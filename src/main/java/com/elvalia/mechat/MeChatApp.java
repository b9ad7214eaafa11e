package com.elvalia.mechat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.elvalia.chat.ChatContact;
import com.elvalia.chat.ChatMessage;
import com.elvalia.chat.ChatRecent;
import com.elvalia.chat.ChatRecordRev;
import com.elvalia.chat.ChatSession;
import com.elvalia.data.LocalDatabase;
import com.elvalia.sticker.StickerManager;
import com.google.gson.Gson;
import com.ixvidex.channel.ChannelInfo;
import com.ralrevik.config.model.AppConfig;
import com.ralrevik.content.model.ContentRotation;
import com.ralrevik.customview.LoadingDialog;
import com.ralrevik.data.ProductDetailData;
import com.ralrevik.order.Cart;
import com.ralrevik.playe.DateHelper;
import com.ralrevik.region2.RegionManager;
import com.ralrevik.user.Address;
import com.ralrevik.user.UserProfile2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base Application of the app. It keeps the state the chat and the pages share: the page that
 * is in front and its callback, the chat account, session and local chat store, the loading
 * dialog and toasts, and small helpers (string builders, clock, id generators).
 *
 * Every page registers itself with its page number while it is resumed; replies are handed to
 * that page's callback only when the number they expect is the one in front (for example 4, the
 * chat page). The shopping state (profile, cart, addresses, currency) is the subclass's; the
 * other names it is asked for under are answered here from it.
 */
public abstract class MeChatApp extends Application {

    /**
     * What every page gets: server replies (a code, a result and the data), progress, and tips.
     * Each returns true when the page handled it.
     */
    public interface ChatCallback {
        public boolean msgCallback(int code, Object data);

        public boolean msgCallback(int code, int result, Object data);

        public boolean msgPercent(int code, int percent, Object data);

        public boolean showMessageTip(int code, int result, Object data);
    }

    /**
     * Hands out increasing ids, starting from the time the app started so that ids do not repeat
     * across runs.
     */
    public static class IdGenerator {
        private final AtomicLong last = new AtomicLong(System.currentTimeMillis());

        public long nextId() {
            return last.incrementAndGet();
        }
    }

    /**
     * The app's time source and time texts. Times sent to the chat server are
     * "yyyy-MM-dd HH:mm:ss" in UTC; chat rows show "HH:mm" for today and "yyyy-MM-dd HH:mm"
     * for other days, in the device's zone.
     */
    public static class Clock {
        public long now() {
            return System.currentTimeMillis();
        }

        public long getTime() {
            return now();
        }

        public String formatTime(long time) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format(new Date(time));
        }

        public String formatChatTime(long time) {
            Calendar today = Calendar.getInstance();
            Calendar then = Calendar.getInstance();
            then.setTimeInMillis(time);
            boolean sameDay = today.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                    && today.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
            String pattern = sameDay ? "HH:mm" : "yyyy-MM-dd HH:mm";
            return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
        }
    }

    private static final String PREFS = "com.elvalia.mechat";
    private static final String KEY_APP_CONFIG = "app_config";

    // --- what the subclass holds; the other names below answer from these
    public abstract UserProfile2 getProfile();

    public abstract UserProfile2 refreshProfile();

    public abstract void setProfile(UserProfile2 profile);

    public abstract void logout();

    public abstract void clearCookies();

    public abstract ArrayList<Address> getProfileItems();

    public abstract void updateProfileItem(Address address);

    public abstract void removeProfileItem(int id);

    public abstract void clearProfileItems();

    public abstract ArrayList<ProductDetailData> getProductDetails();

    public abstract void saveProductDetail(ProductDetailData productDetail);

    public abstract void saveProductDetailNoKey(ProductDetailData productDetail);

    public abstract Cart getPaymentSession();

    public abstract void setPaymentSession(Cart cart);

    public abstract String getCurrencySymbol();

    public abstract String getCurrencyIsoCode();

    public abstract ContentRotation getAnalyticsConfig();

    public abstract String getAccessToken();

    public abstract void setSessionFlag(boolean enableSession);

    public abstract boolean isShowDeals();

    // --- state read and written directly by the pages and the service
    /** True while any activity of the app is started. */
    public boolean foreground = false;
    /** Read by HttpTask; false sends requests the default way. */
    public boolean postMode = false;
    /** Largest picture the chat keeps unscaled, and the size of chat thumbnails, in pixels. */
    public int maxImageWidth;
    public int maxImageHeight;
    public int thumbWidth;
    public int thumbHeight;
    public String payUrlResult;
    public String termsContent;
    public String walletData;
    /** The app settings; null until initAppData or setAppConfig. */
    public AppConfig appData;

    private int currentPage = 0;
    private ChatCallback chatCallback;
    private Context currentContext;
    private int loginState = 0;
    private String selectedStore;

    private LoadingDialog loadingDialog;
    private Context loadingOwner;
    private LruCache<String, Bitmap> bitmapCache;

    private final Clock clock = new Clock();
    private final IdGenerator idGenerator = new IdGenerator();
    private DateHelper dateHelper;

    private LocalDatabase chatStore;
    private ChatContact chatContact;
    private ChatSession chatSession;
    private ChatConnection.ServerHost serverHost;
    private final ArrayList<ChatMessage> messageCache = new ArrayList<ChatMessage>();
    private ChannelInfo channelInfo;

    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        maxImageWidth = dm.widthPixels;
        maxImageHeight = dm.heightPixels;
        thumbWidth = (int) (120 * dm.density);
        thumbHeight = thumbWidth;
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
                foreground = true;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
                foreground = startedActivities > 0;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    // --- the page in front and its callback
    public void registerCallback(int page, ChatCallback callback) {
        currentPage = page;
        chatCallback = callback;
    }

    public void registerPage(int page, ChatCallback callback) {
        registerCallback(page, callback);
    }

    public void setPageActivity(int page, ChatCallback callback) {
        registerCallback(page, callback);
    }

    /** Only the page that is registered is dropped; a page already replaced stays. */
    public void unregisterCallback(ChatCallback callback) {
        if (chatCallback == callback) {
            chatCallback = null;
            currentPage = 0;
        }
    }

    public void unregisterPage(int page) {
        if (currentPage == page) {
            chatCallback = null;
            currentPage = 0;
        }
    }

    public void removePage(int page) {
        unregisterPage(page);
    }

    public ChatCallback getChatCallback() {
        return chatCallback;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getChatState() {
        return currentPage;
    }

    public void setChatState(int state) {
        currentPage = state;
    }

    public int getChatType() {
        return currentPage;
    }

    public int getMsgType() {
        return currentPage;
    }

    public int getAppPosition() {
        return currentPage;
    }

    public int getEntityType() {
        return currentPage;
    }

    public void setCurrentContext(Context context) {
        currentContext = context;
    }

    public void registerActivity(Activity activity) {
        currentContext = activity;
    }

    public void bindActivity(Activity activity) {
        currentContext = activity;
    }

    // --- loading dialog
    public void showProgress(Context context) {
        if (context == null) {
            context = currentContext;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            if (loadingOwner == context) {
                return;
            }
            hideProgress();
        }
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        loadingDialog = new LoadingDialog(context);
        loadingOwner = context;
        loadingDialog.startSpinning();
        loadingDialog.show();
    }

    public void hideProgress() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.stopSpinning();
                try {
                    loadingDialog.dismiss();
                } catch (Exception e) {
                    // the activity that showed it is already gone
                    e.printStackTrace();
                }
            }
            loadingDialog = null;
            loadingOwner = null;
        }
    }

    public void showLoading(Context context) {
        showProgress(context);
    }

    public void showLoadingDialog(Context context) {
        showProgress(context);
    }

    public void onPageLoadStarted(Context context) {
        showProgress(context);
    }

    public void syncNotifications(Context context) {
        showProgress(context);
    }

    public void hideLoading() {
        hideProgress();
    }

    public void dismissProgress() {
        hideProgress();
    }

    public void dismissDialog() {
        hideProgress();
    }

    public void dismissLoadingDialog() {
        hideProgress();
    }

    public void onPageLoadFinished() {
        hideProgress();
    }

    public void clearPendingRequest() {
        hideProgress();
    }

    // --- toasts
    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String text) {
        if (!TextUtils.isEmpty(text)) {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
    }

    public void showMessage(int resId) {
        showToast(resId);
    }

    public void showMessage(String text) {
        showToast(text);
    }

    public void showMessageRes(int resId) {
        showToast(resId);
    }

    public void showError(String text) {
        showToast(text);
    }

    /** The server's reason for ending the account, shown as the login screen opens. */
    public void setErrorMessage(String text) {
        showToast(text);
    }

    // --- soft keyboard
    public void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public void hideSoftInput(View view) {
        hideKeyboard(view);
    }

    public void hideSoftKeyboard(View view) {
        hideKeyboard(view);
    }

    /** A tap in a dialog closes the keyboard that an edit field behind it may have opened. */
    public void handleClick(View view) {
        hideKeyboard(view);
    }

    // --- builders, time and ids; each builder is a new, empty one
    public StringBuilder getStringBuilder() {
        return new StringBuilder();
    }

    public StringBuilder obtainStringBuilder() {
        return new StringBuilder();
    }

    public StringBuilder newStringBuilder() {
        return new StringBuilder();
    }

    public StringBuilder getPathBuilder() {
        return new StringBuilder();
    }

    public StringBuilder getStorageBuilder() {
        return new StringBuilder();
    }

    public StringBuilder getUrlBuilder() {
        return new StringBuilder();
    }

    public StringBuilder getSignatureBuilder() {
        return new StringBuilder();
    }

    public StringBuilder getRequestLog() {
        return new StringBuilder();
    }

    public StringBuilder loginPlatform() {
        return new StringBuilder();
    }

    public Clock getClock() {
        return clock;
    }

    public Clock getTimeSource() {
        return clock;
    }

    public Clock getTimeFormatter() {
        return clock;
    }

    public IdGenerator getIdGenerator() {
        return idGenerator;
    }

    public IdGenerator getTaskIdGenerator() {
        return idGenerator;
    }

    public DateHelper getDateHelper() {
        if (dateHelper == null) {
            dateHelper = new DateHelper();
        }
        return dateHelper;
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    // --- bitmaps kept for the whole app
    public void cacheBitmap(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            bitmapCache.put(key, bitmap);
        }
    }

    /** Null when nothing is cached under the key or the cached bitmap was recycled. */
    public Bitmap loadBitmap(String key) {
        if (key == null) {
            return null;
        }
        Bitmap bitmap = bitmapCache.get(key);
        if (bitmap != null && bitmap.isRecycled()) {
            bitmapCache.remove(key);
            bitmap = null;
        }
        return bitmap;
    }

    // --- the subclass's state under the names the pages use
    public UserProfile2 getUserProfile() {
        return getProfile();
    }

    public void refreshSession() {
        refreshProfile();
    }

    public void clearProfile() {
        setProfile(null);
    }

    /** The server ended the account: the user is logged out. */
    public void resetAccount() {
        logout();
    }

    /** The server no longer knows the session: its cookies are dropped. */
    public void clearSession() {
        clearCookies();
    }

    public void clearAccountCache() {
        clearProfileItems();
    }

    public ArrayList<Address> getAddresses() {
        return getProfileItems();
    }

    public void updateAddress(Address address) {
        updateProfileItem(address);
    }

    /** Drops the saved address that has this server address id. */
    public void removeAddress(String addressId) {
        ArrayList<Address> addresses = getProfileItems();
        if (addresses != null && addressId != null) {
            for (Address address : addresses) {
                if (addressId.equals(String.valueOf(address.addressId))) {
                    removeProfileItem(address.addressId);
                    break;
                }
            }
        }
    }

    public ArrayList<ProductDetailData> getCartItems() {
        return getProductDetails();
    }

    public void saveCartProduct(ProductDetailData product) {
        saveProductDetail(product);
    }

    /** Deletes the stored cart entry; the caller takes the item out of the list itself. */
    public void removeFromCart(ProductDetailData product) {
        saveProductDetailNoKey(product);
    }

    public Cart getCart() {
        return getPaymentSession();
    }

    public void setCart(Cart cart) {
        setPaymentSession(cart);
    }

    public boolean showDeals() {
        return isShowDeals();
    }

    public String getCurrency() {
        return getCurrencyIsoCode();
    }

    public String getDefaultCurrencySymbol() {
        return getCurrencySymbol();
    }

    public ContentRotation getLoadingContent() {
        return getAnalyticsConfig();
    }

    /** Path of the crash log that is sent once and deleted after the reply. */
    public String getUploadFilePath() {
        return getAccessToken();
    }

    public void setUploadPending(boolean pending) {
        setSessionFlag(pending);
    }

    /** With a single region to choose from, the phone country code cannot be changed. */
    public boolean isCountryCodeFixed() {
        return RegionManager.getInstance().getRegions().size() == 1;
    }

    public void setSelectedStore(String store) {
        selectedStore = store;
    }

    /** 2 after a logout. */
    public void updateLoginState(int state) {
        loginState = state;
    }

    // --- app settings, kept as the JSON the server sent
    public AppConfig getAppConfig() {
        return appData;
    }

    public void setAppConfig(AppConfig config) {
        appData = config;
    }

    public void saveAppConfigJson(String json) {
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_APP_CONFIG, json).apply();
    }

    /** Reads the saved settings back; without any, an empty config (version 0) is used. */
    public void initAppData() {
        String json = getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_APP_CONFIG, null);
        AppConfig config = null;
        if (json != null) {
            try {
                config = new Gson().fromJson(json, AppConfig.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        appData = (config != null) ? config : new AppConfig();
    }

    // --- social channel being viewed
    public ChannelInfo getChannelInfo() {
        return channelInfo;
    }

    public void setChannelInfo(ChannelInfo info) {
        channelInfo = info;
    }

    // --- chat store, account and session
    public LocalDatabase getChatStore() {
        if (chatStore == null) {
            chatStore = new LocalDatabase(this);
        }
        return chatStore;
    }

    /** Loads the chat account of the signed-in user and opens its chat database. */
    public void setChatUser(UserProfile2 profile) {
        ChatContact contact = getChatStore().loadUser(ChatConnection.getCustomerId(profile));
        if (contact != null) {
            chatContact = contact;
            getChatStore().initChatDb(this, contact);
        }
    }

    public ChatContact getChatContact() {
        return chatContact;
    }

    public ChatContact getCurrentUser() {
        return chatContact;
    }

    public void setChatContact(ChatContact contact) {
        chatContact = contact;
    }

    public void saveChatContact() {
        if (chatContact != null) {
            getChatStore().saveUser(chatContact);
        }
    }

    public void saveChatContact(ChatContact contact) {
        chatContact = contact;
        saveChatContact();
    }

    /** A null contact signs the chat account out: the stored accounts are removed. */
    public void updateChatContact(ChatContact contact) {
        chatContact = contact;
        if (contact == null) {
            getChatStore().clearUsers();
        } else {
            getChatStore().saveUser(contact);
        }
    }

    public ChatSession getChatSession() {
        return chatSession;
    }

    public ChatSession getCurrentSession() {
        return chatSession;
    }

    public void setChatSession(ChatSession session) {
        chatSession = session;
    }

    public void setChatInfo(ChatSession.ChatSessionInfo info) {
        saveChatInfo(info);
    }

    public void saveChatInfo(ChatSession.ChatSessionInfo info) {
        if (info != null) {
            getChatStore().saveCustomer(info);
        }
    }

    /** The messages of the open chat; never null. */
    public ArrayList<ChatMessage> getMessageCache() {
        return messageCache;
    }

    /** The chat was closed: its messages leave the cache. */
    public void closeChat() {
        messageCache.clear();
    }

    public void clearChatCache() {
        messageCache.clear();
    }

    /** After a logout: no chat account or session is left, and the chat database is closed. */
    public void resetChatState() {
        chatSession = null;
        chatContact = null;
        if (chatStore != null) {
            chatStore.closeChatDb();
        }
    }

    public boolean isValidGroup(String group) {
        return !TextUtils.isEmpty(group);
    }

    public ArrayList<ChatRecent> getRecentList() {
        return getChatStore().loadRecents();
    }

    /** A recent chat that should notify counts one more unread message. */
    public void saveRecent(ChatRecent recent, boolean notify) {
        if (notify) {
            recent.unreadCount++;
        }
        getChatStore().saveRecent(recent);
    }

    public ChatConnection.ServerHost getServerHost() {
        if (serverHost == null) {
            serverHost = getChatStore().loadServer();
        }
        return serverHost;
    }

    public void setServerHost(ChatConnection.ServerHost host) {
        serverHost = host;
        getChatStore().saveServer(host);
    }

    // --- received records waiting to be stored or fetched
    public ArrayList<ChatRecordRev> getPendingRecords() {
        return getChatStore().loadRecords();
    }

    public void savePendingRecord(ChatRecordRev record) {
        getChatStore().saveRecord(record);
    }

    public void updatePendingRecord(ChatRecordRev record) {
        getChatStore().updateRecordTimes(record);
    }

    public void removePendingRecord(ChatRecordRev record) {
        getChatStore().deleteRecord(record.id);
    }

    // --- messages waiting to be sent (VoiceRecord)
    /** Stores a message to send and returns its id in the store, -1 when it was not stored. */
    public int indexOfRecord(VoiceRecord record) {
        return getChatStore().insertSend(record);
    }

    public void removeRecord(int id) {
        getChatStore().deleteSend(id);
    }

    /** The server took message id for receiver: its waiting copies are dropped. */
    public void updateRecordValue(int id, String receiver) {
        getChatStore().deleteSendsByChat(id, receiver);
    }

    public ArrayList<VoiceRecord> getVoiceRecords() {
        return getChatStore().loadSends();
    }

    public boolean hasRecordAt(int id) {
        return getChatStore().hasPendingVoice(id);
    }

    // --- stickers
    public ArrayList<StickerManager> getStickerTypes() {
        return getChatStore().loadStickers();
    }

    public void saveStickerTypes(List<StickerManager> list) {
        getChatStore().saveStickers(list);
    }

    // --- wallet registration, kept per wallet number (test numbers apart)
    public boolean isWalletRegistered(String number, boolean test) {
        return getChatStore().hasWallet(number, test);
    }

    public boolean setHidden(String number, boolean test) {
        return getChatStore().hasWallet(number, test);
    }

    public void saveClientId(String number, boolean test) {
        getChatStore().saveWallet(number, test);
    }

    public void setPayCustomerId(String customerId, boolean test) {
        getChatStore().saveWallet(customerId, test);
    }

    public void updateUser(String userId, boolean test) {
        getChatStore().saveWallet(userId, test);
    }

    public void setPayUsername(String phone) {
        getChatStore().saveWallet(phone, false);
    }
}
