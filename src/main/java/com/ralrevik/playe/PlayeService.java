/*
 * Runs as a bound, sticky Android service that sends the app's server requests and turns the
 * replies into state on PlayeApp.instance and calls to the current ChatCallback. Form requests are
 * ApiParam arrays that end with the API credentials. sendRequest starts them as
 * MultipartUploadTask jobs on a five-thread pool, and one of three ResultListeners answers them by
 * dispatching on the request type. URL calls and file downloads run as DownloadTask jobs on
 * JobManager and end in downloadCallback, keyed by task id. onCreate must run first, and the
 * credentials come from requestSync, whose reply leads through registDevice to
 * parseRegisterDevice.
 */
package com.ralrevik.playe;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;
import android.annotation.TargetApi;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.ralrevik.activity.CurrencyActivity;
import com.ralrevik.activity.ExpandableMenuAdapter;
import com.ralrevik.config.model.AppConfig;
import com.ralrevik.customview.GifDecoder;
import com.ralrevik.data.AchievementDataItem;
import com.ralrevik.data.MediaData;
import com.ralrevik.data.ProductData;
import com.ralrevik.data.ProductDetailData;
import com.ralrevik.data.ProductListData;
import com.ralrevik.data.ProductParam;
import com.ralrevik.data.SliderData;
import com.ralrevik.data.SliderListData;
import com.ralrevik.download.DownloadTask;
import com.ralrevik.download.JobManager;
import com.ralrevik.download.MultipartUploadTask;
import com.ralrevik.notification.NotifyData;
import com.ralrevik.order.OrderResult;
import com.ralrevik.order.PaymentMethod;
import com.ralrevik.region2.RegionManager;
import com.ralrevik.storage.ExternalStorageFile;
import com.ralrevik.storage.PlayeDirectory;
import com.ralrevik.helper.SystemProps;
import com.ralrevik.transaction.ExchangeRate;
import com.ralrevik.user.UserProfile2;
import com.google.gson.Gson;
import com.elvalia.mechat.ChatConnection;
import com.elvalia.mechat.CommonUtils;
import com.elvalia.mechat.MeChatApp;
import com.ralrevik.activity.ExpandableMenuAdapter.MenuGroup;
import com.ralrevik.activity.ReferFriendActivity;
import com.ralrevik.activity.TransactionsActivity;
import com.ralrevik.api.body.ApiStringValue;
import com.ralrevik.order.Cart;
import com.ralrevik.order.CartEntry;
import com.ralrevik.daemon.DaemonService;
import com.ralrevik.data.AchievementData;
import com.ralrevik.data.AllGroupData;
import com.ralrevik.data.BrowseStoreData;
import com.ralrevik.data.BrowserStoreListData;
import com.ralrevik.data.ChallengeData;
import com.ralrevik.data.CollectionData;
import com.ralrevik.data.DeliveryInfoData;
import com.ralrevik.data.GamificShippingData;
import com.ralrevik.data.ImageData;
import com.ralrevik.data.MagentoBaseData;
import com.ralrevik.data.MapData;
import com.ralrevik.data.MediaGalleryData;
import com.ralrevik.data.OptionData;
import com.ralrevik.data.Order_items;
import com.ralrevik.data.PopularData;
import com.ralrevik.data.RegistDeviceData;
import com.ralrevik.data.RewardsData;
import com.ralrevik.data.SearchParam;
import com.ralrevik.data.SearchParamEnchanced;
import com.ralrevik.data.SearchResultData;
import com.ralrevik.data.SearchResultEnhancedData;
import com.ralrevik.data.StoreInfo;
import com.ralrevik.data.TransComparator;
import com.ralrevik.data.TransactionItemData;
import com.ralrevik.data.TransactionsData;
import com.ralrevik.data.VideoData;
import com.ralrevik.data.WAREHOUSE;
import com.ralrevik.data.WareHouseData;
import com.ralrevik.data.WareHouseInfo;
import com.ralrevik.data.WishlistData;
import com.ralrevik.download.ApiService;
import com.ralrevik.download.RetrofitFactory;
import com.ralrevik.helper.LocationDecoder;
import com.ralrevik.mime.ApiParam;
import com.ralrevik.playe.api.DportalApiInterface;
import com.ralrevik.user.Address;
import com.google.gson.JsonObject;
import com.elvalia.chat.ChatContact;
import com.elvalia.mechat.MeChatApp.ChatCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import org.apache.http.HttpResponse;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service that does the background tasks such as downloads and device
 * registration.
 *
 * Service that builds API requests and handles their results. It updates the profile in
 * PlayeApp.instance and reports each outcome to a MeChatApp.ChatCallback as 1 for success or 0
 * for failure.
 *
 * Handlers share one signature: HTTP-style result, message, parsed JSON data, request parameter,
 * task id and callback. Each fills PlayeApp or cache state and reports 1 or 0 with a payload.
 *
 * Turns server responses into app state and reports each outcome to the caller's ChatCallback
 * under a fixed message code, with 1 or 200 for success and 0 or the server status for failure.
 */
public class PlayeService
        extends Service {
    /**
     * Shared by every instance and set by the connectivity handling below: true once a mobile or
     * Wi-Fi connection is seen, false when it drops. sendRequest checks it first. While it is
     * false, sendRequest shows the no-network toast and sends nothing. It starts false, so form
     * requests made before the first connectivity event are refused. The DownloadTask paths and
     * the Retrofit calls do not read it.
     */
    public static boolean connected = false;
    /**
     * Handed out by onBind. getService returns this very service object, so a bound caller in the
     * same process calls its methods directly.
     */
    private final PlayeService.LocalBinder binder = new PlayeService.LocalBinder();
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Holds "mobile" or "wifi" from updateNetworkState, or the NetworkInfo type name on devices
     * below API 19. uploadCrashLog sends it as NetworkType and turns null into an empty string
     * first.
     */
    public static String networkType;

    /**
     * Binder returned to clients. It carries no state of its own and only exposes the service
     * instance.
     */
    public class LocalBinder
            extends Binder {
        public PlayeService getService() {
            return PlayeService.this;
        }
    }

    /**
     * Created in onCreate and shared with PlayeManager and ChatConnection. Every DownloadTask in
     * this class is submitted here, and its outcome arrives in downloadCallback. It is null until
     * onCreate has run.
     */
    private JobManager jobManager;
    /**
     * Runs the MultipartUploadTask jobs started by startTask, at most five at a time; further jobs
     * wait in the pool's queue. onDestroy shuts it down.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(5);

    /**
     * Carries a decoded slider image from SliderLoaderThread to the handler: the slider it belongs
     * to, the decoder holding the frames, and the position passed to startSliderLoad.
     */
    public static class SliderEntry {
        public SliderData slider;
        public GifDecoder view;
        public int position;
    }

    /**
     * Created while the service is constructed, which Android does on the main thread, so messages
     * sent from SliderLoaderThread are handled on the main looper. Message 1 carries a
     * SliderEntry. Returning false lets the Handler's own handleMessage run afterwards, and that
     * method does nothing in the base class.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                MeChatApp.ChatCallback cb = PlayeApp.instance.getChatCallback();
                int page = PlayeApp.instance.getCurrentPage();
                // The entry goes to the callback as message 40000 only when a callback exists and
                // the current page is 4. Otherwise nothing will show the image, so its decoder is
                // cleared to free the frames.
                if (cb != null && page == 4) {
                    cb.msgCallback(40000, 1, msg.obj);
                } else {
                    if (msg.obj instanceof SliderEntry) {
                        SliderEntry entry = (SliderEntry) msg.obj;
                        if (entry.view != null) {
                            entry.view.clear();
                        }
                    }
                }

            }
            return false;
        }
    });

    private SdCardReceiver sdCardReceiver;
    private PlayeReceiver playeReceiver;
    /**
     * Set in onCreate. The receivers, the connectivity handling and registerChatUser all use it.
     */
    private ChatConnection chatManager;
    /**
     * Built in onCreate on the same JobManager. refresh, installUpdate and onDestroy go through
     * it.
     */
    private PlayeManager manager;
    /**
     * Static login progress, read through getRequestState. login sets 1 when its request starts.
     * onCustomerInfoResult sets 2 after the customer fetch that follows a login. resetRequestState
     * puts 0 back after any failure along that path.
     */
    private static int requestCount = 0;
    private final String connectivityAction = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * Makes the 401 handling in defaultCallback run once: the first 401 clears the session and
     * calls onSessionExpired, and later 401 replies only return. parseRegisterDevice, and a failed
     * parseChallenge, set it back to false so that the next expiry is handled again.
     */
    private boolean logoutHandled = false;

    /**
     * Reacts to storage broadcasts: MEDIA_UNMOUNTED ends the process, MEDIA_EJECT shows the
     * card-removed toast, and the other actions in its filter are only logged.
     */
    private class SdCardReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    CommonUtils.logDebug("mechatservice ActionSdCardReceiver sAction:" + action);
                    // MOUNTED is skipped first. REMOVED, SHARED and BAD_REMOVAL reach no branch,
                    // because the last test requires EJECT.
                    if (!action.equalsIgnoreCase("android.intent.action.MEDIA_MOUNTED")) {
                        if (action.equalsIgnoreCase("android.intent.action.MEDIA_UNMOUNTED")) {
                            // Ends this process at once. Nothing after this call runs, and
                            // onDestroy is not reached.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        } else if (!action.equalsIgnoreCase("android.intent.action.MEDIA_REMOVED")
                                && !action.equalsIgnoreCase("android.intent.action.MEDIA_SHARED")
                                && action.equalsIgnoreCase("android.intent.action.MEDIA_EJECT")) {
                            PlayeApp.instance.showToast(R.string.STR_SDCARD_PULLOUT);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles two app broadcasts. The avatar action downloads the stored profile's avatar again
     * through cacheUserAvatar. The clear-notify action tells the chat connection to release its
     * store.
     */
    private class PlayeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    CommonUtils.logDebug("playeService PlayeReceiver sAction:" + action);
                    if (action.equalsIgnoreCase("com.ralrevik.playe.download.avatar")) {
                        UserProfile2 profile = PlayeApp.instance.getProfile();
                        // Skipped when there is no profile or the avatar URL is null or empty, so
                        // no download task is made for nothing.
                        if (profile != null && profile.avatarUrl != null && profile.avatarUrl.length() > 0) {
                            cacheUserAvatar(profile.avatarUrl);
                        }
                    } else if (action.equalsIgnoreCase("com.elvalia.mechat.clear.notify")) {
                        // chatManager is set in onCreate after this receiver is registered.
                        // onReceive runs on the main thread once onCreate has returned, so
                        // chatManager is in place here.
                        chatManager.releaseStore();
                    }
                }
            }
        }
    }

    /**
     * Request context for slider calls. It travels as the paramObject of request 400 and comes
     * back to the handler, which copies the group id and name into the SliderListData. Group 1
     * also replaces the app's main slider set.
     */
    class SliderGroupInfo {
        public boolean newActivity;
        public String name;
        public int groupId;
    }

    /**
     * Extra object of request 103, read by onCustomerInfoResult. getAddresses makes it rebuild the
     * stored address list from the reply. failed, set by the login path, makes it register the
     * chat user and move the login state to 2.
     */
    class AddressOptions {
        public boolean getAddresses;
        public boolean failed;
    }
    /**
     * Turns actions on chat notifications into requests. Opening a notification sends 1702,
     * opening a product sends 1704, opening a group loads its sliders as request 400, and
     * dismissing sends 1706. The first three reply through dataCallback, so any callback they
     * produce fires only while the current page is 33.
     */
    ChatConnection.NotifyListener chatListener = new ChatConnection.NotifyListener() {
        @Override
        public void openNotification(NotifyData data) {
            updateCartItemWithListener(data);
        }

        @Override
        public void openProduct(ProductParam param) {
            checkProductAvailabilityAsync(param);
        }

        @Override
        public void openGroup(int groupId) {
            // findCategoryName compares requiredLevel with 100000 plus the group id, so group 7 is
            // looked up as 100007. With no match the title is null, and the request still goes out
            // with that null name.
            int typeAtt = 100000 + groupId;
            String title = findCategoryName(typeAtt);
            getSliderGroup(groupId, title);
        }

        @Override
        public void dismissNotification(int notifyId) {
            removeCartItemById(String.valueOf(notifyId));
        }
    };
    /**
     * Key names for JSON replies. dataCallback reads appKey, categoryIdKey, imageKey,
     * linkGroupIdKey and queryPrefix.
     */
    public final String apiHost = "notification";
    public final String notificationsKey = "notifications";
    public final String messageKey = "message";
    public final String apiPath = "topic";
    public final String appKey = "product_id";
    public final String statusKey = "status";
    public final String categoryIdKey = "category_id";
    public final String dateSentKey = "date_sent";
    public final String mKeyUser = "type";
    public final String entityIdKey = "entity_id";
    public final String customerIdKey = "customer_id";
    public final String linkGroupIdKey = "link_group_id";
    /**
     * The 1702 reply may hold this key as an array of related entries. dataCallback takes the
     * category of the first entry, or falls back to the notification's own category when the value
     * is null.
     */
    public final String queryPrefix = "related_data";
    public final String imageKey = "image";
    /**
     * Static menu tree that findCategoryName searches two levels deep. It starts empty, and this
     * class only reads it.
     */
    public static List<ExpandableMenuAdapter.MenuGroup> categoryNodes = new ArrayList<>();
    /**
     * dataCallback sets this to null when a 1702 reply leads to a category request. The 1703 reply
     * then passes it as the payload of its callback. It starts as an empty string.
     */
    public String pendingAvatarUrl = "";
    /**
     * Listener for the requests that name it: slider groups (400), cached category pages (1703),
     * product checks from notifications (1704) and notification opens (1702). Unlike
     * defaultCallback it does no 401 or 303 session handling, and it skips everything when msg is
     * null. Where it calls back, it does so only while the current page is 33.
     */
    MultipartUploadTask.ResultListener dataCallback = new MultipartUploadTask.ResultListener() {
        @Override
        public void onResult(int type, String msg, Object obj) {
            // 999999999 marks a reply without a usable code. It stays when msg cannot be parsed or
            // has no code.
            int iServerCode = 999999999;
            String sMessage = null;
            Object objData = null;
            Object objResult = obj;
            // The page and callback are read when the reply arrives, not when the request was
            // sent. A reply that arrives after the user left page 33 still updates app state but
            // is not reported.
            int iTaskType = PlayeApp.instance.getCurrentPage();
            MeChatApp.ChatCallback chatcb = PlayeApp.instance.getChatCallback();

            CommonUtils.logDebug("setCallBackMsg iType= " + type + "\n" + "msg=" + msg);

            if (msg != null) {
                try {

                    JSONObject reply = null;
                    try {
                        reply = new JSONObject(msg);
                        // optString returns the code as text, so a numeric code 200 becomes "200".
                        // A missing code gives null and parseInt throws, which is caught below.
                        // The code is read first, so that failure also leaves sMessage and objData
                        // null.
                        iServerCode = Integer.parseInt(optString(reply, "code"));
                        sMessage = optString(reply,
                                "message");

                        objData = reply.get("data");

                    } catch (Exception e) {
                        CommonUtils.logDebug("JSONObject parse error : " + e.getMessage());
                    }

                    // Types not listed end at the default case and are dropped.
                    switch (type) {
                        case 400:
                            try {

                                SliderListData listData = new SliderListData();
                                listData.sliders = new ArrayList<>();

                                // The request must have been sent with a SliderGroupInfo. Any
                                // other object throws here, and the outer catch swallows it
                                // without a callback.
                                SliderGroupInfo groupInfo = (SliderGroupInfo) objResult;
                                listData.group_id = groupInfo.groupId;
                                listData.sName = groupInfo.name;

                                if (iServerCode == 200) {
                                    // A 200 reply must carry an array under data.
                                    JSONArray arr = (JSONArray) objData;
                                    try {
                                        // Each numeric field goes through parseInt, so a slider
                                        // that lacks one throws and ends the loop. The sliders
                                        // parsed before it are still stored below.
                                        for (int i = 0; i < arr.length(); i++) {
                                            JSONObject sObj = (JSONObject) arr.get(i);
                                            SliderData data = new SliderData();
                                            data.slider_id = Integer.parseInt(optString(sObj,
                                                    "slider_id"));
                                            data.type = Integer.parseInt(optString(sObj,
                                                    "type"));
                                            data.img_url = optString(sObj,
                                                    imageKey);
                                            data.product_id = Integer.parseInt(optString(sObj,
                                                    appKey));
                                            data.category_id = Integer.parseInt(optString(sObj,
                                                    categoryIdKey));
                                            data.sort_order = Integer.parseInt(optString(sObj,
                                                    "sort_order"));
                                            data.section = Integer.parseInt(optString(sObj,
                                                    "section"));
                                            data.group_id = Integer.parseInt(optString(sObj,
                                                    "group_id"));
                                            data.store_id = Integer.parseInt(optString(sObj,
                                                    "store_id"));
                                            // link_group_id may be missing and then counts as 0.
                                            data.link_group_id = optInt(sObj,
                                                    linkGroupIdKey, 0);

                                            // Builds the cache file name and path from the URL.
                                            // For example, slider 12 with url x/y/banner.png gets
                                            // the name banner and the path <app
                                            // dir>/slider/banner-png. cacheSliderImage and
                                            // SliderLoaderThread use this path.
                                            data.img_name = resolveName(data.slider_id + "",
                                                    data.img_url);
                                            data.img_path = buildImagePath("slider",
                                                    data.img_name,
                                                    data.img_url);
                                            listData.sliders.add(data);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        CommonUtils.logDebug("parseSlider: " + e.getMessage());
                                    }

                                    // Group 1 replaces the app-wide slider set. Every group, 1
                                    // included, also becomes the current sliderList.
                                    if (listData.group_id == 1) {
                                        PlayeApp.instance.clearSliders();
                                        PlayeApp.instance.setSliders(listData.sliders);
                                    }

                                    PlayeApp.instance.sliderList = listData;

                                    if (chatcb != null && iTaskType == 33) {
                                        chatcb.msgCallback(400, 1, listData.group_id);
                                    }

                                    // Returns so that the failure report below is skipped.
                                    return;
                                }

                                // Non-200 replies report 0 with the server message and leave
                                // sliderList as it was.
                                if (chatcb != null && iTaskType == 33) {
                                    chatcb.msgCallback(400, 0, sMessage);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();

                            }

                            break;
                        case 1702:
                            try {

                                // There is no status check here. A failed reply without data
                                // throws on objData.toString and is caught, and no callback is
                                // sent in either case. The effects of a 1702 reply through this
                                // listener are the category request it may start and clearing
                                // pendingAvatarUrl.
                                JSONObject json = new JSONObject(objData.toString());
                                JSONObject notifications = json.getJSONObject("notification");

                                // -1 means the notification names no category.
                                int categoryId = -1;
                                if (notifications.has(categoryIdKey)) {
                                    categoryId = notifications.getInt(categoryIdKey);
                                }

                                // Without the related key nothing is requested. A null value
                                // requests the notification's own category, and a non-empty array
                                // requests the category of its first element. An empty array
                                // requests nothing.
                                if (json.has(queryPrefix)) {
                                    JSONArray relatedArray = null;
                                    if (!json.isNull(queryPrefix)) {
                                        relatedArray = json.getJSONArray(queryPrefix);
                                    }
                                    if (relatedArray == null) {
                                        pendingAvatarUrl = null;

                                        // Asks for the first page of ten products in that category
                                        // through getCategoryProductsCached. Its reply comes back
                                        // to this listener as 1703.
                                        if (categoryId != -1) {
                                            ProductParam param = new ProductParam();
                                            param.category_id = categoryId;
                                            param.limit = 10;
                                            param.offset = 0;
                                            getCategoryProductsCached(param);
                                        }

                                    } else {
                                        if (relatedArray.length() > 0) {
                                            JSONObject relatedJson = relatedArray.getJSONObject(0);
                                            pendingAvatarUrl = null;
                                            if (relatedJson.has(categoryIdKey)) {
                                                int sectionId = relatedJson.getInt(categoryIdKey);
                                                ProductParam param = new ProductParam();
                                                param.category_id = sectionId;
                                                param.limit = 10;
                                                param.offset = 0;
                                                getCategoryProductsCached(param);
                                            }
                                        }
                                    }

                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            break;
                        case 1703:
                            try {
                                ProductListData retData = new ProductListData();

                                // The ProductParam sent with the request. Its category id is
                                // copied even on failure, and its userObject may hold the list
                                // already shown, for pull-up paging.
                                ProductParam param = (ProductParam) objResult;
                                retData.category_id = param.category_id;
                                int pullType = param.pullType;
                                if (iServerCode == 200) {
                                    ProductListData oldTmpListData = (ProductListData) param.userObject;
                                    JSONObject hotObj = (JSONObject) objData;
                                    try {

                                        retData.store_id = Integer.parseInt(optString(hotObj,
                                                "store_id"));
                                        retData.currency_symbol = optString(hotObj,
                                                "currency_symbol");
                                        retData.currency_code = optString(hotObj,
                                                "currency_code");

                                        JSONArray products = hotObj.getJSONArray("products");
                                        retData.products = new ArrayList<>();

                                        for (int i = 0; i < products.length(); i++) {

                                            JSONObject productObj = (JSONObject) products.get(i);
                                            ProductData productData = new ProductData();
                                            parseProduct(productObj, productData);
                                            retData.products.add(productData);
                                        }

                                        // pull up: append the page when it follows the cached list
                                        if (pullType == 2 && oldTmpListData != null
                                                && oldTmpListData.products != null) {
                                            // Example: with 20 cached products, a pull-up at
                                            // offset 20 appends the page, while one at offset 10
                                            // leaves the cached list unchanged and drops the page.
                                            // Either way the cached list is what gets stored and
                                            // reported.
                                            if (param.offset == oldTmpListData.products.size()) {
                                                oldTmpListData.products.addAll(retData.products);
                                            }
                                        } else {
                                            // Not a pull-up, or nothing cached yet: the fresh page
                                            // becomes the list.
                                            oldTmpListData = retData;
                                        }
                                        retData = oldTmpListData;


                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        CommonUtils.logDebug("parseProductList: " + e.getMessage());
                                    }

                                }

                                // Stored even for a failed reply, so a non-200 answer leaves
                                // productList as an empty ProductListData holding only the
                                // category id.
                                PlayeApp.instance.productList = retData;
                                if (chatcb != null && iTaskType == 33) {
                                    // The status slot carries the category id rather than 1 or 0,
                                    // and the payload is pendingAvatarUrl.
                                    chatcb.msgCallback(1703, retData.category_id, pendingAvatarUrl);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                            break;
                        case 1704:
                            try {

                                ProductDetailData detailData = new ProductDetailData();
                                // productDetail is replaced only after a 200 reply parses
                                // fully. Otherwise the previous detail stays in place.
                                if (iServerCode == 200) {
                                    JSONObject productObj = (JSONObject) objData;
                                    try {
                                        detailData.store_id = Integer.parseInt(optString(productObj,
                                                "store_id"));
                                        detailData.currency_symbol = optString(productObj,
                                                "currency_symbol");
                                        detailData.currency_code = optString(productObj,
                                                "currency_code");
                                        detailData.productDetail = new ProductData();
                                        parseProduct(productObj, detailData.productDetail);

                                        PlayeApp.instance.productDetail = detailData;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        CommonUtils.logDebug("parseProductDetail: " + e.getMessage());
                                    }

                                }

                                // Sent on page 33 as (1704, 1, 1) whatever the server code was, so
                                // the callback learns that a reply came but not whether it
                                // succeeded.
                                if (chatcb != null && iTaskType == 33) {
                                    chatcb.msgCallback(1704, 1, 1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            break;
                        default:
                            return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
    };
    /**
     * Listener for sendRequest calls that name no other one. In order: the 1118 and 1120 replies
     * go to their raw-text parsers, then the JSON envelope is read. A 401 ends the session, a 303
     * resets the account, and 435 replaces the message. Then the type picks one handler, and last,
     * page 2 is told the request finished. The handlers receive the server code, message, data,
     * the request's paramObject, the current page and the callback.
     */
    MultipartUploadTask.ResultListener defaultCallback = new MultipartUploadTask.ResultListener() {
        @Override
        public void onResult(int type, String msg, Object extra) {
            Object objData = null;
            Object objResult = extra;
            int iTaskType = PlayeApp.instance.getCurrentPage();
            MeChatApp.ChatCallback chatcb = PlayeApp.instance.getChatCallback();
            CommonUtils.logDebug("setCallBackMsg iType= " + type + "\n"
                    + "msg=" + msg);
            // 1118 and 1120 replies are not in the usual envelope, so they are parsed from msg
            // itself here. They still pass the envelope checks below. The dispatch switch has no
            // case for them, so they end at its default return.
            switch (type) {
                case 1118:
                    parseGamificShipping(type, msg, objResult, iTaskType, chatcb);
                    break;
                case 1120:
                    parseDeliveryInfo(type, msg, objResult, iTaskType, chatcb);
                    break;
                default:
                    break;
            }

            JSONObject reply = null;

            // Sentinel for "no usable code". Several handlers compare against it, and 100 and
            // 101/115 swap in their own failure text.
            int iServerCode = 999999999;
            String sMessage = null;
            try {
                if (msg != null) {

                    try {
                        reply = new JSONObject(msg);
                        iServerCode = Integer.parseInt(optString(reply, "code"));
                        sMessage = optString(reply,
                                "message");

                        objData = reply.get("data");

                    } catch (Exception e) {
                        CommonUtils.logDebug("JSONObject parse error : " + e.getMessage());
                        // On page 1, a login reply that is not JSON is reported as failed at once.
                        // The sentinel code then still reaches onLoginResult below.
                        if (chatcb != null && (type == 115 || type == 101) && iTaskType == 1) {
                            chatcb.msgCallback(101, 0, getText(R.string.STR_LOGIN_FAILURE));
                        }

                    }

                } else {
                    iServerCode = 999999999;
                }
                // Session gone: the first 401 clears the session and account cache and opens the
                // login screen through onSessionExpired. The method returns for every 401, so no
                // handler and no page 2 notice follow.
                if (iServerCode == 401) {
                    if (!logoutHandled) {
                        PlayeApp.instance.clearSession();
                        PlayeApp.instance.clearAccountCache();
                        onSessionExpired();
                        logoutHandled = true;
                    }
                    return;
                } else if (iServerCode == 435) {
                    sMessage = getResources().getString(R.string.STR_ERROR_USE_SAME_NUMBER);
                }


                // A 303 stops every request type here. With the app in front, the account and
                // profile are cleared and the chat socket is closed. The login screen then opens,
                // with the server message kept as the error. In the background the reply is simply
                // dropped.
                if (iServerCode == 303) {

                    boolean isForeground = SystemProps.isAppInForeground(PlayeService.this);
                    if (isForeground) {
                        PlayeApp.instance.resetAccount();
                        PlayeApp.instance.setErrorMessage(sMessage);
                        PlayeApp.instance.clearProfile();
                        getMechatManager().closeSocket();
                        Intent intent = new Intent(PlayeService.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PlayeUtils.debugLog("[dev] SERVER_CODE_INVALID_ACCOUNT  test");
                        startActivity(intent);
                    }
                    return;
                }

                // Each case forwards the parsed reply to one handler. The request types match the
                // ones in buildUrl.
                switch (type) {
                    case 100:
                        // No usable code: the failure text is put in so the register screen has a
                        // message to show.
                        if (iServerCode == 999999999) {
                            sMessage = getText(R.string.STR_REGEDIT_FAILTURE).toString();
                        }
                        onRegisterResult(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 101:
                    case 115:
                        if (iServerCode == 999999999) {
                            sMessage = getText(R.string.STR_LOGIN_FAILURE).toString();
                        }
                        onLoginResult(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 102:
                        onLogoutResult(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 103:
                        onCustomerInfoResult(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 104:
                        onSaveResult(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 106:
                        parseAllGroups(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 107:
                        onSessionResult(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 109:
                        onProfileUpdateResult(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 110:
                        onActivateResult(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 111:
                        // On a 200 reply to a password change, the pending nickname becomes the
                        // real one before onProfileUpdateResult stores the profile. For example,
                        // newNickname abc moves to nickname, and newNickname becomes null.
                        if (extra != null && extra instanceof UserProfile2) {
                            UserProfile2 profile = (UserProfile2) extra;
                            if (iServerCode == 200) {
                                if (profile.newNickname != null && profile.newNickname.length() > 0) {
                                    profile.nickname = profile.newNickname;
                                    profile.newNickname = null;
                                }
                            }
                        }
                        onProfileUpdateResult(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 200:
                        onWishlistResult(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 201:
                        onProductResult(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 202:
                        onDeleteResult(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 300:
                        parseAchievements(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 301:
                        parseRewards(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 303:
                        parseCollection(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 304:
                        ignoreResponse(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 305:
                        parseRewardPoints(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 400:
                        parseSliders(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 500:
                        parseProductList(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 501:
                    case 503:
                        parseProductDetailList(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 600:
                        parseProductDetail2(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 601:
                        parsePopularList(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 602:
                        parseSearchResult(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 700:
                        parseBrowseStore(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 800:
                        parseChallenge(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 801:
                        parseRegisterDevice(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 900:
                        parseTransactions(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 901:
                        parseTransactionDetail(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1000:
                        parseCreateAddress(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1001:
                        parseUpdateAddress(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1002:
                        parseRemoveAddress(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    // Cart requests pass their type on as the message code, so the callback hears
                    // 1100, 1117 or 1119 for the request it made.
                    case 1100:
                        parseCartTotals(type, iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1101:
                        parseShippingFee(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1102:
                        parseOrderTotals(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1103:
                        parseChannelList(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1104:
                        parsePaymentResult(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1105:
                        parseCheckoutStatus(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1106:
                        notifyStatus(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1107:
                        parseWarehouses(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    // Replies to 1108 are accepted and ignored.
                    case 1108:
                        break;
                    case 1109:
                        notifyPaymentStatus(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1113:
                        parseBooleanResult(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1117:
                    case 1119:
                        parseCartTotals(type, iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1300:
                        parseReferFriendInfo(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1301:
                        parseInvites(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1302:
                        parseAccountBalance(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1303:
                        notifyPointsStatus(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1600:
                        handleSyncTime(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1700:
                        relayResponse1700(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;

                    case 1701:
                        relayResponse1701(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1702:
                        relayResponse1702(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1703:
                        parseProductListByCategory(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1704:
                        parseProductDetail(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1706:
                        notifyFailure(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1802:
                        parseAllStores(type, iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1900:
                        parseTermsHtml(type, iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    // Other types return here, so they also skip the page 2 notice.
                    default:
                        return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after any handler ran, even one that threw, but not after the early returns
            // above. Page 2 hears (2, false).
            if (chatcb != null && iTaskType == 2) {
                chatcb.msgCallback(2, false);
            }

        }
    };
    /**
     * Only logs the upload progress.
     */
    MultipartUploadTask.ProgressListener progressListener = new MultipartUploadTask.ProgressListener() {
        @Override
        public void onProgress(int type, Integer percent, Object extra) {
            CommonUtils.logDebug("percent:" + percent.intValue());
        }
    };
    MultipartUploadTask.ResultListener uploadDoneCallback = new MultipartUploadTask.ResultListener() {
        @Override
        public void onResult(int type, String msg, Object extra) {
            // For type 1200 the pending flag is cleared and the uploaded file deleted, whatever
            // the reply says; without a reply (msg null: not sent) the log is kept for the next try.
            if (type == 1200) {
                // uploadCrashLog set this to true before sending. It is cleared as soon as the
                // upload ends.
                PlayeApp.instance.setUploadPending(false);
                String path = PlayeApp.instance.getUploadFilePath();
                ExternalStorageFile file = new ExternalStorageFile(path, true);
                if (msg != null && file.exists()) {
                    file.delete();
                }
            }
        }
    };
    /**
     * Shared pattern for file downloads: state 0 means the download finished into
     * task.directory/task.fileName, and other states send nothing. Temp files under 10 bytes are
     * discarded. So are files shorter than a known contentLength; a contentLength of 0 or less
     * skips that check. JobManager reports a finished task through onError (state 0 or 1), as
     * AppUpdater reads it; onComplete only ticks the progress of cancelled tasks.
     */
    private DownloadTask.DownloadListener downloadCallback = new DownloadTask.DownloadListener() {
        // Finished tasks are handled in onError below; this hook does nothing.
        @Override
        public void onComplete(int state, Object extra, Object taskObj) {}

        /** JobManager reports every finished task here, with state 0 on success. */
        @Override
        public void onError(int state, Object extra, Object taskObj) {
            // Per-branch results: result is the payload, code is the status for branches that
            // start from 0, and errorCode is the status for those that start from 3 and lower it
            // on success.
            Object result = null;
            int code = 0;
            int errorCode = 3;
            // The task id chosen when the DownloadTask was made picks the branch. extra is the
            // object given to its constructor.
            DownloadTask task = (DownloadTask) taskObj;
            MeChatApp.ChatCallback cb = PlayeApp.instance.getChatCallback();
            int page = PlayeApp.instance.getCurrentPage();
            // Slider image: a finished download is first written to a temp file, then copied over
            // slider.img_path. The temp file is removed in every outcome of a finished download.
            if (task.taskId == 20100) {
                SliderData slider = (SliderData) extra;
                if (state == 0) {
                    ExternalStorageFile tmpFile = new ExternalStorageFile(task.directory, task.fileName, true);
                    // A file under 10 bytes is taken as an empty or error answer and dropped.
                    if (tmpFile.length() < 10L) {
                        tmpFile.delete();
                    } else {
                        CommonUtils.logDebug("[slider_image]contentLen:" + task.totalSize + " fileLen:"
                                + tmpFile.length());
                        // The download is incomplete when the server's length is larger, for
                        // example 5000 announced and 4000 on disk. A length of 0 or less means
                        // none was announced, and it is not checked.
                        if (task.totalSize > 0L && task.totalSize > tmpFile.length()) {
                            tmpFile.delete();
                        } else {
                            // The old cached image is removed first so that the copy writes a
                            // fresh file.
                            ExternalStorageFile destFile = new ExternalStorageFile(slider.img_path, true);
                            if (destFile.exists()) {
                                destFile.delete();
                            }
                            try {
                                // A failed copy removes both files and returns without any
                                // callback.
                                CommonUtils.copyFile(tmpFile, destFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                                tmpFile.delete();
                                destFile.delete();
                                return;
                            }
                            CommonUtils.logDebug("new size:" + destFile.length());
                            // The copy is checked by size. A shorter destination means a partial
                            // copy, and both files are removed.
                            if (destFile.length() < tmpFile.length()) {
                                tmpFile.delete();
                                destFile.delete();
                            } else {
                                // Only pages 4 and 7 hear about it, as message 401 with the
                                // slider's section in the status slot and the slider as payload.
                                if (cb != null && (page == 4 || page == 7)) {
                                    cb.msgCallback(401, slider.section, slider);
                                }
                                tmpFile.delete();
                            }
                        }
                    }
                }
            } else if (task.taskId == 20102) {
                // Product media: the same temp-file steps as the slider branch, with
                // media.img_path as the destination.
                MediaData media = (MediaData) extra;
                if (state == 0) {
                    ExternalStorageFile tmpFile = new ExternalStorageFile(task.directory, task.fileName, true);
                    if (tmpFile.length() < 10L) {
                        tmpFile.delete();
                    } else if (task.totalSize > 0L && task.totalSize > tmpFile.length()) {
                        tmpFile.delete();
                    } else {
                        ExternalStorageFile destFile = new ExternalStorageFile(media.img_path, true);
                        if (destFile.exists()) {
                            destFile.delete();
                        }
                        try {
                            CommonUtils.copyFile(tmpFile, destFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                            tmpFile.delete();
                            destFile.delete();
                            return;
                        }
                        if (destFile.length() < tmpFile.length()) {
                            tmpFile.delete();
                            destFile.delete();
                        } else {
                            // Message 502 reaches only the ten pages listed here.
                            if (cb != null && (page == 11 || page == 12 || page == 26 || page == 14 || page == 15
                                    || page == 16 || page == 17 || page == 23 || page == 24 || page == 13)) {
                                cb.msgCallback(502, 1, media);
                            }
                            tmpFile.delete();
                        }
                    }
                }
            } else if (task.taskId == 20110) {
                // Achievement icon: the final file is placed in the task's directory and named
                // after the icon URL. The temp name came from getFileName plus .tmp.
                AchievementDataItem item = (AchievementDataItem) extra;
                if (state == 0) {
                    ExternalStorageFile tmpFile = new ExternalStorageFile(task.directory, task.fileName, true);
                    if (tmpFile.length() < 10L) {
                        tmpFile.delete();
                    } else if (task.totalSize > 0L && task.totalSize > tmpFile.length()) {
                        tmpFile.delete();
                    } else {
                        ExternalStorageFile destFile = new ExternalStorageFile(task.directory,
                                CommonUtils.fileNameFromUrl(item.icon), true);
                        if (destFile.exists()) {
                            destFile.delete();
                        }
                        try {
                            CommonUtils.copyFile(tmpFile, destFile);
                        } catch (Exception e) {
                            e.printStackTrace();
                            tmpFile.delete();
                            destFile.delete();
                            return;
                        }
                        if (destFile.length() < tmpFile.length()) {
                            tmpFile.delete();
                            destFile.delete();
                        } else {
                            // Page 18 hears it as message 302 with the achievement item.
                            if (cb != null && page == 18) {
                                cb.msgCallback(302, 1, item);
                            }
                            tmpFile.delete();
                        }
                    }
                }
            } else if (task.taskId == 24000) {
                // Plain URL image: extra is the URL string given to cacheUrlImage, and the final
                // file is named after it.
                String url = extra.toString();
                if (state == 0) {
                    ExternalStorageFile tmpFile = new ExternalStorageFile(task.directory, task.fileName, true);
                    if (tmpFile.length() < 10L) {
                        tmpFile.delete();
                    } else if (task.totalSize > 0L && task.totalSize > tmpFile.length()) {
                        tmpFile.delete();
                    } else {
                        ExternalStorageFile destFile = new ExternalStorageFile(task.directory,
                                CommonUtils.fileNameFromUrl(url), true);
                        if (destFile.exists()) {
                            destFile.delete();
                        }
                        try {
                            CommonUtils.copyFile(tmpFile, destFile);
                        } catch (Exception e) {
                            e.printStackTrace();
                            tmpFile.delete();
                            destFile.delete();
                            return;
                        }
                        if (destFile.length() < tmpFile.length()) {
                            tmpFile.delete();
                            destFile.delete();
                        } else {
                            // Page 12 gets message 1705 with the final file path, not the media
                            // object.
                            if (cb != null && page == 12) {
                                cb.msgCallback(1705, 1, destFile.getPath());
                            }
                            tmpFile.delete();
                        }
                    }
                }
            } else if (task.taskId == 22000) {
                // Detail image: the final file is named media.img_name inside the task directory,
                // and page 20 hears it as message 603.
                MediaData media = (MediaData) extra;
                if (state == 0) {
                    ExternalStorageFile tmpFile = new ExternalStorageFile(task.directory, task.fileName, true);
                    if (tmpFile.length() < 10L) {
                        tmpFile.delete();
                    } else if (task.totalSize > 0L && task.totalSize > tmpFile.length()) {
                        tmpFile.delete();
                    } else {
                        ExternalStorageFile destFile = new ExternalStorageFile(task.directory, media.img_name, true);
                        if (destFile.exists()) {
                            destFile.delete();
                        }
                        try {
                            CommonUtils.copyFile(tmpFile, destFile);
                        } catch (Exception e) {
                            e.printStackTrace();
                            tmpFile.delete();
                            destFile.delete();
                            return;
                        }
                        if (destFile.length() < tmpFile.length()) {
                            tmpFile.delete();
                            destFile.delete();
                        } else {
                            if (cb != null && page == 20) {
                                cb.msgCallback(603, 1, media);
                            }
                            tmpFile.delete();
                        }
                    }
                }
            } else if (task.taskId == 20104) {
                // Other media: the final file is named after media.img_url, and page 11 hears it
                // as message 504.
                MediaData media = (MediaData) extra;
                if (state == 0) {
                    ExternalStorageFile tmpFile = new ExternalStorageFile(task.directory, task.fileName, true);
                    if (tmpFile.length() < 10L) {
                        tmpFile.delete();
                    } else if (task.totalSize > 0L && task.totalSize > tmpFile.length()) {
                        tmpFile.delete();
                    } else {
                        ExternalStorageFile destFile = new ExternalStorageFile(task.directory,
                                CommonUtils.fileNameFromUrl(media.img_url), true);
                        if (destFile.exists()) {
                            destFile.delete();
                        }
                        try {
                            CommonUtils.copyFile(tmpFile, destFile);
                        } catch (Exception e) {
                            e.printStackTrace();
                            tmpFile.delete();
                            destFile.delete();
                            return;
                        }
                        if (destFile.length() < tmpFile.length()) {
                            tmpFile.delete();
                            destFile.delete();
                        } else {
                            if (cb != null && page == 11) {
                                cb.msgCallback(504, 1, media);
                            }
                            tmpFile.delete();
                        }
                    }
                }
            } else if (task.taskId == 20103) {
                // User avatar: extra is the file name taken from the avatar URL, and the file goes
                // to the .user folder under the app directory. A null name skips everything.
                if (state == 0) {
                    String avatarName = (String) extra;
                    if (avatarName != null) {
                        ExternalStorageFile tmpFile = new ExternalStorageFile(task.directory, task.fileName, true);
                        if (tmpFile.length() < 10L) {
                            tmpFile.delete();
                        } else if (task.totalSize > 0L && task.totalSize > tmpFile.length()) {
                            tmpFile.delete();
                        } else {
                            ExternalStorageFile destFile = new ExternalStorageFile(
                                    PlayeDirectory.ensurePlayeDir() + "/.user", avatarName, true);
                            if (destFile.exists()) {
                                destFile.delete();
                            }
                            try {
                                CommonUtils.copyFile(tmpFile, destFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                                tmpFile.delete();
                                destFile.delete();
                                return;
                            }
                            if (destFile.length() < tmpFile.length()) {
                                tmpFile.delete();
                                destFile.delete();
                            } else {
                                // Message 108 goes to whatever page is current, with no payload.
                                if (cb != null) {
                                    cb.msgCallback(108, 1, null);
                                }
                                tmpFile.delete();
                            }
                        }
                    }
                }
            } else if (task.taskId == 1100) {
                // Cart upload from sendProductOrder: the server's reply was saved in the cache
                // directory under the task's fileId and is read back as text.
                if (state == 0) {
                    ExternalStorageFile responseFile = new ExternalStorageFile(JobManager.cacheDir,
                            String.valueOf(task.fileId), true);
                    responseFile.open();
                    // readContent needs the open call before it and the close call after it.
                    String response = responseFile.readContent();
                    responseFile.close();
                    try {
                        CommonUtils.logDebug(response);
                        JSONObject object = new JSONObject(response);
                        int serverCode = Integer.parseInt(optString(object, "code"));
                        String message = optString(object, "message");
                        Object data = object.get("data");
                        // The task id 1100 becomes the message code for parseCartTotals. extra is
                        // the product list that was sent, which parseCartTotals uses to set
                        // currencies.
                        parseCartTotals(task.taskId, serverCode, message, data, extra, page, cb);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reached on a failed download or a reply that is not JSON. Pages 23 and 24 get
                // the sentinel code.
                if (cb != null && (page == 23 || page == 24)) {
                    cb.msgCallback(1100, 999999999, null);
                }
            } else if (task.taskId == 23001) {
                // Signup check from sendLocationQuery: extra is its from argument, and 1 there
                // reloads the wallet history after success. Success needs a reply with code 1 and
                // a stored profile; the profile is then marked verified and saved. state 3 reports
                // failure.
                int activateType = (Integer) extra;
                if (state == 0) {
                    File file = new File(JobManager.cacheDir, String.valueOf(task.fileId));
                    if (file.exists()) {
                        String response = CommonUtils.readFileText(file);
                        if (response != null) {
                            try {
                                CommonUtils.logDebug(response);
                                UserProfile2 profile = null;
                                // A missing code makes parseInt throw, and the outer catch turns
                                // that into state 3.
                                if (Integer.parseInt(optString(new JSONObject(response), "code")) == 1) {
                                    profile = PlayeApp.instance.getProfile();
                                }
                                if (profile == null) {
                                    state = 3;
                                } else {
                                    try {
                                        profile.verified = true;
                                        PlayeApp.instance.updateUser(profile.customerId, false);
                                        if (extra instanceof Integer && activateType == 1) {
                                            reloadWallet();
                                        }
                                    } catch (Exception e) {
                                        // the server already confirmed, so the result stays a success
                                    }
                                    state = 0;
                                }
                            } catch (Exception e) {
                                state = 3;
                            }
                        }
                    } else {
                        state = 3;
                    }
                }
                // Pages 24 and 29 hear the final state together with the original extra.
                if (cb != null && (page == 24 || page == 29)) {
                    cb.msgCallback(task.taskId, state, extra);
                }
            } else if (task.taskId == 23000) {
                // The reply must read OK, in any letter case, for status 0. Other text or a
                // missing file gives 3. A failed download passes its state through, and text that
                // cannot be read keeps the download state.
                if (state == 0) {
                    File file = new File(JobManager.cacheDir, String.valueOf(task.fileId));
                    if (!file.exists()) {
                        code = 3;
                    } else {
                        String response = CommonUtils.readFileText(file);
                        if (response != null) {
                            if (!response.equalsIgnoreCase("OK")) {
                                code = 3;
                            }
                        } else {
                            code = state;
                        }
                    }
                } else {
                    code = state;
                }
                if (cb != null && page == 24) {
                    cb.msgCallback(23000, code, extra);
                }
            } else if (task.taskId == 30000) {
                // Cell location: the raw bytes of the reply go to page 23 with status 1. A failed
                // download or a missing file sends status 0 and null.
                if (state == 0) {
                    File file = new File(JobManager.cacheDir, String.valueOf(task.fileId));
                    if (file.exists()) {
                        result = CommonUtils.readFileData(file);
                        code = 1;
                    }
                }
                if (cb != null && page == 23) {
                    cb.msgCallback(30000, code, result);
                }
            } else if (task.taskId != 1400 && task.taskId != 1403 && task.taskId != 1404
                    && task.taskId != 1405 && task.taskId != 113 && task.taskId != 1111) {
                // Tasks 1400, 1403, 1404, 1405, 113 and 1111 skip this chain and are handled by
                // the last else. 1401, 1407 and 1408 hand the task object itself, not the reply
                // text, to page 29.
                if (task.taskId == 1401) {
                    if (cb != null && page == 29) {
                        cb.msgCallback(task.taskId, state, task);
                    }
                } else if (task.taskId == 1407) {
                    if (cb != null && page == 29) {
                        cb.msgCallback(task.taskId, state, task);
                    }
                } else if (task.taskId == 1408) {
                    if (cb != null && page == 29) {
                        cb.msgCallback(task.taskId, state, task);
                    }
                } else if (task.taskId == 1402) {
                    // Payment channels: the reply is a JSON array turned into PaymentMethod items,
                    // and an id that does not parse becomes -1. A missing file sets state 3, and
                    // without a reply the payload stays null.
                    String response;
                    if (state == 0) {
                        File file = new File(JobManager.cacheDir, String.valueOf(task.fileId));
                        if (file.exists()) {
                            response = CommonUtils.readFileText(file);
                        } else {
                            response = null;
                            state = 3;
                        }
                    } else {
                        response = null;
                    }
                    // A reply of one character or less is not parsed. A parse error keeps the
                    // items read so far.
                    if (response != null && response.length() > 1) {
                        ArrayList<PaymentMethod> list = new ArrayList<>();
                        result = list;
                        try {
                            JSONArray array = new JSONArray(response);
                            for (int idx = 0; idx < array.length(); idx++) {
                                JSONObject jsonObject = array.getJSONObject(idx);
                                PaymentMethod method = new PaymentMethod();
                                method.id = PlayeUtils.parseIntSafe(optString(jsonObject, "id"), -1);
                                method.currency = optString(jsonObject, "currency");
                                method.url = optString(jsonObject, "url");
                                method.title = optString(jsonObject, "title");
                                method.webUrl = optString(jsonObject, "wurl");
                                list.add(method);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (cb != null && page == 29) {
                        cb.msgCallback(1402, state, result);
                    }
                } else if (task.taskId == 1110) {
                    // Pay reply: kept as raw text in PlayeApp.instance.payUrlResult. Page 24 gets
                    // only the state.
                    if (state == 0) {
                        File file = new File(JobManager.cacheDir, String.valueOf(task.fileId));
                        if (file.exists()) {
                            String response = CommonUtils.readFileText(file);
                            // The raw pay answer is stored unparsed; CheckOutActivity reads it on 1110.
                            PlayeApp.instance.payUrlResult = response;
                        } else {
                            state = 3;
                        }
                    }
                    if (cb != null && page == 24) {
                        cb.msgCallback(task.taskId, state, null);
                    }
                } else if (task.taskId == 114) {
                    // Account bind: bound is cleared first and set again only when the reply's
                    // code is 0. A missing code counts as 1, which means not bound. Page 1 gets
                    // the state.
                    UserProfile2 profile = PlayeApp.instance.getProfile();
                    profile.bound = false;
                    if (state == 0) {
                        File file = new File(JobManager.cacheDir, String.valueOf(task.fileId));
                        if (file.exists()) {
                            String response = CommonUtils.readFileText(file);
                            CommonUtils.logDebug("bind callback string:" + response);
                            try {
                                JSONObject object = new JSONObject(response);
                                int bindCode = optInt(object, "code", 1);
                                optString(object, "status");
                                optString(object, "description");
                                if (bindCode == 0) {
                                    profile.bound = true;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                state = 3;
                            }
                        } else {
                            state = 3;
                        }
                    }
                    if (cb != null && page == 1) {
                        cb.msgCallback(task.taskId, state, null);
                    }
                } else if (task.taskId == 1112) {
                    // Wallet unlock: the reply's code, 0 when absent, is stored on the OrderResult
                    // passed as extra. A parse error or a missing file gives 3, and a failed
                    // download passes its state through. Page 24 gets the status and the order.
                    if (state == 0) {
                        File file = new File(JobManager.cacheDir, String.valueOf(task.fileId));
                        if (file.exists()) {
                            String response = CommonUtils.readFileText(file);
                            try {
                                JSONObject object = new JSONObject(response);
                                int unlockCode = optInt(object, "code", 0);
                                optString(object, "description");
                                ((OrderResult) extra).unlockWalletCode = unlockCode;
                                PlayeUtils.debugLog("iUnlockWalletCode iUnlockWalletCode:" + unlockCode);
                            } catch (JSONException e) {
                                code = 3;
                                e.printStackTrace();
                            }
                        } else {
                            code = 3;
                        }
                    } else {
                        code = state;
                    }
                    if (cb != null && page == 24) {
                        cb.msgCallback(task.taskId, code, extra);
                    }
                } else if (task.taskId == 1406) {
                    // Wallet limit check: extra is the requested amount. errorCode starts at 3,
                    // and a reply code other than 1 or a parse problem makes it 1.
                    String amount = (String) extra;
                    if (state == 0) {
                        File file = new File(JobManager.cacheDir, String.valueOf(task.fileId));
                        if (!file.exists()) {
                            errorCode = 1;
                        } else {
                            String response = CommonUtils.readFileText(file);
                            try {
                                JSONObject object = new JSONObject(response);
                                int topupCode = optInt(object, "code", 1);
                                optString(object, "status");
                                optString(object, "description");
                                if (topupCode != 1) {
                                    errorCode = 1;
                                } else {
                                    float requested = PlayeUtils.parseFloatSafe(amount);
                                    String allowed = optString(object, "amountcantopup");
                                    // If the server allows less than was asked, the allowed amount
                                    // is sent back and the status stays 3; otherwise the status is
                                    // the download state, 0. Example: asking 100 with
                                    // amountcantopup 60 reports 3 and 60, while 150 allowed
                                    // reports 0 and 100.
                                    if (PlayeUtils.parseFloatSafe(allowed) < requested) {
                                        amount = allowed;
                                    } else {
                                        errorCode = state;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                errorCode = 1;
                            }
                        }
                    } else {
                        errorCode = state;
                    }
                    if (cb != null && page == 29) {
                        cb.msgCallback(task.taskId, errorCode, amount);
                    }
                } else if (task.taskId == 1500) {
                    // A failed download or a missing file leaves the stored currency list as it
                    // was.
                    if (state == 0) {
                        File file = new File(JobManager.cacheDir, String.valueOf(task.fileId));
                        if (file.exists()) {
                            String response = CommonUtils.readFileText(file);
                            try {
                                ArrayList<CurrencyActivity.CurrencyInfo> list = new ArrayList<>();
                                JSONArray array = new JSONArray(response);
                                for (int idx = 0; idx < array.length(); idx++) {
                                    JSONObject jsonObject = array.getJSONObject(idx);
                                    CurrencyActivity.CurrencyInfo item = new CurrencyActivity.CurrencyInfo();
                                    // Every currency gets the current region's id as its index. The
                                    // list is saved only if the whole array parses, and no
                                    // callback is sent.
                                    item.index = RegionManager.getInstance().getRegion().regionId;
                                    item.name = optString(jsonObject, "title");
                                    item.code = optString(jsonObject, "code");
                                    item.symbol = optString(jsonObject, "symbol");
                                    item.rate = optString(jsonObject, "rate");
                                    list.add(item);
                                }
                                PlayeApp.instance.setCurrencyList(list);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (task.taskId != 1114 && task.taskId != 1116) {
                    // 1114 and 1116 go to the last else of the enclosing chain, and 1800 and 1801
                    // go to the else that follows here.
                    if (task.taskId != 1800 && task.taskId != 1801) {
                        // Delivery data: when the reply names a product and a price under GAMIFIC,
                        // the cart is sent again with that item forced in, and no callback is made
                        // here. Otherwise any callback hears the status, 3 by default or the
                        // failed state, and the raw reply if one was read.
                        if (task.taskId == 1118) {
                            if (state == 0) {
                                File file = new File(JobManager.cacheDir, String.valueOf(task.fileId));
                                if (file.exists()) {
                                    String response = CommonUtils.readFileText(file);
                                    result = response;
                                    if (!TextUtils.isEmpty(response)) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(response).getJSONObject("GAMIFIC");
                                            String pid = optString(jsonObject, "PID");
                                            String price = optString(jsonObject, "PRICE");
                                            String qty = optString(jsonObject, "QTY");
                                            // The reply's PRICE and QTY become the forced item's
                                            // price and quantity. A PID that does not parse
                                            // becomes 0.
                                            if (!TextUtils.isEmpty(pid) && !TextUtils.isEmpty(price)) {
                                                sendProductOrderWithArgs((ArrayList) extra,
                                                        PlayeUtils.parseIntOrDefault(pid, 0), price, qty);
                                                errorCode = 0;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } else {
                                errorCode = state;
                            }
                            if (errorCode != 0 && cb != null) {
                                cb.msgCallback(task.taskId, errorCode, result);
                            }
                        } else if (task.taskId == 1121) {
                            // Exchange rate: a reply with code 200 yields an ExchangeRate from
                            // data.to, and the status is code, which is still 0. Any other code
                            // gives 3, and an exception keeps 3 with whatever result was set.
                            // Whatever page is current hears it.
                            if (state == 0) {
                                File file = new File(JobManager.cacheDir, String.valueOf(task.fileId));
                                if (file.exists()) {
                                    String response = CommonUtils.readFileText(file);
                                    try {
                                        JSONObject object = new JSONObject(response);
                                        if (optInt(object, "code", 0) != 200) {
                                            errorCode = 3;
                                        } else {
                                            JSONObject to = object.getJSONObject("data").getJSONObject("to");
                                            ExchangeRate converted = new ExchangeRate();
                                            result = converted;
                                            converted.amount = to.getString("amount");
                                            converted.currency = to.getString("currency");
                                            errorCode = code;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                errorCode = state;
                            }
                            if (cb != null) {
                                cb.msgCallback(task.taskId, errorCode, result);
                            }
                        } else if (task.taskId == 1122 && state == 0) {
                            // App config: parsed with Gson and stored, together with its raw JSON,
                            // when none is stored or the version differs. There is no callback,
                            // and a failed download is ignored.
                            File file = new File(JobManager.cacheDir, String.valueOf(task.fileId));
                            if (file.exists()) {
                                String response = CommonUtils.readFileText(file);
                                if (!TextUtils.isEmpty(response)) {
                                    AppConfig config = new Gson().fromJson(response, AppConfig.class);
                                    AppConfig current = PlayeApp.instance.getAppConfig();
                                    if (current == null || current.version != config.version) {
                                        PlayeApp.instance.setAppConfig(config);
                                        PlayeApp.instance.saveAppConfigJson(response);
                                    }
                                }
                            }
                        }
                    } else {
                        // Store list and store choice: the raw reply text goes to whatever page is
                        // current. A missing file sets state 3.
                        if (state == 0) {
                            File file = new File(JobManager.cacheDir, String.valueOf(task.fileId));
                            if (file.exists()) {
                                result = CommonUtils.readFileText(file);
                            } else {
                                state = 3;
                            }
                        }
                        if (cb != null) {
                            cb.msgCallback(task.taskId, state, result);
                        }
                    }
                } else {
                    // 1114 and 1116: the raw reply text goes to pages 24 and 29.
                    if (state == 0) {
                        File file = new File(JobManager.cacheDir, String.valueOf(task.fileId));
                        if (file.exists()) {
                            result = CommonUtils.readFileText(file);
                        } else {
                            state = 3;
                        }
                    }
                    if (cb != null && (page == 24 || page == 29)) {
                        cb.msgCallback(task.taskId, state, result);
                    }
                }
            } else {
                // Tasks 1400, 1403, 1404, 1405, 113 and 1111: the reply is read as text, and a
                // missing file sets state 3.
                String response;
                if (state == 0) {
                    File file = new File(JobManager.cacheDir, String.valueOf(task.fileId));
                    if (file.exists()) {
                        response = CommonUtils.readFileText(file);
                    } else {
                        response = null;
                        state = 3;
                    }
                } else {
                    response = null;
                }
                // 113 is reported to page 1 here and, by the check below, to page 29 as well.
                if (task.taskId == 113 && cb != null && page == 1) {
                    cb.msgCallback(task.taskId, state, response);
                }
                // 1400 and 1111 reach page 24 as well as page 29. 113, 1403, 1404 and 1405 reach
                // page 29 only.
                if (task.taskId != 1400 && task.taskId != 1111) {
                    if (cb != null && page == 29) {
                        cb.msgCallback(task.taskId, state, response);
                    }
                } else if (cb != null && (page == 29 || page == 24)) {
                    cb.msgCallback(task.taskId, state, response);
                }
            }
        }
    };

    /**
     * Login progress: 0 means idle or failed, 1 means a login is in flight, and 2 means the
     * customer data fetched after login has been stored.
     */
    public static int getRequestState() {
        return requestCount;
    }

    static void setRequestState(int state) {
        requestCount = state;
    }

    /**
     * Called whenever a step of the login path fails.
     */
    public static void resetRequestState() {
        requestCount = 0;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        CommonUtils.logDebug("service onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        CommonUtils.logDebug("service onBind");
        return binder;
    }

    /**
     * Undoes onCreate: the three receivers are unregistered, the manager is detached, and the
     * request pool is shut down. Shutdown lets tasks already started run to the end but accepts no
     * new ones.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(sdCardReceiver);
        unregisterReceiver(playeReceiver);
        manager.detach(this);
        executor.shutdown();
    }

    /**
     * Registers the receivers, then builds JobManager, PlayeManager and ChatConnection, creates
     * the cache folders and logs the chat user in. The receivers use chatManager, which is set
     * later in this method. Their onReceive runs on the main thread after onCreate returns, so
     * chatManager is ready by then.
     */
    @Override
    public void onCreate() {
        // startService on a service that is already running only delivers another onStartCommand
        // to it.
        startService(new Intent(this, DaemonService.class));
      
        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        connectivityFilter.addAction("android.intent.action.LOCALE_CHANGED");
        // Priority only orders receivers for ordered broadcasts.
        connectivityFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(connectivityReceiver, connectivityFilter);

        sdCardReceiver = new SdCardReceiver();
        // a copy: the filter registered above is kept as given (Robolectric holds it by reference)
        IntentFilter sdCardFilter = new IntentFilter(connectivityFilter);
        sdCardFilter.addAction("android.intent.action.MEDIA_MOUNTED");
        sdCardFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
        sdCardFilter.addAction("android.intent.action.MEDIA_REMOVED");
        sdCardFilter.addAction("android.intent.action.MEDIA_SHARED");
        sdCardFilter.addAction("android.intent.action.MEDIA_EJECT");
        sdCardFilter.addAction("android.intent.action.MEDIA_BAD_REMOVAL");
        // With a data scheme in the filter, only intents whose data uses the file scheme match, as
        // the media broadcasts do. The connectivity and locale actions copied in carry no data, so
        // they do not reach this receiver.
        sdCardFilter.addDataScheme("file");
        sdCardFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(sdCardReceiver, sdCardFilter);

        playeReceiver = new PlayeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralrevik.playe.download.avatar");
        filter.addAction("com.elvalia.mechat.clear.notify");
        registerReceiver(playeReceiver, filter);
       
        // JobManager comes first because PlayeManager and ChatConnection are both given it.
        jobManager = new JobManager(this);
        manager = new PlayeManager(jobManager, this);
       
        chatManager = new ChatConnection();
        chatManager.initialize(jobManager, this);
        chatManager.setNotifyListener(chatListener);

        // Folders used by the download branches and by buildImagePath. Each is created under the
        // app directory if it is missing.
        ensureDirectory("slider");
        ensureDirectory(".user");
        ensureDirectory(".other");
        ensureDirectory("productlist");
        ensureDirectory("productdetail");

        startService(new Intent(this, DaemonService.class));

        // Logs the stored profile, if there is one, into the chat server when the service starts.
        registerChatUser();
    }

    /**
     * START_STICKY lets the system restart the service after it is killed. The intent is then
     * null, which the check below covers.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CommonUtils.logDebug("service onStartCommand");
        String sAction = null;
        if (intent != null) {
            sAction = intent.getAction();
           
            chatManager.onAction(sAction);
        }
        // Every start, with or without an intent, refreshes the foreground time.
        PlayeApp.instance.updateForegroundTime();
        return START_STICKY;
    }

    public ChatConnection getMechatManager() {
        return chatManager;
    }

    /**
     * Searches the menu tree for the entry whose requiredLevel equals rcid. Each top group is
     * tested before its children, one level deep, and the first match in list order wins. Returns
     * null when nothing matches.
     */
    public String findCategoryName(int rcid)
    {
        String name = null;
        if(categoryNodes != null)
        {
            for(MenuGroup cat : categoryNodes)
            {
                if(cat.requiredLevel == rcid)
                {
                    name = cat.title;
                    break;
                }
                // bFound carries a match out of the inner loop so that the outer loop stops too.
                if(cat.subItems != null)
                {
                    boolean bFound = false;
                    for(MenuGroup subCat : cat.subItems)
                    {
                        if(subCat.requiredLevel == rcid)
                        {
                            name = subCat.title;
                            bFound = true;
                            break;
                        }
                    }
                    if(bFound)
                    {
                        break;
                    }
                }
            }
        }
        return name;
    }

    /**
     * Does nothing before onCreate has created the manager.
     */
    public void refresh() {
        if (manager != null) {
            manager.refresh();
        }
    }

    public void installUpdate() {
        manager.installDownloadedUpdate();
    }

    /**
     * Folder paths are built under PlayeDirectory.ensurePlayeDir(); mkdirs also creates missing
     * parents.
     */
    private void ensureDirectory(String name) {
        String dir = PlayeDirectory.ensurePlayeDir() + "/" + name;
        ExternalStorageFile directory = new ExternalStorageFile(dir, true);
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    /**
     * Returns the last path part of url without its extension, or fileName when no such part can
     * be taken. Example: x/y/banner.png and x/y/banner both give banner, while x/y/.png or a null
     * url returns fileName unchanged.
     */
    private String resolveName(String fileName, String url) {
        if (url != null) {
            int index = url.lastIndexOf(".");
            int slashIndex = url.lastIndexOf("/");
            if (slashIndex >= 0) {
                if (index >= 0) {
                    // A dot that sits before the last slash, as in a host name, or directly after
                    // it leaves fileName unchanged.
                    if (index > slashIndex + 1) {
                        fileName = url.substring(slashIndex + 1, index);
                    }
                } else {
                    fileName = url.substring(slashIndex + 1);
                }
            }
        }
        return fileName;
    }

    /**
     * Builds the cache path <app dir>/subDir/name-ext, joined with a dash rather than a dot. ext
     * is what follows the last dot of the url, or jpg when there is no dot. Example: ("slider",
     * "banner", "x/banner.png") gives <app dir>/slider/banner-png. The url must not be null.
     */
    private String buildImagePath(String subDir, String name, String url) {
        String dir = PlayeDirectory.ensurePlayeDir() + "/" + subDir;
        String postFix = "jpg";
        int subType = url.lastIndexOf(".");
        if (subType >= 0) {
            postFix = url.substring(subType + 1);
        }
        return dir + "/" + name + "-" + postFix;
    }

    /**
     * Checks the mobile and Wi-Fi networks on API 19 and later, and updates connected, networkType
     * and the chat online state. Returns true when either network is connected.
     */
    private boolean updateNetworkState(Context context) {
        boolean updated = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State mobile = mobileInfo != null ? mobileInfo.getState() : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.State wifi = wifiInfo != null ? wifiInfo.getState() : NetworkInfo.State.DISCONNECTED;
        // The chat connection is told only when the state changes, so repeated broadcasts do not
        // flip it again.
        if (!(mobile == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTED)) {
            if (connected) {
                chatManager.setOnline(false);
            }
            connected = false;
        } else {
            // When both networks are connected, mobile is the one recorded.
            if (mobile == NetworkInfo.State.CONNECTED) {
                networkType = "mobile";
            } else {
                networkType = "wifi";
            }

            if (!connected) {
                chatManager.setOnline(true);
            }
            connected = true;
            // Every broadcast seen while connected tries the crash upload, not only the first one.
            uploadCrashLog();
            updated = true;
        }
        return updated;
    }

    // Maps a request type to its endpoint URL; null for unknown types.
    private String buildUrl(int type) {
        // Endpoints are joined to the current region's base on every call. Callers fill entries
        // that have %1$s-style places through String.format, and they append an id to entries that
        // end in =. 1118 and 1120 share the signup URL, and 400 uses the about URL.
        String server = null;
        switch (type) {
            case 100:
                server = getBaseUrl() + "gamificcustomer/api/createCustomer";
                break;
            case 101:
                server = getBaseUrl() + "gamificcustomer/api/login";
                break;
            case 102:
                server = getBaseUrl() + "gamificcustomer/api/logout";
                break;
            case 103:
                server = getBaseUrl() + "gamificcustomer/api/getCustomer";
                break;
            case 104:
                server = getBaseUrl() + "gamificcustomer/api/requestSmsCode";
                break;
            case 106:
                server = getBaseUrl() + "gamificsliders/api/getAllGroups";
                break;
            case 107:
                server = getBaseUrl() + "gamificcustomer/api/verifyCustomer";
                break;
            case 109:
            case 111:
                server = getBaseUrl() + "gamificcustomer/api/updateCustomer";
                break;
            case 110:
                server = getBaseUrl() + "gamificcustomer/api/resetPassword";
                break;
            case 113:
                // 113 and 114 are formatted by sendPairMessage and sendTripleMessage.
                server = getMediaUrl() + "openid/get.aspx?platformId=%1$s&platformUser=%2$s";
                break;
            case 114:
                server = getMediaUrl() + "openid/set.aspx?cid=%1$s&platformId=%2$s&platformUser=%3$s";
                break;
            case 115:
                server = getBaseUrl() + "gamificcustomer/api/loginWithHashPassword";
                break;
            case 200:
                server = getBaseUrl() + "gamificwishlist/api/getWishlist";
                break;
            case 201:
                server = getBaseUrl() + "gamificwishlist/api/addToWishlist";
                break;
            case 202:
                server = getBaseUrl() + "gamificwishlist/api/removeFromWishlist";
                break;
            case 300:
                server = getBaseUrl() + "gamificreward/api/getRewards";
                break;
            case 301:
                server = getBaseUrl() + "gamificreward/api/getRedeemable";
                break;
            case 303:
                server = getBaseUrl() + "gamificcollection/api/getCollectionsV2";
                break;
            case 304:
                server = getBaseUrl() + "gamificcollection/api/addToSellList";
                break;
            case 305:
                server = getBaseUrl() + "gamificreward/api/getRewards";
                break;
            case 400:
                server = getAboutUrl() + "gamificsliders/api/getSliders";
                break;
            case 500:
            case 1703:
                server = getBaseUrl() + "gamificcatalog/api/getProducts";
                break;
            case 501:
            case 1704:
                server = getBaseUrl() + "gamificcatalog/api/getProductById";
                break;
            case 503:
                server = getBaseUrl() + "gamificcatalog/api/getProductByOptions";
                break;
            case 600:
                server = getBaseUrl() + "gamificsearch/api/barcodeSearch";
                break;
            case 601:
                server = getBaseUrl() + "gamificsearch/api/getPopularKeywords";
                break;
            case 602:
                server = getBaseUrl() + "gamificsearch/api/search";
                break;
            case 603:
                server = getBaseUrl() + "media/";
                break;
            case 700:
                server = getBaseUrl() + "gamificcatalog/api/getCategories";
                break;
            case 800:
                server = getBaseUrl() + "gamificapi/core/requestChallenge";
                break;
            case 801:
                server = getBaseUrl() + "gamificapi/core/registerDevice";
                break;
            case 900:
                server = getBaseUrl() + "gamificcollection/api/getTransactions";
                break;
            case 901:
                server = getBaseUrl() + "gamificcollection/api/getTransactionItems";
                break;
            case 1000:
                server = getBaseUrl() + "gamificcustomer/api/createCustomerAddress";
                break;
            case 1001:
                server = getBaseUrl() + "gamificcustomer/api/updateCustomerAddress";
                break;
            case 1002:
                server = getBaseUrl() + "gamificcustomer/api/removeCustomerAddress";
                break;
            case 1100:
                server = getBaseUrl() + "gamificcheckout/api/addAllToCart";
                break;
            case 1101:
                server = getBaseUrl() + "gamificcheckout/api/getShippingFee";
                break;
            case 1102:
                server = getBaseUrl() + "gamificcheckout/api/applyCouponCode";
                break;
            case 1103:
                server = getBaseUrl() + "gamificcheckout/api/requestPayments";
                break;
            case 1104:
                server = getBaseUrl() + "gamificcheckout/api/placeOrder";
                break;
            case 1105:
                server = getBaseUrl() + "gamificcheckout/api/checkCart";
                break;
            case 1106:
                server = getBaseUrl() + "gamificcheckout/api/updatePaymentStatus";
                break;
            case 1107:
                server = getBaseUrl() + "gamificcheckout/api/getPickupWarehouses";
                break;
            case 1108:
                server = getBaseUrl() + "gamificcheckout/api/clearCart";
                break;
            case 1109:
                server = getBaseUrl() + "gamificcheckout/api/cancelOrder";
                break;
            case 1111:
                server = getMediaUrl() + "playe/playe_verify.aspx?cid=%1$s&wamount=%2$s";
                break;
            case 1115:
                server = getMediaUrl() + "payapi/dbs/inquiry.aspx?tid=";
                break;
            case 1117:
                server = getBaseUrl() + "gamificcheckout/api/addToCart";
                break;
            case 1118:
            case 1120:
                server = getSignupUrl();
                break;
            case 1119:
                server = getBaseUrl() + "gamificcheckout/api/removeFromCart";
                break;
            case 1121:
                // Filled by sendRatingMessage as from, to and amount.
                server = getBaseUrl() + "gamificxe/api/getRate?from=%1$s&to=%2$s&amount=%3$s";
                break;
            case 1122:
                server = getCartImageUrl() + "api/cartloadimages";
                break;
            case 1200:
                server = "https://api.feedback.example/chat/feedback";
                break;
            case 1300:
                server = getBaseUrl() + "gamificreferral/api/getRafConfig";
                break;
            case 1301:
                server = getBaseUrl() + "gamificreferral/api/getInvites";
                break;
            case 1302:
                server = getBaseUrl() + "gamificreferral/api/getBalanceAndDiscount";
                break;
            case 1303:
                server = getBaseUrl() + "gamificreferral/api/createCoupon";
                break;
            case 1400:
                server = getMediaUrl() + "playe/balanceenquiry.aspx?cid=";
                break;
            case 1401:
                server = getMediaUrl() + "playe/gettransactionhistory.aspx?cid=%1$s&idx=%2$s&nobonus=1";
                break;
            case 1402:
                server = getMediaUrl() + "playe/channels.aspx?version=2";
                break;
            case 1403:
                server = getMediaUrl() + "playe/topupresult.aspx?orderid=%s";
                break;
            case 1404:
                server = getMediaUrl() + "playe/verifyqrcode.aspx?qrcode=%s";
                break;
            case 1405:
                server = getMediaUrl() + "playe/topupqrcode.aspx?cid=%1$s&mobile=%2$s&password=%3$s&qrcode=%4$s";
                break;
            case 1406:
                server = getMediaUrl() + "playe/checkwalletlimit.aspx?cid=";
                break;
            case 1407:
                server = getMediaUrl() + "playe/availablevoucher.aspx?cid=";
                break;
            case 1408:
                server = getMediaUrl() + "playe/expiredvoucher.aspx?cid=";
                break;
            case 1500:
                server = getMediaUrl() + "playe/currency.aspx";
                break;
            case 1600:
                server = getBaseUrl() + "gamificcustomer/api/applyPassword";
                break;
            case 1700:
                server = getBaseUrl() + "gamificnotifications/api/getByCustomer";
                break;
            case 1701:
                server = getBaseUrl() + "gamificnotifications/api/deleteById";
                break;
            case 1702:
                server = getBaseUrl() + "gamificnotifications/api/getCustomerNotification";
                break;
            case 1706:
                server = getBaseUrl() + "gamificnotifications/api/updateStatus";
                break;
            case 1800:
                server = getStoreUrl() + "locidlist";
                break;
            case 1801:
                server = getMediaUrl() + "playe/setstore.aspx?cid=%1$s&sid=%2$s";
                break;
            case 1802:
                server = getBaseUrl() + "gamificapi/core/getStores";
                break;
            case 1900:
                server = getBaseUrl() + "/gamificapi/core/getAboutInfo";
                break;
            case 23001:
                server = getMediaUrl() + "signup?cid=";
                break;
        }
        return server;
    }

    /**
     * Each getter reads RegionManager's current region, so a region change applies to the next
     * request built.
     */
    public static String getBaseUrl()
    {
       return RegionManager.getInstance().getRegion().baseUrl;
    }

    public static String getMediaUrl()
    {
        return RegionManager.getInstance().getRegion().mediaUrl;
    }

    public static String getSignupUrl()
    {
        return RegionManager.getInstance().getRegion().signupUrl;
    }

    public static String getStoreUrl()
    {
        return RegionManager.getInstance().getRegion().storeUrl;
    }

    public static String getShopUrl()
    {
        return RegionManager.getInstance().getRegion().shopUrl;
    }

    public static String getCartImageUrl()
    {
        return RegionManager.getInstance().getRegion().cartImageUrl;
    }

    public static String getAboutUrl()
    {
        return RegionManager.getInstance().getRegion().aboutUrl;
    }

    /**
     * Makes an array of len + 2 slots. The caller fills slots 0 to len - 1, and the last two get
     * the API credentials from PlayeApp.instance.challenge. For len 3 the array has 5 slots, with
     * the credentials at 3 and 4. A negative len counts as 0, and slots the caller leaves empty
     * stay null.
     */
    ApiParam[] buildBaseParams(int len) {
        if (len < 0) {
            len = 0;
        }
        ApiParam[] params = new ApiParam[len + 2];
        int index = 0 + len;
        try {
            // These values come from the challenge that parseRegisterDevice sets, so device
            // registration has to come first.
            params[index++] = new ApiParam("api_username", new ApiStringValue(PlayeApp.instance.challenge.api_username));
            params[index++] = new ApiParam("api_password", new ApiStringValue(PlayeApp.instance.challenge.api_password));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * API 11 and later run the task on the five-thread pool so that several requests overlap;
     * older devices use execute with its default executor. The empty array fills the varargs
     * parameter.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startTask(MultipartUploadTask task) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor, new HttpResponse[0]);
        } else {
            task.execute(new HttpResponse[0]);
        }
    }

    /**
     * Short forms of the main sendRequest: no files, the field name photo, and defaultCallback
     * unless a listener is given.
     */
    boolean sendRequest(int type, ApiParam[] params, Object paramObject, MultipartUploadTask.ResultListener listener) {
        String[] paramStrings = new String[0];
        return sendRequest(type, params, paramStrings, "photo", paramObject, listener);
    }

    boolean sendRequest(int type, ApiParam[] params, Object paramObject) {
        String[] paramStrings = new String[0];
        return sendRequest(type, params, paramStrings, "photo", paramObject, defaultCallback);
    }

    private boolean sendRequest(int type, ApiParam[] params, String[] string, Object paramObject) {
        return sendRequest(type, params, string, "photo", paramObject, defaultCallback);
    }

    /**
     * Starts one multipart request for type and returns at once; string holds the paths of files
     * to upload under the field named key. The result only says whether the task started. It is
     * false when offline (after the toast) or when buildUrl knows no URL for type. The task id is
     * the type, so the listener gets the type back as its first argument, along with paramObject.
     */
    boolean sendRequest(int type, ApiParam[] params, String[] string, String key, Object paramObject, MultipartUploadTask.ResultListener listener) {
        boolean result = true;
        if (!connected) {
            PlayeApp.instance.showToast(R.string.STR_NO_NETWORK);
            result = false;
        } else {
            String url = buildUrl(type);
            CommonUtils.logDebug("doRequst : **************start************** ");
            CommonUtils.logDebug("type : " + type);
            CommonUtils.logDebug("url  : " + url);
            if (url == null) {
                result = false;
            } else {
                if (params != null) {
                    for (ApiParam param : params) {
                        if (param.getValue() instanceof ApiStringValue) {
                            // password values are kept out of the log
                            String name = param.getName();
                            if (name != null && name.contains("password")) {
                                continue;
                            }
                            // Logs at most the first 1024 characters of each string value whose
                            // name does not contain password.
                            int readed = 0;
                            char[] chars = new char[1024];
                            ApiStringValue value = (ApiStringValue) param.getValue();
                            try {
                                readed = value.getReader().read(chars);
                            } catch (Exception e) {
                            }
                            if (readed > 0) {
                                CommonUtils.logDebug(param.getName() + ":" + new String(chars, 0, readed));
                            }
                        }
                    }
                }
                CommonUtils.logDebug("doRequst : **************end************** ");
                // Files in string are uploaded under key, which is photo unless a caller names
                // another field, as uploadCrashLog does with upload.
                MultipartUploadTask task = new MultipartUploadTask(url, paramObject, string, "UTF-8", params);
                task.setTaskId(type);
                task.setResultListener(listener);
                task.setFieldName(key);
                startTask(task);
            }
        }
        return result;
    }

    public boolean registerAccount(RegisterActivity.RegisterRequest request) {
        boolean res = false;
        // Cookies from a previous session are dropped before a new account is made.
        PlayeApp.instance.clearCookies();
        ApiParam[] params = buildBaseParams(9);
        try {
            int index = 0;
            params[index++] = new ApiParam("firstname", new ApiStringValue(request.firstName));
            params[index++] = new ApiParam("lastname", new ApiStringValue(request.lastName));
            params[index++] = new ApiParam("email", new ApiStringValue(request.email));
            params[index++] = new ApiParam("dob", new ApiStringValue(request.deviceInfo));
            params[index++] = new ApiParam("password", new ApiStringValue(request.password));
            params[index++] = new ApiParam("mobile", new ApiStringValue(PlayeApp.instance.normalizePhoneNumber(request.phoneNumber)));
            params[index++] = new ApiParam("store_id", new ApiStringValue("1"));
            params[index++] = new ApiParam("code_referred", new ApiStringValue(request.referCode));
            params[index++] = new ApiParam("location_id", new ApiStringValue(Integer.toString(request.storeId)));
        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }
        // The request object is the extra for onRegisterResult.
        res = sendRequest(100, params, request);
        return res;
    }

    /**
     * instruction 1 is a password change, sent as type 111 with the new and old passwords. 2 sends
     * type 109 with the file at avatarPath under the photo field. Anything else sends type 109
     * with text fields only. The slot count is 6 fields, plus 2 for the passwords, plus 1 for a
     * birthday: for example 9 for a password change with a birthday. Returns false when no profile
     * is stored.
     */
    public boolean updateProfile(UserProfile2 paramUserProfile, int instruction) {
        boolean res = false;
        UserProfile2 currentProfile = PlayeApp.instance.getProfile();
        if (currentProfile != null) {
            ApiParam[] params;
            if (instruction == 1) {
                if (paramUserProfile.birthday == null) {
                    params = buildBaseParams(8);
                } else {
                    params = buildBaseParams(9);
                }
            } else if (paramUserProfile.birthday == null) {
                params = buildBaseParams(6);
            } else {
                params = buildBaseParams(7);
            }

            try {
                int index = 0;
                params[index++] = new ApiParam("firstname", new ApiStringValue(paramUserProfile.firstName));
                params[index++] = new ApiParam("lastname", new ApiStringValue(paramUserProfile.lastName));
                params[index++] = new ApiParam("email", new ApiStringValue(paramUserProfile.email));
                params[index++] = new ApiParam("mobile", new ApiStringValue(paramUserProfile.phoneNumber));
                params[index++] = new ApiParam("store_id", new ApiStringValue("1"));
                params[index++] = new ApiParam("customer_id", new ApiStringValue(paramUserProfile.customerId));
                if (instruction == 1) {
                    params[index++] = new ApiParam("password", new ApiStringValue(paramUserProfile.newPassword));
                    params[index++] = new ApiParam("old_password", new ApiStringValue(paramUserProfile.oldPassword));
                    if (paramUserProfile.birthday != null) {
                        params[index++] = new ApiParam("dob", new ApiStringValue(paramUserProfile.birthday));
                    }
                } else {
                    if (paramUserProfile.birthday != null) {
                        params[index++] = new ApiParam("dob", new ApiStringValue(paramUserProfile.birthday));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return res;
            }
            // paramUserProfile is the extra, so the handler updates that object and stores it as
            // the profile.
            if (instruction == 2) {
                res = sendRequest(109, params, new String[]{paramUserProfile.avatarPath}, paramUserProfile);
            } else if (instruction == 1) {
                res = sendRequest(111, params, paramUserProfile);
            } else {
                res = sendRequest(109, params, paramUserProfile);
            }
        }
        return res;
    }

    /**
     * The normalized number is both sent and passed as the extra.
     */
    public boolean requestSmsCode(String phoneNumber) {
        boolean success = false;
        ApiParam[] params = buildBaseParams(1);
        phoneNumber = PlayeApp.instance.normalizePhoneNumber(phoneNumber);
        try {
            params[0] = new ApiParam("mobile", new ApiStringValue(phoneNumber));
        } catch (Exception e) {
            e.printStackTrace();
            return success;
        }
        success = sendRequest(104, params, phoneNumber);
        return success;
    }

    /**
     * Needs a stored profile, whose customer id is sent with the code.
     */
    public boolean requestWithCustomer(String phoneNumber, String smsCode) {
        UserProfile2 localUserProfile = PlayeApp.instance.getProfile();
        if (localUserProfile == null) {
            return false;
        }
        String customer = localUserProfile.customerId;
        return verifyOtp(customer, phoneNumber, smsCode);
    }   

    /**
     * Sends the code as type 107, and returns false without a customer id or a code. A mobile
     * number adds a third field, and the normalized number, or null, is the extra that
     * onSessionResult receives.
     */
    public boolean verifyOtp(String customerId, String mobileNumber, String otp) {
        boolean result = false;
        if(customerId == null || otp == null) {
            return result;
        }

        int count = 2;
        if(mobileNumber != null) {
            mobileNumber = PlayeApp.instance.normalizePhoneNumber(mobileNumber);
            count = 3;
        }
        ApiParam params[] = buildBaseParams(count);
        try {
            params[0] = new ApiParam("otp", new ApiStringValue(otp));
            params[1] = new ApiParam("customer_id", new ApiStringValue(customerId));
            if(mobileNumber != null) {
                params[2] = new ApiParam("mobile_number", new ApiStringValue(mobileNumber));
            }
        }catch (Exception err) {
            err.printStackTrace();
            return false;
        }
        result = sendRequest(107, params, mobileNumber);
        return result;
    }

    /**
     * Types 101 and 115 both reach onLoginResult, which drops the answer unless
     * request.lastLoginTime still matches the screen's last login time. The login state becomes 1
     * when the request starts and 0 when it cannot start.
     */
    public boolean login(LoginActivity.LoginRequest request) {
        boolean result = false;
        PlayeApp.instance.clearCookies();
        ApiParam keyValues[] = buildBaseParams(2);
        try {
            keyValues[0] = new ApiParam("username", new ApiStringValue(request.email));
            keyValues[1] = new ApiParam("password", new ApiStringValue(request.password));
        }catch (Exception err) {
            err.printStackTrace();
            return result;
        }

        // Code 101 is the plain login and 115 the one with a linked account's credentials. Both
        // send the same username and password fields.
        int api = 101;
        if(request.fromSaved) {
            api = 115;
        }
        result = sendRequest(api, keyValues, request);
        if(!result) {
            resetRequestState();
        }else {
            setRequestState(1);
        }
        return result;
    }

    /**
     * Sent as type 102, the logout call, so the reply goes to onLogoutResult.
     */
    public boolean updateCredentials(String customerID, String mKeyUser, String appKey) {
        boolean result = false;
        ApiParam keyValues[] = buildBaseParams(3);
        try {
            keyValues[0] = new ApiParam("customer_id", new ApiStringValue(customerID));
            keyValues[1] = new ApiParam("username", new ApiStringValue(mKeyUser));
            keyValues[2] = new ApiParam("password", new ApiStringValue(appKey));
        }catch (Exception err) {
            err.printStackTrace();
            return result;
        }
        result = sendRequest(102, keyValues, null);
        return result;
    }

    public boolean getAddresses(String customerId, String storeId, boolean getAddresses) {
        return getAddressesWithDetails(customerId, storeId, getAddresses, false);
    }

    /**
     * Type 103: get_addresses is 1 or 0, and customer_id is added when known. The flags travel as
     * AddressOptions to onCustomerInfoResult.
     */
    public boolean getAddressesWithDetails(String customerId, String storeId, boolean getAddresses, boolean failed) {
        int count = customerId != null ? 2 : 1;
        ApiParam params[] = buildBaseParams(count);
        try {
            if(getAddresses) {
                params[0] = new ApiParam("get_addresses", new ApiStringValue("1"));
            }else {
                params[0] = new ApiParam("get_addresses", new ApiStringValue("0"));
            }

            if(customerId != null) {
                params[1] = new ApiParam("customer_id", new ApiStringValue(customerId));
            }
        }catch (Exception err) {
            err.printStackTrace();
            return false;
        }

        AddressOptions options = new AddressOptions();
        options.getAddresses = getAddresses;
        options.failed = failed;

        return sendRequest(103, params, options);
    }

    /**
     * Sent as type 110, whose reply onActivateResult reports to page 1.
     */
    public boolean checkEmail(String email) {
        boolean result = false;
        ApiParam params[] = buildBaseParams(1);
        try {
            params[0] = new ApiParam("email", new ApiStringValue(email));
        }catch (Exception err) {
            err.printStackTrace();
            return result;
        }

        result = sendRequest(110, params, null);
        return result;
    }

    /**
     * Sent as type 200, so onWishlistResult parses the reply as the customer's wishlist.
     */
    public boolean getCustomer(String customerId) {
        boolean result = false;
        ApiParam params[] = buildBaseParams(1);
        try {
            params[0] = new ApiParam("customer_id", new ApiStringValue(customerId));
        }catch (Exception err) {
            err.printStackTrace();
            return result;
        }

        result = sendRequest(200, params, null);
        return result;
    }

    /**
     * Sent as type 201. onProductResult reports only success or failure.
     */
    public boolean getProduct(String productId) {
        boolean result = false;
        ApiParam params[] = buildBaseParams(1);
        try {
            params[0] = new ApiParam("product_id", new ApiStringValue(productId));
        }catch (Exception err) {
            err.printStackTrace();
            return result;
        }

        result = sendRequest(201, params, null);
        return result;
    }

    /**
     * Sent as type 202. onDeleteResult also counts 204 as success.
     */
    public boolean getProductInfo(String skus) {
        boolean result = false;
        ApiParam params[] = buildBaseParams(1);
        try {
            params[0] = new ApiParam("product_id", new ApiStringValue(skus));
        }catch (Exception err) {
            err.printStackTrace();
            return result;
        }

        result = sendRequest(202, params, null);
        return result;
    }

    /**
     * Sent as type 300 with a fixed store id. parseAchievements reads pullType from param. A sort
     * field adds a fourth slot named sort[field], for example sort[name], with param.sort as its
     * value.
     */
    public boolean getProducts(ProductParam param) {
        boolean result = false;
        boolean sort = false;
        int count = 3;
        if(param.sSortFilter != null && param.sSortFilter.length() > 0) {
            count = 4;
            sort = true;
        }
        ApiParam params[] = buildBaseParams(count);
        try {
            params[0] = new ApiParam("store_id", new ApiStringValue("1"));
            params[1] = new ApiParam("limit", new ApiStringValue(param.limit + ""));
            params[2] = new ApiParam("offset", new ApiStringValue(param.offset + ""));
            if(sort) {
                params[3] = new ApiParam("sort[" + param.sSortFilter + "]", new ApiStringValue(param.sort + ""));
            }
        }catch (Exception err) {
            err.printStackTrace();
            return result;
        }

        result = sendRequest(300, params, param);
        return result;
    }

    /**
     * Sent as type 303 and parsed by parseCollection, which reads param.pullType. A failure while
     * building the fields is ignored, and the request still goes out.
     */
    public boolean searchProducts(ProductParam param) {
        boolean sort = false;
        int count = 3;
        if(param.sSortFilter != null && param.sSortFilter.length() > 0) {
            count = 4;
            sort = true;
        }
        ApiParam params[] = buildBaseParams(count);
        try {
            params[0] = new ApiParam("store_id", new ApiStringValue("1"));
            params[1] = new ApiParam("limit", new ApiStringValue(param.limit + ""));
            params[2] = new ApiParam("offset", new ApiStringValue(param.offset + ""));
            if(sort) {
                params[3] = new ApiParam("sort[" + param.sSortFilter + "]", new ApiStringValue(param.sort + ""));
            }
        }catch (Exception err) {
        }
        return sendRequest(303, params, param);
    }

    /**
     * Sent as type 301 with fixed sort and filter values. parseRewards compares the item count
     * with param.offset.
     */
    public boolean getFilteredProducts(ProductParam param) {
        boolean result = false;
        ApiParam params[] = buildBaseParams(4);
        try {
            String value = param.limit + "";
            params[0] = new ApiParam("limit", new ApiStringValue(value));
            value = param.offset + "";
            params[1] = new ApiParam("offset", new ApiStringValue(value));

            value = "{name:0}";
            params[2] = new ApiParam("sort", new ApiStringValue(value));

            value = "{name:Logitech,points:50}";
            params[3] = new ApiParam("filter", new ApiStringValue(value));
        }catch (Exception err) {
            err.printStackTrace();
            return result;
        }

        result = sendRequest(301, params, param);
        return result;
    }

    /**
     * Asks for rewards with a limit and offset of 1 as type 305. parseRewardPoints reports only
     * the reward points.
     */
    public boolean checkConnection() {
        boolean result = false;
        ApiParam params[] = buildBaseParams(3);
        try {
            String value = "1";
            params[0] = new ApiParam("store_id", new ApiStringValue("1"));
            params[1] = new ApiParam("limit", new ApiStringValue(value));
            params[2] = new ApiParam("offset", new ApiStringValue(value));
        }catch (Exception err) {
            err.printStackTrace();
            return result;
        }

        result = sendRequest(305, params, null);
        return result;
    }

    public boolean syncTransactions(int offset) {
        return syncTransactionsSince(offset, 0L);
    }

    /**
     * Fetches up to 1000 transactions from offset, sorted by creation date. A non-zero lastSync
     * adds updated_at so that only changes since then come back. The offset travels as the extra.
     */
    public boolean syncTransactionsSince(int offset, long lastSync) {
        boolean result = false;
        boolean sinceDate = lastSync != 0L;
        ApiParam params[] = buildBaseParams(sinceDate ? 4 : 3);
        try {
            String value = "1000";
            params[0] = new ApiParam("limit", new ApiStringValue(value));
            value = offset + "";
            params[1] = new ApiParam("offset", new ApiStringValue(value));
            value = "1";
            params[2] = new ApiParam("sort[created_at]", new ApiStringValue(value));
            if(sinceDate) {
                String dateString = PlayeApp.instance.getDateHelper().formatDate(lastSync);
                params[3] = new ApiParam("updated_at", new ApiStringValue(dateString));
            }
        }catch (Exception err) {
            err.printStackTrace();
            return result;
        }

        result = sendRequest(900, params, Integer.valueOf(offset));
        return result;
    }

    /**
     * parseTransactionDetail fills the passed item itself when the reply's entity id matches it.
     */
    public boolean getTransaction(TransactionItemData transactionData) {
        boolean result = false;
        ApiParam params[] = buildBaseParams(1);
        try {
            params[0] = new ApiParam("transaction_id", new ApiStringValue(transactionData.sEntitysId));
        }catch (Exception err) {
            err.printStackTrace();
            return result;
        }

        result = sendRequest(901, params, transactionData);
        return result;
    }

    public boolean getSliders2(int groupId, String name) {
        return getSlidersForGroup(groupId, name, false);
    }

    /**
     * Calls the sliders endpoint through Retrofit with a JSON body instead of sendRequest, so it
     * ignores the connected flag and returns true at once. The group info is captured for use when
     * the reply arrives.
     */
    public boolean getSlidersForGroup(int groupId, String name, boolean newActivity) {
        SliderGroupInfo group = new SliderGroupInfo();
        group.groupId = groupId;
        group.name = name;
        group.newActivity = newActivity;

        // The map's order does not matter, because the body is one JSON object holding the
        // credentials, group id and store id.
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("api_username", PlayeApp.instance.challenge.api_username + "");
        dataMap.put("api_password", PlayeApp.instance.challenge.api_password + "");
        dataMap.put("group_id", groupId + "");
        dataMap.put("store_id", "1");

        JsonObject value = new JsonObject();
        Iterator iter = dataMap.keySet().iterator();
        String key;
        while(iter.hasNext()) {
            key = (String) iter.next();
            value.addProperty(key, dataMap.get(key));
        }
        Gson gson = new Gson();
        String json = gson.toJson(value);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
        // A Retrofit client for the about URL is built on each call.
        DportalApiInterface apiService = RetrofitFactory.create(getAboutUrl()).create(DportalApiInterface.class);
        Call<MagentoBaseData<List<SliderData>>> call = apiService.getSliders(body);

        CommonUtils.logDebug("[Debug] Caliing get sliders");
        CommonUtils.logDebug("Url: " + call.request().url());
        CommonUtils.logDebug("host: " + call.request().url().host());
        CommonUtils.logDebug("Method: " + call.request().method());

        call.enqueue(new Callback<MagentoBaseData<List<SliderData>>>() {
            @Override
            public void onResponse(Call<MagentoBaseData<List<SliderData>>> call, Response<MagentoBaseData<List<SliderData>>> response) {
                CommonUtils.logDebug("[Debug] Slider list responded");
                CommonUtils.logDebug("[Debug] HTTP code: " + response.code());
                CommonUtils.logDebug("[Debug] HTTP msg: " + response.message());

                MagentoBaseData<List<SliderData>> sliders = response.body();

                Gson gson = new Gson();
                String json = gson.toJson(sliders);

                // log the response in chunks of at most 1000 characters
                int start, full = json.length(), part = 1000, end;
                start = 0;
                // Example: a 2500-character body is logged as 0-1000, 1000-2000 and 2000-2500.
                while(start < full) {
                    end = start + part;
                    if (end > full) {
                        end = full;
                    }
                    CommonUtils.logDebug("" + json.substring(start, end));
                    start = end;
                }

                MeChatApp.ChatCallback callback = PlayeApp.instance.getChatCallback();
                PlayeApp.instance.getCurrentPage();
                SliderListData slider = null;
                int status = 0;
                // Success needs HTTP 200 and a body. Each slider then gets its cache name and
                // path, as resolveName and buildImagePath build them.
                if (response.code() == 200 && sliders != null) {
                    if(sliders != null && sliders.data != null) {
                        for (SliderData data : sliders.data) {
                            data.img_name = resolveName(data.slider_id + "", data.img_url);
                            data.img_path = buildImagePath("slider", data.img_name, data.img_url);
                        }
                    }
                    slider = new SliderListData();
                    slider.group_id = group.groupId;
                    slider.sName = group.name;
                    slider.bNewActivity = group.newActivity;
                    slider.sliders = new ArrayList<SliderData>(sliders.data);

                    // Group 1 replaces the app-wide slider set, and every successful group becomes
                    // sliderList.
                    if (slider.group_id == 1) {
                        PlayeApp.instance.clearSliders();
                        PlayeApp.instance.setSliders(slider.sliders);
                    }

                    PlayeApp.instance.sliderList = slider;
                    status = 1;
                }

                // Whatever page is current hears 400; on failure the status is 0 and the slider is
                // null.
                if(callback != null) {
                    callback.msgCallback(400, status, slider);
                }
            }

            @Override
            public void onFailure(Call<MagentoBaseData<List<SliderData>>> call, Throwable t) {
                CommonUtils.logDebug("[Debug] Get sliders failed");
                if(t != null) {
                    t.printStackTrace();
                }

                MeChatApp.ChatCallback callback = PlayeApp.instance.getChatCallback();
                int status = PlayeApp.instance.getCurrentPage();
                // A network failure is reported only on page 13, as 604 with status 0.
                if(callback != null && status == 13) {
                    callback.msgCallback(604, 0, null);
                }
            }
        });
        return true;
    }

    /**
     * Sent as type 400 through dataCallback, which reports only while the current page is 33.
     */
    public boolean getSliderGroup(int groupId, String groupName) {
        boolean result = false;
        ApiParam params[] = buildBaseParams(2);
        try {
            params[0] = new ApiParam("group_id", new ApiStringValue(groupId + ""));
            params[1] = new ApiParam("store_id", new ApiStringValue("1"));
        }catch (Exception err) {
            err.printStackTrace();
            return result;
        }

        SliderGroupInfo group = new SliderGroupInfo();
        group.groupId = groupId;
        group.name = groupName;

        result = sendRequest(400, params, group, dataCallback);
        return result;
    }

    /**
     * Sent as type 1703 through defaultCallback. parseProductListByCategory reports it to whatever
     * page is current and does not store it.
     */
    public boolean getCategoryProducts(ProductParam param) {
        boolean result = false;
        boolean sort = false;
        int count = 4;
        if(param.sSortFilter != null && param.sSortFilter.length() > 0) {
            count = 5;
            sort = true;
        }
        ApiParam params[] = buildBaseParams(count);
        try {
            params[0] = new ApiParam("category_id", new ApiStringValue(param.category_id + ""));
            params[1] = new ApiParam("store_id", new ApiStringValue("1"));
            params[2] = new ApiParam("limit", new ApiStringValue(param.limit + ""));
            params[3] = new ApiParam("offset", new ApiStringValue(param.offset + ""));
            if(sort) {
                params[4] = new ApiParam("sort[" + param.sSortFilter + "]", new ApiStringValue(param.sort + ""));
            }
        }catch (Exception err) {
            err.printStackTrace();
            return result;
        }

        int call = 1703;
        result = sendRequest(call, params, param);
        return result;
    }

    /**
     * The same fields as getCategoryProducts, but through dataCallback, which stores the page in
     * productList and reports only on page 33.
     */
    public boolean getCategoryProductsCached(ProductParam param) {
        boolean result = false;
        boolean sort = false;
        int count = 4;
        if(param.sSortFilter != null && param.sSortFilter.length() > 0) {
            count = 5;
            sort = true;
        }
        ApiParam params[] = buildBaseParams(count);
        try {
            params[0] = new ApiParam("category_id", new ApiStringValue(param.category_id + ""));
            params[1] = new ApiParam("store_id", new ApiStringValue("1"));
            params[2] = new ApiParam("limit", new ApiStringValue(param.limit + ""));
            params[3] = new ApiParam("offset", new ApiStringValue(param.offset + ""));
            if(sort) {
                params[4] = new ApiParam("sort[" + param.sSortFilter + "]", new ApiStringValue(param.sort + ""));
            }
        }catch (Exception err) {
            err.printStackTrace();
            return result;
        }

        int call = 1703;
        result = sendRequest(call, params, param, dataCallback);
        return result;
    }

    /**
     * Passes the product id to ProductLoader. Returns false only for a null param.
     */
    public boolean trackProductView(ProductParam param) {
        boolean result = true;
        if (param == null) {
            result = false;
            return result;
        }

        ProductLoader.getInstance().requestProductDetail("" + param.product_id);
        return result;
    }

    /**
     * Type 1704 through defaultCallback: parseProductDetail stores the detail and reports 1704 to
     * whatever page is current.
     */
    public boolean checkProductAvailability(ProductParam param) {
        boolean result = false;

        ApiParam params[] = buildBaseParams(2);
        try {
            params[0] = new ApiParam("product_id", new ApiStringValue(String.valueOf(param.product_id)));
            params[1] = new ApiParam("store_id", new ApiStringValue("1"));
        }catch (Exception err) {
            err.printStackTrace();
            return result;
        }

        int call = 1704;
        result = sendRequest(call, params, null);
        return result;
    }

    /**
     * The same request through dataCallback, which stores the detail and reports only on page 33.
     */
    public boolean checkProductAvailabilityAsync(ProductParam param) {
        boolean result = false;

        ApiParam params[] = buildBaseParams(2);
        try {
            params[0] = new ApiParam("product_id", new ApiStringValue(String.valueOf(param.product_id)));
            params[1] = new ApiParam("store_id", new ApiStringValue("1"));
        }catch (Exception err) {
            err.printStackTrace();
            return result;
        }

        int call = 1704;
        result = sendRequest(call, params, (Object) null, dataCallback);
        return result;
    }

    /**
     * Type 503, handled like 501 by parseProductDetailList. The region option is added only when
     * given.
     */
    public boolean getProductOptions(String sourceProductId, String platform, String region) {
        boolean result = false;

        if(sourceProductId == null) {
            return false;
        }

        int count = 3;
        if(region != null) {
            count++;
        }

        ApiParam params[] = buildBaseParams(count);
        try {
            params[0] = new ApiParam("source_product_id", new ApiStringValue(sourceProductId));
            params[1] = new ApiParam("store_id", new ApiStringValue("1"));
            params[2] = new ApiParam("options[platform]", new ApiStringValue(platform));
            if(region != null) {
                params[3] = new ApiParam("options[region]", new ApiStringValue(region));
            }
        }catch (Exception err) {
            err.printStackTrace();
            return false;
        }

        int call = 503;
        result = sendRequest(call, params, null);
        return result;
    }

    /**
     * Type 600: parseProductDetail2 stores and reports the result only on page 10.
     */
    public boolean getProductByBarcode(String barcode) {
        boolean result = false;

        ApiParam params[] = buildBaseParams(1);
        try {
            params[0] = new ApiParam("barcode", new ApiStringValue(barcode));
        }catch (Exception err) {
            err.printStackTrace();
            return result;
        }

        result = sendRequest(600, params, null);
        return result;
    }

    /**
     * Calls the shop search through Retrofit with query fields, not through sendRequest. maxrec is
     * sent only for a later page (offset above 0) with a positive count.
     */
    public boolean searchProducts(final SearchParamEnchanced searchParam) {
        Map<String, String> searchFields = new HashMap<String, String>();
        searchFields.put("search", searchParam.keyword);
        if (searchParam.offset > 0) {
            if (searchParam.maxRecordCount > 0)
                searchFields.put("maxrec", "" + searchParam.maxRecordCount);
        }

        // A Retrofit client for the shop URL is built on each call.
        Retrofit retrofit = RetrofitFactory.create(getShopUrl());
        ApiService service = retrofit.create(ApiService.class);
        Call<SearchResultEnhancedData> call = service.search(searchFields);
        CommonUtils.logDebug("host: "+ call.request().url().host());
        call.enqueue(new Callback<SearchResultEnhancedData>() {
            @Override
            public void onResponse(Call<SearchResultEnhancedData> call, Response<SearchResultEnhancedData> result) {
                CommonUtils.logDebug("[Debug] Search responded");
                CommonUtils.logDebug("[Debug] Search keyword: " + searchParam.keyword);
                CommonUtils.logDebug("[Debug] HTTP code: " + result.code());
                CommonUtils.logDebug("[Debug] HTTP msg: "+ result.message());

                SearchResultEnhancedData sResult = result.body();

                MeChatApp.ChatCallback cb = PlayeApp.instance.getChatCallback();
                int requestCommandInitiator = PlayeApp.instance.getCurrentPage();

                if (result.code() == 200 && sResult != null) {
                    CommonUtils.logDebug("[Debug] Processing time: " + sResult.processingTime);
                    CommonUtils.logDebug("[Debug] Count: " + sResult.maxRecordCount);

                    // The search parameters are attached to the result, and page 13 hears 604 with
                    // status 1. An HTTP error sends status 0 with the parameters, and a network
                    // failure sends status 0 with null.
                    sResult.searchParam = searchParam;
                    if (cb != null && requestCommandInitiator == 13)
                        cb.msgCallback(604, 1, sResult);
                } else {
                    //error returning
                    if (cb != null && requestCommandInitiator == 13)
                        cb.msgCallback(604, 0, searchParam);
                }
            }

            @Override
            public void onFailure(Call<SearchResultEnhancedData> call, Throwable t) {
                CommonUtils.logDebug("[Debug] Search failed");
                if (t != null)
                    t.printStackTrace();

                MeChatApp.ChatCallback cb = PlayeApp.instance.getChatCallback();
                int requestCommandInitiator = PlayeApp.instance.getCurrentPage();
                if (cb != null && requestCommandInitiator == 13)
                    cb.msgCallback(604, 0, null);
            }
        });
        CommonUtils.logDebug("[Debug] Searching [" + call.request().url().toString() + "]...");

        return true;
    }

    /**
     * Starts device registration. Type 800 carries no fields. parseChallenge converts the
     * challenge and calls registDevice, and parseRegisterDevice then stores the API credentials
     * that buildBaseParams uses.
     */
    public boolean requestSync() {
        return sendRequest(800, null, null);
    }

    //request datas
    public boolean registDevice(RegistDeviceData data) {
        // Built directly instead of through buildBaseParams, since the credentials are what this
        // request obtains.
        boolean res = false;
        final ApiParam rd_params[] = new ApiParam[] {
                null, null, null
        };

        try {
            rd_params[0] = new ApiParam("id", new ApiStringValue(data.android_id));
            rd_params[1] = new ApiParam("model", new ApiStringValue(data.model));
            rd_params[2] = new ApiParam("challenge_answer", new ApiStringValue(data.challenge));
        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }

        res = sendRequest(801, rd_params, null);
        return res;
    }

    /**
     * Type 1700: relayResponse1700 hands the raw data to the callback.
     */
    public boolean fetchCustomerInfo() {
        final ApiParam rd_params[] = buildBaseParams(0);
        return sendRequest(1700, rd_params, null);
    }

    /**
     * Sent as type 1706. notifyFailure passes the server code on as the status.
     */
    public boolean removeCartItemById(String itemId) {
        boolean res = false;
        final ApiParam rd_params[] = buildBaseParams(1);

        try {
            rd_params[0] = new ApiParam("id", new ApiStringValue(itemId));
        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }

        res = sendRequest(1706, rd_params, null);
        return res;
    }

    /**
     * Type 1701. The NotifyData comes back as the payload.
     */
    public boolean deleteNotification(NotifyData data) {
        boolean res = false;
        final ApiParam rd_params[] = buildBaseParams(1);

        try {
            rd_params[0] = new ApiParam("id", new ApiStringValue("" + data.entityId));
        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }

        res = sendRequest(1701, rd_params, data);
        return res;
    }

    /**
     * Type 1702 through defaultCallback, so the raw data is relayed. updateCartItemWithListener
     * sends the same request through dataCallback, which loads products for the notification's
     * category instead.
     */
    public boolean updateCartItem(NotifyData data) {
        boolean res = false;
        final ApiParam rd_params[] = buildBaseParams(1);

        try {
            rd_params[0] = new ApiParam("id", new ApiStringValue("" + data.entityId));
        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }

        res = sendRequest(1702, rd_params, data);
        return res;
    }

    public boolean updateCartItemWithListener(NotifyData data) {
        boolean res = false;
        final ApiParam rd_params[] = buildBaseParams(1);

        try {
            rd_params[0] = new ApiParam("id", new ApiStringValue("" + data.entityId));
        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }

        res = sendRequest(1702, rd_params, data, dataCallback);
        return res;
    }

    /**
     * Builds the form body for the cart upload. It starts with loginPlatform's prefix and the
     * credentials, then adds product_data[id][product_id|price|qty] for each product, then
     * replace_cart=1. Example: entity 42 at price 9.90 with qty 2 adds
     * &product_data[42][product_id]=42&product_data[42][price]=9.90&product_data[42][qty]=2.
     * Values are appended as they are, without URL encoding.
     */
    private String buildCartParams(ArrayList<ProductDetailData> arProductDetails, List<GamificShippingData> arCheapest) {
        StringBuilder extraQuery = PlayeApp.instance.loginPlatform();
        extraQuery.append("api_username").append("=").append(PlayeApp.instance.challenge.api_username);
        extraQuery.append("&");
        extraQuery.append("api_password").append("=").append(PlayeApp.instance.challenge.api_password);

        ArrayList<CartEntry> arCarts = new ArrayList();
        for (ProductDetailData pDetail : arProductDetails) {
            // Products that PlayeUtils excludes, or that have no detail, are left out.
            if (PlayeUtils.isExcludedProduct(pDetail)) continue;
            if (pDetail.productDetail == null) continue;

            CartEntry tmp;

            tmp = new CartEntry();
            tmp.entityId = pDetail.productDetail.entity_id;
            tmp.key = "product_id";
            tmp.value = String.valueOf(pDetail.productDetail.entity_id);
            arCarts.add(tmp);

            tmp = new CartEntry();
            tmp.entityId = pDetail.productDetail.entity_id;
            tmp.key = "price";
            tmp.value = pDetail.productDetail.final_price;
            arCarts.add(tmp);

            tmp = new CartEntry();
            tmp.entityId = pDetail.productDetail.entity_id;
            tmp.key = "qty";
            tmp.value = String.valueOf(pDetail.iNum);
            arCarts.add(tmp);

        } //end for

        //cheapest products
        if (arCheapest != null && arCheapest.size() > 0) {
            // Shipping entries with a quantity of 0, or one that does not parse, are skipped. A
            // pid that does not parse is keyed as 0.
            for (GamificShippingData sCheapest: arCheapest) {
                if (PlayeUtils.parseIntSafe(sCheapest.quantity, 0) == 0)
                    continue;
                int entityId = PlayeUtils.parseIntSafe(sCheapest.pid, 0);

                CartEntry tmp;

                tmp = new CartEntry();
                tmp.entityId = entityId;
                tmp.key = "product_id";
                tmp.value = sCheapest.pid;
                arCarts.add(tmp);

                tmp = new CartEntry();
                tmp.entityId = entityId;
                tmp.key = "price";
                tmp.value = sCheapest.price;
                arCarts.add(tmp);

                tmp = new CartEntry();
                tmp.entityId = entityId;
                tmp.key = "qty";
                tmp.value = sCheapest.quantity;
                arCarts.add(tmp);

            }
        }

        for (CartEntry ce : arCarts) {
            extraQuery.append("&");
            extraQuery.append("product_data");
            extraQuery.append("[").append(ce.entityId).append("]"); //first level
            extraQuery.append("[").append(ce.key).append("]"); //second level
            extraQuery.append("=").append(ce.value);
        }

        // replace_cart=1 goes last, after all items.
        extraQuery.append("&");
        extraQuery.append("replace_cart").append("=1");

        return extraQuery.toString();
    }

    //force to add 1 item
    private String buildCartParamsWithItem(ArrayList<ProductDetailData> arProductDetails, final int productId, final String finalPrice, final String strQty) {
        StringBuilder extraQuery = PlayeApp.instance.loginPlatform();
        extraQuery.append("api_username").append("=").append(PlayeApp.instance.challenge.api_username);
        extraQuery.append("&");
        extraQuery.append("api_password").append("=").append(PlayeApp.instance.challenge.api_password);

        ArrayList<CartEntry> arCarts = new ArrayList();
        for (ProductDetailData pDetail : arProductDetails) {
            if (PlayeUtils.isExcludedProduct(pDetail)) continue;
            if (pDetail.productDetail == null) continue;

            CartEntry tmp;

            tmp = new CartEntry();
            tmp.entityId = pDetail.productDetail.entity_id;
            tmp.key = "product_id";
            tmp.value = String.valueOf(pDetail.productDetail.entity_id);
            arCarts.add(tmp);

            tmp = new CartEntry();
            tmp.entityId = pDetail.productDetail.entity_id;
            tmp.key = "price";
            tmp.value = pDetail.productDetail.final_price;
            arCarts.add(tmp);

            tmp = new CartEntry();
            tmp.entityId = pDetail.productDetail.entity_id;
            tmp.key = "qty";
            tmp.value = String.valueOf(pDetail.iNum);
            arCarts.add(tmp);

        } //end for

        //add the force one
        if (PlayeUtils.parseIntSafe(strQty, 0) != 0) {
            // The forced item is added only when its quantity parses to a non-zero number and
            // PlayeUtils.isExcludedEntity(productId) is true.
            if (PlayeUtils.isExcludedEntity(productId)) {
                CartEntry tmp;

                tmp = new CartEntry();
                tmp.entityId = productId;
                tmp.key = "product_id";
                tmp.value = String.valueOf(productId);
                arCarts.add(tmp);

                tmp = new CartEntry();
                tmp.entityId = productId;
                tmp.key = "price";
                tmp.value = finalPrice;
                arCarts.add(tmp);

                tmp = new CartEntry();
                tmp.entityId = productId;
                tmp.key = "qty";
                tmp.value = strQty;
                arCarts.add(tmp);
            }
        }

        for (CartEntry ce : arCarts) {
            extraQuery.append("&");
            extraQuery.append("product_data");
            extraQuery.append("[").append(ce.entityId).append("]"); //first level
            extraQuery.append("[").append(ce.key).append("]"); //second level
            extraQuery.append("=").append(ce.value);
        }

        extraQuery.append("&");
        extraQuery.append("replace_cart").append("=1");

        return extraQuery.toString();
    }

    /**
     * Type 1000 with the customer id, a fixed store id and the address fields; returns false
     * without a profile. The Address is the extra, and parseCreateAddress sets its id.
     */
    public boolean addAddress(Address address) {
        boolean res = false;
        final ApiParam rd_params[] = buildBaseParams(10);

        UserProfile2 uProfile = PlayeApp.instance.getProfile();
        if (uProfile == null) {
            return res;
        }
        try {
            rd_params[0] = new ApiParam("customer_id", new ApiStringValue(uProfile.customerId));
            rd_params[1] = new ApiParam("store_id", new ApiStringValue("1"));
            rd_params[2] = new ApiParam("address_data[firstname]", new ApiStringValue(address.firstName));
            rd_params[3] = new ApiParam("address_data[lastname]", new ApiStringValue(address.lastName));
            rd_params[4] = new ApiParam("address_data[street]", new ApiStringValue(address.street));
            rd_params[5] = new ApiParam("address_data[city]", new ApiStringValue(address.city));
            rd_params[6] = new ApiParam("address_data[country_id]", new ApiStringValue(address.countryId));
            rd_params[7] = new ApiParam("address_data[postcode]", new ApiStringValue(address.postcode));
            rd_params[8] = new ApiParam("address_data[telephone]", new ApiStringValue(address.telephone));
            rd_params[9] = new ApiParam("address_data[is_default_shipping]", new ApiStringValue(String.valueOf(address.isDefaultShipping)));
        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }

        res = sendRequest(1000, rd_params, address);
        return res;
    }

    /**
     * Type 1001 with address_id added. parseUpdateAddress applies the change locally.
     */
    public boolean updateAddress(Address address) {
        boolean res = false;
        final ApiParam rd_params[] = buildBaseParams(11);

        UserProfile2 uProfile = PlayeApp.instance.getProfile();
        if (uProfile == null) {
            return res;
        }
        try {
            rd_params[0] = new ApiParam("customer_id", new ApiStringValue(uProfile.customerId));
            rd_params[1] = new ApiParam("store_id", new ApiStringValue("1"));
            rd_params[2] = new ApiParam("address_id", new ApiStringValue(String.valueOf(address.addressId)));

            rd_params[3] = new ApiParam("address_data[firstname]", new ApiStringValue(address.firstName));
            rd_params[4] = new ApiParam("address_data[lastname]", new ApiStringValue(address.lastName));
            rd_params[5] = new ApiParam("address_data[street]", new ApiStringValue(address.street));
            rd_params[6] = new ApiParam("address_data[city]", new ApiStringValue(address.city));
            rd_params[7] = new ApiParam("address_data[country_id]", new ApiStringValue(address.countryId));
            rd_params[8] = new ApiParam("address_data[postcode]", new ApiStringValue(address.postcode));
            rd_params[9] = new ApiParam("address_data[telephone]", new ApiStringValue(address.telephone));
            rd_params[10] = new ApiParam("address_data[is_default_shipping]", new ApiStringValue(String.valueOf(address.isDefaultShipping)));
        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }

        res = sendRequest(1001, rd_params, address);
        return res;
    }

    /**
     * Type 1002. parseRemoveAddress drops the address by its id.
     */
    public boolean removeAddress(Address address) {
        boolean res = false;
        final ApiParam rd_params[] = buildBaseParams(3);

        UserProfile2 uProfile = PlayeApp.instance.getProfile();
        if (uProfile == null) {
            return res;
        }
        try {
            rd_params[0] = new ApiParam("customer_id", new ApiStringValue(uProfile.customerId));
            rd_params[1] = new ApiParam("store_id", new ApiStringValue("1"));
            rd_params[2] = new ApiParam("address_id", new ApiStringValue(String.valueOf(address.addressId)));
        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }

        res = sendRequest(1002, rd_params, address);
        return res;
    }

    /**
     * Type 1101: the shipping id is warehouse_id for a WareHouseInfo, addressId for an Address,
     * and 0 for anything else. The object is the extra that comes back with the callback.
     */
    public boolean setShippingMethod(String methodName, Object object) {
        final ApiParam rd_params[] = buildBaseParams(2);

        try {
            int shipping_address_id = 0;
            if (object instanceof WareHouseInfo) {
                WareHouseInfo wInfo = (WareHouseInfo) object;
                shipping_address_id = wInfo.warehouse_id;
            } else if (object instanceof Address) {
                Address addr = (Address) object;
                shipping_address_id = addr.addressId;
            }

            rd_params[0] = new ApiParam("shipping_address_id", new ApiStringValue(String.valueOf(shipping_address_id)));
            rd_params[1] = new ApiParam("shipping_method", new ApiStringValue(methodName));

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return sendRequest(1101, rd_params, object);
    }

    public boolean applyCoupon(String couponCode, int remove, String warehouseID) {
        boolean res = false;
        final ApiParam rd_params[] = buildBaseParams(3);

        // parseOrderTotals adds the server message to this map under msg and returns the map as
        // the payload.
        Map<String, String> cList = new HashMap();
        cList.put("code", couponCode);
        cList.put("action", String.valueOf(remove));

        try {
            rd_params[0] = new ApiParam("coupon_code", new ApiStringValue(couponCode));
            rd_params[1] = new ApiParam("remove", new ApiStringValue(String.valueOf(remove)));
            rd_params[2] = new ApiParam("warehouse_id", new ApiStringValue(warehouseID));
        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }

        res = sendRequest(1102, rd_params, cList);
        return res;
    }

    /**
     * Type 1103 with version 3. parseChannelList returns the payment methods to page 24.
     */
    public boolean setShippingMethodAndVersion(int warehouseId, String shippingMethod) {
        boolean res = false;
        final ApiParam rd_params[] = buildBaseParams(3);

        try {
            rd_params[0] = new ApiParam("shipping_address_id", new ApiStringValue(String.valueOf(warehouseId)));
            rd_params[1] = new ApiParam("shipping_method", new ApiStringValue(shippingMethod));
            rd_params[2] = new ApiParam("version", new ApiStringValue("3"));

        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }

        res = sendRequest(1103, rd_params, null);
        return res;
    }

    /**
     * The same request with product_type virtual when downloadable items are included, and simple
     * otherwise.
     */
    public boolean setShippingMethodForProductType(int warehouseId, String shippingMethod, boolean withDownloadable) {
        String productType = "simple";

        if (withDownloadable) productType = "virtual";

        final ApiParam rd_params[] = buildBaseParams(4);

        try {
            rd_params[0] = new ApiParam("shipping_address_id", new ApiStringValue(String.valueOf(warehouseId)));
            rd_params[1] = new ApiParam("shipping_method", new ApiStringValue(shippingMethod));
            rd_params[2] = new ApiParam("version", new ApiStringValue("3"));
            rd_params[3] = new ApiParam("product_type", new ApiStringValue(productType));

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return sendRequest(1103, rd_params, null);
    }

    /**
     * Type 1104. The method is netipay, or cashondelivery when the payment id is 99, or nopayment
     * with channel -1 when payMethod is null. An Address sends 8 fields, using its id for billing
     * and shipping. Any other object is cast to WAREHOUSE and sends 9 fields, with its id as the
     * pickup, billing and shipping id. payMethod is the extra that goes into OrderResult.
     */
    public boolean placeOrder(Object obj, String shippingMethod, PaymentMethod payMethod, String longitude, String latitude, int isPartial) {
        boolean res = false;
        final ApiParam rd_params[];

        String strPaymentMethod = "netipay";
        if (payMethod != null && payMethod.id == 99)
            strPaymentMethod = "cashondelivery";

        int paymentChannel = -1;

        if (payMethod != null) {
            paymentChannel = payMethod.channel;
        } else {
            strPaymentMethod = "nopayment";
        }

        try {
            if (obj instanceof Address) {
                rd_params = buildBaseParams(8);
                Address address = (Address) obj;

                rd_params[0] = new ApiParam("order_data[billing_address_id]", new ApiStringValue(String.valueOf(address.addressId)));
                rd_params[1] = new ApiParam("order_data[latitude]", new ApiStringValue(latitude));
                rd_params[2] = new ApiParam("order_data[longitude]", new ApiStringValue(longitude));
                rd_params[3] = new ApiParam("order_data[payment_data][channel]", new ApiStringValue(String.valueOf(paymentChannel)));
                rd_params[4] = new ApiParam("order_data[payment_data][method]", new ApiStringValue(String.valueOf(strPaymentMethod)));
                rd_params[5] = new ApiParam("order_data[payment_data][is_partial]", new ApiStringValue(String.valueOf(isPartial)));
                rd_params[6] = new ApiParam("order_data[shipping_method]", new ApiStringValue(shippingMethod));
                rd_params[7] = new ApiParam("order_data[shipping_address_id]", new ApiStringValue(String.valueOf(address.addressId)));
            } else { //obj instanceof WAREHOUSE
                // An object that is neither an Address nor a WAREHOUSE throws here, and the method
                // returns false.
                rd_params = buildBaseParams(9);
                WAREHOUSE warehouse = (WAREHOUSE) obj;

                rd_params[0] = new ApiParam("pickup_warehouse_id", new ApiStringValue(String.valueOf(warehouse.getID())));
                rd_params[1] = new ApiParam("order_data[billing_address_id]", new ApiStringValue(String.valueOf(warehouse.getID())));
                rd_params[2] = new ApiParam("order_data[latitude]", new ApiStringValue(latitude));
                rd_params[3] = new ApiParam("order_data[longitude]", new ApiStringValue(longitude));
                rd_params[4] = new ApiParam("order_data[payment_data][channel]", new ApiStringValue(String.valueOf(paymentChannel)));
                rd_params[5] = new ApiParam("order_data[payment_data][method]", new ApiStringValue(String.valueOf(strPaymentMethod)));
                rd_params[6] = new ApiParam("order_data[payment_data][is_partial]", new ApiStringValue(String.valueOf(isPartial)));
                rd_params[7] = new ApiParam("order_data[shipping_method]", new ApiStringValue(shippingMethod));
                rd_params[8] = new ApiParam("order_data[shipping_address_id]", new ApiStringValue(String.valueOf(warehouse.getID())));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }

        res = sendRequest(1104, rd_params, payMethod);
        return res;
    }

    /**
     * Type 1109. notifyPaymentStatus reports 1 or 0 with the message to page 24.
     */
    public boolean cancelOrder(String orderId) {
        boolean res = false;
        final ApiParam rd_params[] = buildBaseParams(1);

        try {
            rd_params[0] = new ApiParam("order_id", new ApiStringValue(orderId));
        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }

        res = sendRequest(1109, rd_params, null);
        return res;
    }

    /**
     * Type 1105. parseCheckoutStatus rebuilds the cart when the server answers 205.
     */
    public boolean fetchPaymentMethods() {
        final ApiParam rd_params[] = buildBaseParams(0);
        return sendRequest(1105, rd_params, null);
    }

    /**
     * Type 1106. notifyStatus passes the server code on as the status.
     */
    public boolean fetchOrderStatus(String orderId) {
        boolean res = false;
        final ApiParam rd_params[] = buildBaseParams(1);

        try {
            rd_params[0] = new ApiParam("order_id", new ApiStringValue(orderId));
        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }

        res = sendRequest(1106, rd_params, null);
        return res;
    }

    /**
     * Type 1107. parseWarehouses returns the pickup list to page 24.
     */
    public boolean fetchShippingMethods() {
        final ApiParam rd_params[] = buildBaseParams(0);
        return sendRequest(1107, rd_params, null);
    }

    // Uploads the crash log once, together with a description of the device
    public boolean uploadCrashLog() {
        // Returns false at once while the session is valid. The pending flag is set before the
        // file check, so it stays set when there is no log file.
        if(PlayeApp.instance.isSessionValid()) {
            return false;
        }
        PlayeApp.instance.setUploadPending(true);
        String filePathName = PlayeApp.instance.getUploadFilePath();
        if(!(new ExternalStorageFile(filePathName, true)).exists()) {
            return false;
        }
        // Thirteen text fields that describe the device, followed by the file at filePathName
        // under the upload field.
        ApiParam[] apiParams = new ApiParam[13];
        try {
            String param = CommonUtils.urlEncode(android.os.Build.VERSION.RELEASE);
            apiParams[0] = new ApiParam("version", new ApiStringValue(param));
            param = CommonUtils.urlEncode(android.os.Build.MODEL);
            apiParams[1] = new ApiParam("model", new ApiStringValue(param));
            param = CommonUtils.urlEncode(android.os.Build.PRODUCT);
            apiParams[2] = new ApiParam("product", new ApiStringValue(param));
            param = CommonUtils.urlEncode(android.os.Build.BRAND);
            apiParams[3] = new ApiParam("brand", new ApiStringValue(param));
            Context context = getApplicationContext();
            // Reading the subscriber and device ids throws a SecurityException without the
            // phone-state permission; the catch below then returns false.
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String str = tm.getSubscriberId();
            if(str == null)
            {
                str = "";
            }
            param = str;
            apiParams[4] = new ApiParam("imsi", new ApiStringValue(param));

            str = tm.getDeviceId();
            if(str == null)
            {
                str = "";
            }
            param = str;
            apiParams[5] = new ApiParam("imei", new ApiStringValue(param));

            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            PackageManager manager = context.getPackageManager();
            String versionName = "";
            try {
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                versionName = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            apiParams[6] = new ApiParam("swver", new ApiStringValue(versionName));
            // Screen size as width*height, for example 1080*1920.
            apiParams[7] = new ApiParam("screen", new ApiStringValue(String.valueOf(dm.widthPixels) + "*" + String.valueOf(dm.heightPixels)));

            String version = String.valueOf(android.os.Build.VERSION.SDK_INT);
            apiParams[8] = new ApiParam("sdkver", new ApiStringValue(version));
            if(networkType == null)
            {
                networkType = "";
            }
            apiParams[9] = new ApiParam("NetworkType", new ApiStringValue(networkType));

            String msg = "crash-playe";
            apiParams[10] = new ApiParam("msg", new ApiStringValue(msg, Charset.defaultCharset()));

            String mobile = "";
            UserProfile2 userProfile = PlayeApp.instance.getProfile();
            if(userProfile != null)
            {
                // The mobile field is filled with the profile's email.
                mobile = userProfile.email;
            }
            apiParams[11] = new ApiParam("mobile", new ApiStringValue(mobile, Charset.defaultCharset()));

            String category = String.valueOf(3);
            apiParams[12] = new ApiParam("category", new ApiStringValue(category, Charset.defaultCharset()));
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }

        // Type 1200 with uploadDoneCallback, which clears the pending flag and deletes the file.
        return sendRequest(1200,
                apiParams, new String[] { filePathName }, "upload", null, uploadDoneCallback);
    }

    /**
     * Type 1300. The option is the extra, and parseReferFriendInfo reports to page 28.
     */
    public boolean sendOption(int action) {
        // Prepare the parameters
        ApiParam[] apiParams = buildBaseParams(1);
        try {
            String param = String.valueOf(action);
            apiParams[0] = new ApiParam("option", new ApiStringValue(param));
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        return sendRequest(1300, apiParams, Integer.valueOf(action));
    }

    /**
     * Type 1301: the invite list for page 28.
     */
    public boolean requestOrders() {
        return sendRequest(1301, buildBaseParams(0), null);
    }

    /**
     * Type 1302: the balance, points and discount for page 28.
     */
    public boolean requestCoupons() {
        return sendRequest(1302, buildBaseParams(0), null);
    }

    /**
     * Type 1600. handleSyncTime records the time of a successful change.
     */
    public boolean changePassword(String newPwd) {
        // Prepare the parameters
        ApiParam[] apiParams = buildBaseParams(1);
        try {
            String param = newPwd;
            apiParams[0] = new ApiParam("password", new ApiStringValue(param));

        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        return sendRequest(1600, apiParams, null);
    }

    /**
     * Type 1900. parseTermsHtml wraps the about text in the HTML template.
     */
    public boolean requestSettings() {
        return sendRequest(1900, buildBaseParams(0), null);
    }

    /**
     * Sends {"ACTION":"INFO"} as type 1120 to the signup URL. defaultCallback passes the raw reply
     * to parseDeliveryInfo.
     */
    public boolean requestInfo() {
        String data = null;
        try{
            JSONObject jobj = new JSONObject();
            jobj.put("ACTION", "INFO");
            data = jobj.toString();
        }catch(JSONException e) {
            return false;
        }
        // Prepare the parameters
        ApiParam[] apiParams = buildBaseParams(1);
        try {
            String param = "" + data;
            apiParams[0] = new ApiParam("data", new ApiStringValue(param));

        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        return sendRequest(1120, apiParams, null);
    }

    /**
     * Type 1802. parseAllStores stores the list and the default store.
     */
    public boolean requestHistory() {
        // Prepare the parameters
        ApiParam[] apiParams = buildBaseParams(0);
        return sendRequest(1802, apiParams, null);
    }

    /**
     * Returns null when the object or key is null, the key is absent, or its value is JSON null.
     * getString turns numbers into text, so {"code":200} gives "200", which the callers then parse
     * with Integer.parseInt.
     */
    public static String optString(JSONObject jsonObject, String key) {
        String value = null;
        if(jsonObject != null && key != null) {
            try {
                if(jsonObject.has(key) && !jsonObject.isNull(key)) {
                    value = jsonObject.getString(key);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Returns defValue when the key is absent or null, or when the value cannot be read as a
     * number.
     */
    public static double optDouble(JSONObject jsonObject, String key, double defValue) {
        double value = defValue;
        if(jsonObject != null && key != null) {
            try {
                if(jsonObject.has(key) && !jsonObject.isNull(key)) {
                    value = jsonObject.getDouble(key);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Returns defValue when the key is absent, null or not a number. org.json also reads numeric
     * strings, so "12" gives 12.
     */
    public static int optInt(JSONObject jsonObject, String key, int defValue) {
        int value = defValue;
        if(jsonObject != null && key != null) {
            try {
                if(jsonObject.has(key) && !jsonObject.isNull(key)) {
                    value = jsonObject.getInt(key);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    // Falls back to collecting the object's values when the key does not hold an array
    public static JSONArray optJsonArray(JSONObject jsonObject, String key) {
        // When the value is an object, the fallback walks the keys of jsonObject itself, not of
        // that value, and collects each entry as an object. A single non-object entry makes the
        // result null. Example: {"invites":{"a":{},"b":{}}} gives a one-element array holding the
        // whole invites object.
        JSONArray jsonArray = null;
        if(jsonObject != null && key != null) {
            try {
                if(jsonObject.has(key) && !jsonObject.isNull(key)) {
                    jsonArray = jsonObject.getJSONArray(key);
                }
            } catch(Exception e) {
                try {
                    jsonArray = new JSONArray();
                    Iterator<String> itr = jsonObject.keys();
                    while(itr.hasNext()) {
                        key = itr.next();
                        JSONObject jobj = jsonObject.getJSONObject(key);
                        jsonArray.put(jobj);
                    }
                } catch(Exception ex) {
                    jsonArray = null;
                }
            }
        }
        return jsonArray;
    }

    /**
     * Handles 101 and 115. On 200 it checks that the reply belongs to the latest login and stores
     * a new profile built from it. It then starts two follow-ups: the customer data with addresses
     * (type 103, marked as the login path) and the notification list (1700). Whatever page is
     * current hears 101, except when a stale reply returns early.
     */
    void onLoginResult(int statusCode, String message, Object data, Object extra,
                       int requestType, MeChatApp.ChatCallback msgCallback) {
        boolean retCode = false;
        if(statusCode == 200) {
            retCode = true;

            JSONObject jsonObject = (JSONObject)data;

            LoginActivity.LoginRequest vars = (LoginActivity.LoginRequest)extra;
            // Ignore the answer to a login request that is no longer the current one
            if((LoginActivity.getLastLoginTime() == 0L)
                    || (LoginActivity.getLastLoginTime() != vars.lastLoginTime)) {
                // A stale or unstarted login: the state goes back to 0, and nothing is reported.
                resetRequestState();
                return;
            }

            // The previous addresses are dropped before the new profile is stored.
            PlayeApp.instance.clearProfileItems();

            // Email and password come from the request; only the ids are read from the reply.
            UserProfile2 userProfile = new UserProfile2();
            userProfile.email = vars.email;
            userProfile.password = vars.password;

            try {
                userProfile.customerId = optString(jsonObject, "customer_id");
                userProfile.sessionId = optString(jsonObject, "session_id");
                userProfile.storeId = optString(jsonObject, "chosen_store_id");
            } catch(Exception e) {
                e.printStackTrace();
                CommonUtils.log("parseLogin: " + e.getMessage());
            }
            userProfile.loggedIn = true;
            // points is 1 on a signed-in profile here, and 0 after registration and after logout.
            userProfile.points = 1;
            userProfile.touch();
            PlayeApp.instance.setProfile(userProfile);

            if(userProfile.customerId != null) {
                // failed=true makes onCustomerInfoResult register the chat user and set the login
                // state to 2.
                if(!getAddressesWithDetails(userProfile.customerId, userProfile.sessionId, true, true)) {
                    resetRequestState();
                }
            }
            fetchCustomerInfo();
        } else {
            resetRequestState();
        }


        if(msgCallback != null) {
            msgCallback.msgCallback(
                    101,
                    retCode ? 1 : 0, message);
        }
    }

    /**
     * On 200, builds a full profile from the reply and stores it as not signed in. It then starts
     * the signup check (23001) with from 0, so no wallet reload follows. Only page 2 hears 100.
     */
    void onRegisterResult(int statusCode, String message, Object data, Object extra,
                          int requestType, MeChatApp.ChatCallback msgCallback) {
        boolean retCode = false;
        if(statusCode == 200) {
            retCode = true;

            JSONObject jsonObject = (JSONObject)data;

            UserProfile2 userProfile =  new UserProfile2();

            try {
                userProfile.customerId = optString(jsonObject, "customer_id");
                userProfile.sessionId = optString(jsonObject, "session_id");
                userProfile.chosenStoreId = optString(jsonObject, "chosen_store_id");
                userProfile.storeId = optString(jsonObject, "store_id");
                userProfile.websiteId = optString(jsonObject, "website_id");

                userProfile.firstName = CommonUtils.urlDecode(optString(jsonObject, "firstname"));
                userProfile.lastName = CommonUtils.urlDecode(optString(jsonObject, "lastname"));
                userProfile.email = optString(jsonObject, "email");
                userProfile.nickname = CommonUtils.urlDecode(optString(jsonObject, "nickname"));
                userProfile.password = optString(jsonObject, "password");
                userProfile.platform = optString(jsonObject, "platfom");
                userProfile.birthday = optString(jsonObject, "dob");
                userProfile.gender = optString(jsonObject, "gender");
                userProfile.country = optString(jsonObject, "country");
                userProfile.phoneNumber = optString(jsonObject, "mobile");
                userProfile.prefix = optString(jsonObject, "prefix");
                userProfile.suffix = optString(jsonObject, "suffix");
                userProfile.taxvat = optString(jsonObject, "taxvat");
                userProfile.created_at = optString(jsonObject, "created_at");
                userProfile.updated_at = optString(jsonObject, "updated_at");
                // getInt and getBoolean throw on a missing key, so is_sms_verified, parent_id and
                // dob_is_formated must be present. A throw skips the fields after it and the
                // entity_id fallback, but the profile is still stored.
                userProfile.isSmsVerified = jsonObject.getInt("is_sms_verified") != 0;
                userProfile.avatarUrl = optString(jsonObject, "photo");
                userProfile.groupId = optString(jsonObject, "group_id");
                userProfile.entityTypeId = optString(jsonObject, "entity_type_id");
                userProfile.parentId = jsonObject.getInt("parent_id");
                userProfile.created_in = optString(jsonObject, "created_in");
                userProfile.disable_auto_group_change = optString(jsonObject, "disable_auto_group_change");
                userProfile.dobIsFormatted = jsonObject.getBoolean("dob_is_formated");
                userProfile.password_hash = optString(jsonObject, "password_hash");
                userProfile.confirmation = optString(jsonObject, "confirmation");
                userProfile.entity_id = optString(jsonObject, "entity_id");

                // Uses entity_id when the reply has no customer_id.
                if(userProfile.customerId == null)
                {
                    userProfile.customerId = userProfile.entity_id;
                }
            } catch(Exception e) {
                e.printStackTrace();
                CommonUtils.log("parseLogin: " + e.getMessage());
            }
            userProfile.loggedIn = false;
            userProfile.points = 0;
            userProfile.touch();
            PlayeApp.instance.setProfile(userProfile);

            sendLocationQuery(userProfile.customerId, 0, true);

            if(extra != null && extra instanceof RegisterActivity.RegisterRequest) {
                RegisterActivity.RegisterRequest vars;
                vars = (RegisterActivity.RegisterRequest)extra;
                resolveName(userProfile.customerId, String.valueOf(vars.storeId));
            }
        }

        if(msgCallback != null) {
            if ( requestType == 2 ) {
                msgCallback.msgCallback(
                        100,
                        retCode ? 1 : 0, message);
            }
        }
    }

    /**
     * extra is the profile object sent by updateProfile. On 200, only photo and mobile are
     * refreshed from the reply before the profile is stored, and the addresses are fetched again
     * when the customer id and session are known. Only page 21 hears 109.
     */
    void onProfileUpdateResult(int statusCode, String message, Object data, Object extra,
                               int requestType, MeChatApp.ChatCallback msgCallback) {
        boolean retCode = true;
        if(statusCode == 200) {

            JSONObject jsonObject = (JSONObject)data;
            UserProfile2 userProfile = (UserProfile2)extra;
            if(userProfile != null) {
                userProfile.touch();
                // Only keys present in the reply are copied, so a missing photo keeps the old
                // avatar URL.
                if(jsonObject.has("photo")) {
                    userProfile.avatarUrl = optString(jsonObject, "photo");
                }

                if(jsonObject.has("mobile")) {
                    userProfile.phoneNumber = optString(jsonObject, "mobile");
                }
                userProfile.points = 1;
                PlayeApp.instance.setProfile(userProfile);
            }

            if(userProfile != null && userProfile.customerId != null && userProfile.sessionId != null) {
                getAddresses(userProfile.customerId, userProfile.sessionId, true);
            }
            PlayeApp.instance.clearLastError();
        } else {
            PlayeApp.instance.setLastError(message);
            retCode = false;
        }

        if(msgCallback != null) {
            if ( requestType == 21 ) {
                msgCallback.msgCallback(109,
                        retCode ? 1 : 0, message);
            }
        }
    }

    /**
     * On 200, cookies are dropped, the profile is marked signed out and then replaced by null, and
     * the stored addresses are cleared. Whatever page is current hears 102.
     */
    void onLogoutResult(int statusCode, String message, Object data, Object extra,
                        int requestType, MeChatApp.ChatCallback msgCallback) {
        boolean retCode = false;
        if(statusCode == 200) {
            retCode = true;
            PlayeApp.instance.clearCookies();
            UserProfile2 userProfile = PlayeApp.instance.getProfile();
            if(userProfile != null) {
                userProfile.loggedIn = false;
                userProfile.points = 0;
                PlayeApp.instance.setProfile(userProfile);
                PlayeApp.instance.setProfile((UserProfile2)null);
            }

            PlayeApp.instance.clearProfileItems();
        }
        if(msgCallback != null) {
            msgCallback.msgCallback(
                    102, retCode ? 1 : 0, message);
        }
    }

    /**
     * Reply to the SMS code request (104). Pages 4, 21 and 2 hear it, and a failure also becomes
     * the last error.
     */
    void onSaveResult(int statusCode, String message, Object data, Object extra,
                      int requestType, MeChatApp.ChatCallback msgCallback) {
        boolean retCode = false;
        if(statusCode == 200) {
            retCode = true;

        } else {
            PlayeApp.instance.setLastError(message);
        }

        if(msgCallback != null) {
            if ( requestType == 4 || requestType == 21
                    || requestType == 2 ) {

                msgCallback.msgCallback(104, retCode ? 1 : 0, message);
            }
        }
    }

    /**
     * Reply to the code check (107): success is a 200 code, and pages 2 and 21 hear it.
     */
    void onSessionResult(int statusCode, String message, Object data, Object extra,
                         int requestType, MeChatApp.ChatCallback msgCallback) {
        boolean retCode = false;
        PlayeApp.instance.getProfile();
        if(statusCode == 200) {
            if(extra != null) {
                String customerId = (String)extra;
            }
            retCode = true;
        }
        if(msgCallback != null) {
            if ( requestType == 2 || requestType == 21 ) {

                msgCallback.msgCallback(107, retCode ? 1 : 0, message);

            }
        }
    }

    /**
     * Acts only when a profile is stored and the reply is 200; otherwise nothing happens, not even
     * a callback. The profile is updated in place, customerId is reset to entity_id, and the
     * addresses may be rebuilt.
     */
    void onCustomerInfoResult(int statusCode, String message, Object data, Object extra,
                              int requestType, MeChatApp.ChatCallback msgCallback) {
        boolean retCode = true;
        UserProfile2 userProfile = PlayeApp.instance.getProfile();
        if(userProfile != null) {
            ArrayList<Address> addresses =  new ArrayList<Address>();
            if(statusCode == 200) {

                JSONObject jsonObject = (JSONObject)data;
                AddressOptions options = (AddressOptions)extra;

                try {
                    userProfile.chosenStoreId = optString(jsonObject, "chosen_store_id");
                    userProfile.storeId = optString(jsonObject, "store_id");
                    userProfile.websiteId = optString(jsonObject, "website_id");

                    userProfile.firstName = CommonUtils.urlDecode(optString(jsonObject, "firstname"));
                    userProfile.lastName = CommonUtils.urlDecode(optString(jsonObject, "lastname"));
                    userProfile.email = optString(jsonObject, "email");
                    userProfile.nickname = CommonUtils.urlDecode(optString(jsonObject, "nickname"));

                    userProfile.birthday = optString(jsonObject, "dob");
                    userProfile.country = optString(jsonObject, "country");
                    userProfile.phoneNumber = optString(jsonObject, "mobile");
                    userProfile.created_at = optString(jsonObject, "created_at");
                    userProfile.updated_at = optString(jsonObject, "updated_at");
                    userProfile.isSmsVerified = jsonObject.getInt("is_sms_verified") != 0;
                    userProfile.avatarUrl = optString(jsonObject, "photo");
                    userProfile.groupId = optString(jsonObject, "group_id");
                    userProfile.entityTypeId = optString(jsonObject, "entity_type_id");
                    userProfile.created_in = optString(jsonObject, "created_in");
                    userProfile.disable_auto_group_change = optString(jsonObject, "disable_auto_group_change");
                    userProfile.password_hash = optString(jsonObject, "password_hash");
                    userProfile.entity_id = optString(jsonObject, "entity_id");
                    userProfile.customerId = userProfile.entity_id;

                    userProfile.rewardPoints = optString(jsonObject, "reward_points");
                    userProfile.achievements = optString(jsonObject, "achievements");
                    userProfile.defaultBilling = optString(jsonObject, "default_billing");
                    userProfile.defaultShipping = optString(jsonObject, "default_shipping");
                    userProfile.countyName = optString(jsonObject, "county_name");
                    userProfile.increment = optString(jsonObject, "increment");
                    userProfile.attributeSetId = optString(jsonObject, "attribute_set_id");
                    userProfile.referralCode = optString(jsonObject, "referral_code");
                    userProfile.touch();

                    userProfile.points = 1;
                    userProfile.online = true;
                    // Stored before the addresses are read. An address that fails to parse still
                    // leaves the updated profile in place, while the result is reported as 0.
                    PlayeApp.instance.setProfile(userProfile);

                    // save addresses
                    if(options.getAddresses) {
                        String sValue;
                        int nValue;
                        // The stored addresses are cleared and rebuilt from the reply, so a reply
                        // without addresses leaves none.
                        PlayeApp.instance.clearProfileItems();
                        if(jsonObject.has("addresses")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("addresses");
                            for(int i = 0; i < jsonArray.length(); i++) {
                                JSONObject addressObject = jsonArray.getJSONObject(i);
                                Address address = new Address();

                                // entity_id, entity_type_id and parent_id go through parseInt, so
                                // a missing one throws and ends the loop.
                                nValue = Integer.parseInt(optString(addressObject, "entity_id"));
                                address.id = address.addressId = nValue;
                                nValue = Integer.parseInt(optString(addressObject, "entity_type_id"));
                                address.entityTypeId = nValue;
                                nValue = Integer.parseInt(optString(addressObject, "parent_id"));
                                address.parentId = nValue;
                                sValue = optString(addressObject, "created_at");
                                address.createdAt = sValue;
                                sValue = optString(addressObject, "updated_at");
                                address.updatedAt = sValue;
                                sValue = CommonUtils.urlDecode(optString(addressObject, "city"));
                                address.city = sValue;
                                sValue = optString(addressObject, "country_id");
                                address.countryId = sValue;
                                sValue = optString(addressObject, "postcode");
                                address.postcode = sValue;
                                sValue = CommonUtils.urlDecode(optString(addressObject, "street"));
                                address.street = sValue;
                                sValue = CommonUtils.urlDecode(optString(addressObject, "firstname"));
                                address.firstName = sValue;
                                sValue = CommonUtils.urlDecode(optString(addressObject, "lastname"));
                                address.lastName = sValue;
                                sValue = optString(addressObject, "telephone");
                                address.telephone = sValue;

                                sValue = optString(addressObject, "customer_id");
                                if(sValue != null) {
                                    nValue = PlayeUtils.parseIntSafe(sValue, 0);
                                    address.customerId = nValue;
                                }
                                sValue = optString(addressObject, "is_shipping_address");
                                if(sValue != null) {
                                    nValue = PlayeUtils.parseIntSafe(sValue, 0);
                                    address.isShippingAddress = nValue;
                                }

                                addresses.add(address);
                                PlayeApp.instance.addProfileItem(address);
                            }
                        }
                    }
                    // The login path: chat login and login state 2.
                    if(options.failed) {
                        CommonUtils.log("loging and get info done ..........");
                        registerChatUser();

                        setRequestState(2);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    CommonUtils.log("parseGetCustomerInfo: " + e.getMessage());
                    // A failure here also puts the login state back to 0.
                    retCode = false;
                    resetRequestState();
                }

                // Whatever page is current hears 103.
                if(msgCallback != null) {
                    msgCallback.msgCallback(103, retCode ? 1 : 0, message);
                }
            }

        }
    }

    /**
     * Logs into the chat server with the stored profile. With no saved contact, a new one is built
     * from the profile, saved, and used for a fresh login; otherwise the saved contact logs in
     * again. Without a profile nothing happens.
     */
    public void registerChatUser() {
        UserProfile2 userProfile = PlayeApp.instance.getProfile();
        if(userProfile != null) {
            PlayeApp.instance.setProfile(userProfile);
            ChatContact chatContact = PlayeApp.instance.getChatContact();
            if(chatContact == null) {
                ChatContact newContact = new ChatContact();
                newContact.status = 1;
                newContact.number = ChatConnection.getCustomerId(userProfile);
                ChatContact.setToken(userProfile.token);
                newContact.password = "123456";
                newContact.name = "";
                PlayeApp.instance.saveChatContact(newContact);
                // The new contact is saved before the login attempt.
                getMechatManager().tryServerLogin(newContact, false);
            } else {
                getMechatManager().requestLogin(chatContact);
            }
        }
    }

    void onActivateResult(int statusCode, String message, Object data, Object extra,
                          int requestType, MeChatApp.ChatCallback msgCallback) {
        boolean retCode = false;
        if(statusCode == 200) {
            retCode = true;
            PlayeApp.instance.clearLastError();
        }
        if(msgCallback != null) {
            if (requestType == 1) {

                msgCallback.msgCallback(
                        110,
                        retCode ? 1 : 0, message);
            }
        }
    }

    /**
     * Reply to type 200: builds a WishlistData with the app's currency and the parsed products.
     * Pages 14 and 11 hear 200, with the wishlist on success or the server message otherwise.
     */
    void onWishlistResult(int statusCode, String message, Object data, Object extra,
                          int requestType, MeChatApp.ChatCallback msgCallback) {
        boolean retCode = false;
        Object result = message;
        WishlistData wishItem = new WishlistData();

        if(statusCode == 200) {
            JSONObject jsonObjectWl = (JSONObject)data;
            try {
                JSONObject jsonObject = jsonObjectWl.getJSONObject("wishlist");
                wishItem.sWishlistId = optString(jsonObject, "wishlist_id");
                wishItem.sShared = optString(jsonObject, "shared");
                wishItem.sSharing_code = optString(jsonObject, "sharing_code");
                wishItem.sUpdateAt = optString(jsonObject, "updated_at");
                wishItem.sName = optString(jsonObject, "name");
                wishItem.sVisibility = optString(jsonObject, "visibility");
                // The currency comes from the app, not from the reply.
                wishItem.currency_code = PlayeApp.instance.getCurrencyCode();
                wishItem.currency_symbol = PlayeApp.instance.getCurrencySymbol();
                // Parse the wishlist items
                JSONArray jsonArrayProd = jsonObject.getJSONArray("items");
                wishItem.products = new ArrayList<ProductData>();
                for(int i = 0; i < jsonArrayProd.length(); i++) {
                    // Each item holds its product under product.
                    JSONObject productObject = ((JSONObject)jsonArrayProd.get(i)).getJSONObject("product");
                    ProductData productDataObj = new ProductData();
                    parseProduct(productObject, productDataObj);
                    wishItem.products.add(productDataObj);
                }
                retCode = true;
                result = wishItem;

            }catch(Exception e) {
                e.printStackTrace();
                CommonUtils.log("parseWishList: " + e.getMessage());
                retCode = false;
            }
        }
        if(msgCallback != null && requestType == 14) {

            msgCallback.msgCallback(
                    200,
                    retCode ? 1 : 0, result);

        } else if(msgCallback != null && requestType == 11) {

            msgCallback.msgCallback(
                    200,
                    retCode ? 1 : 0, result);

        }
    }

    /**
     * Reply to type 201: pages 11 and 16 hear 1 or 0 with the message.
     */
    void onProductResult(int statusCode, String message, Object data, Object extra,
                         int requestType, MeChatApp.ChatCallback msgCallback) {
        boolean retCode = false;

        if(statusCode == 200)
        {
            retCode = true;
        }

        if(msgCallback != null && (requestType == 11 || requestType == 16)) {
            msgCallback.msgCallback(
                    201,
                    retCode ? 1 : 0, message);
        }
    }

    void onDeleteResult(int statusCode, String message, Object data, Object extra,
                        int requestType, MeChatApp.ChatCallback msgCallback) {
        boolean retCode = false;

        // 204 (no content) also counts as a successful delete
        if(	statusCode == 200
                ||
                statusCode == 204
                )
        {
            retCode = true;
        }

        // Pages 11 and 16 hear 202 with the message.
        if(msgCallback != null && (requestType == 11 || requestType == 16)) {
            msgCallback.msgCallback(
                    202,
                    retCode ? 1 : 0, message);
        }
    }

	/**
	 * Replies to 304 need no handling.
	 */
	void ignoreResponse(int result, String message, Object data, Object objParam,int wTaskId, ChatCallback callback) {
        //do nothing
    }

	void relayResponse1700(int result, String message, Object data,Object objParam,int wTaskId, ChatCallback callback) {
		boolean success = result==200;
		if(null!=callback)callback.msgCallback(1700, success?1:0, data);
	}

	void relayResponse1701(int result, String message, Object data,Object objParam,int wTaskId, ChatCallback callback) {
		boolean success = result==200;
		if(null!=callback)callback.msgCallback(1701, success?1:0, objParam);
	}

	void relayResponse1702(int result, String message, Object data,Object objParam,int wTaskId, ChatCallback callback) {
		boolean success = result==200;
		if(null!=callback)callback.msgCallback(1702, success?1:0, data);
	}

	// Entity ids that are left out of collection listings
	private boolean isExcludedEntity(int id){
		return (id==63214 || id ==63213 || id==63011 || id==62987);
	}

	void parseAchievements(int result, String message, Object data,Object objParam,int wTaskId, ChatCallback callback) {
		Object response = message;

		AchievementData achievementData = new AchievementData();
		achievementData.achievementDataItems = new ArrayList<>();

		boolean success=false;
		final int pullNewest = ((ProductParam)objParam).pullType;

		if(result==200) {
			JSONObject json = (JSONObject) data;

			try {
				achievementData.reward_points = json.getInt("reward_points");
				JSONObject achievements = json.getJSONObject("achievements");
				for (Iterator<?> iter = achievements.keys(); iter.hasNext();) {
					String key = (String) iter.next();

					AchievementDataItem achievementDataItem = new AchievementDataItem();
					JSONObject achievement= achievements.getJSONObject(key);
					achievementDataItem.name=optString(achievement,"name");
					achievementDataItem.points=optString(achievement,"points");
					achievementDataItem.icon=optString(achievement,"icon");
					achievementDataItem.description=optString(achievement,"description");
					achievementDataItem.short_description=optString(achievement,"short_description");
					achievementDataItem.achieved=(achievement.getInt("achieved")==1);
					achievementData.achievementDataItems.add(achievementDataItem);
				}

				//set  flag for load all data
				boolean loadAllData;
				loadAllData = achievementData.achievementDataItems.size() < 100;
				if( loadAllData ){
					achievementData.bLoadAllData = true;
				}

				if (pullNewest == 2) {
					PlayeApp.instance.achievement.bLoadAllData = loadAllData;
					PlayeApp.instance.achievement.reward_points = achievementData.reward_points;
					PlayeApp.instance.achievement.achievementDataItems.addAll(achievementData.achievementDataItems);
				} else {
					PlayeApp.instance.achievement = achievementData;
				}

				response = achievementData;
				success = true;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(null!=callback && wTaskId==18) {
			callback.msgCallback(300, success ? 1 : 0, response);
		}
	}

	void parseCollection(int result, String message, Object data,Object objParam,int wTaskId, ChatCallback callback) {
		Object response = message;
		boolean success = false;
		final int pullOld = ((ProductParam)objParam).pullType;

		if(result==200) {
			try {
				JSONObject collectionJson = (JSONObject) data;

				CollectionData record = new CollectionData();
				record.products = new ArrayList<>();
				record.iTotal=0;
				record.library_id = collectionJson.getString("library_id");
				record.customer_id = collectionJson.getString("customer_id");
				record.name = collectionJson.getString("name");
				record.customer_name = collectionJson.getString("customer_name");
				record.customer_email = collectionJson.getString("customer_email");

				//products
				if(collectionJson.has("items") && !collectionJson.isNull("items")) {
					JSONArray jar = collectionJson.optJSONArray("items");
					if (null != jar) {
						record.iTotal = jar.length();
						for(int i = 0; i < record.iTotal; i++) {
							JSONObject product = jar.getJSONObject(i);
							ProductData productData = new ProductData();
							parseProduct(product, productData, true);
							if(!isExcludedEntity(productData.entity_id)) record.products.add(productData);
						}
					} else {
						JSONObject products = collectionJson.getJSONObject("items");
						Iterator<?> iterator = products.keys();
						while(iterator.hasNext()) {
							JSONObject product = products.getJSONObject((String)iterator.next());
							ProductData productData = new ProductData();
							parseProduct(product, productData,true);
							if(!isExcludedEntity(productData.entity_id)) record.products.add(productData);
							record.iTotal ++;
						}
					}
				}
				record.products.size();

				response = record;
				success=true;

				if (pullOld == 2) {
					PlayeApp.instance.collection.products.addAll(record.products);
					PlayeApp.instance.collection.iTotal += record.iTotal;
				} else {
					PlayeApp.instance.collection = record;
				}

				if (null != PlayeApp.instance.collection) {
					PlayeApp.instance.collection.bLoadAllData = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(null!=callback && wTaskId==26) {
			callback.msgCallback(303, success ? 1 : 0, response);
		}
	}

	void parseRewards(int result, String message, Object data,Object objParam, int wTaskId, ChatCallback callback) {
        Object response = message;
        boolean success=false;

		RewardsData record = new RewardsData();
		record.products = new ArrayList<>();

		final ProductParam param = (ProductParam)objParam;
		final int pullNewest = param.pullType;
        if(result==200) {
            try {
	            JSONArray historyObj = (JSONArray)data;
	            for(int i=0; i<historyObj.length(); i++) {
		            JSONObject product = (JSONObject)historyObj.get(i);
		            ProductData productData = new ProductData();
		            parseProduct(product, productData);
		            record.products.add(productData);
	            }

	            //set  flag for load all data
	            boolean loadAllData;
	            loadAllData = record.products.size() < param.offset;
	            if( loadAllData ){
		            record.bLoadAllData = true;
	            }

                if(pullNewest==2 && PlayeApp.instance.rewards!=null) {
	                PlayeApp.instance.rewards.bLoadAllData = loadAllData;
	                PlayeApp.instance.rewards.products.addAll(record.products);
                } else {
                    PlayeApp.instance.rewards = record;
                }

	            response = PlayeApp.instance.rewards;

                success=true;
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if(null!=callback && wTaskId==15) {
            callback.msgCallback(301, success ? 1 : 0, response);
        }
    }

  void parseRewardPoints(int result, String message, Object data,Object objParam,int wTaskId,ChatCallback callback) {

	  int points=0;
	  boolean success=false;


	  if(result==200) {
		  JSONObject json = (JSONObject) data;

		  try {
                points=json.getInt("reward_points");
			    success=true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(null!=callback && (wTaskId == 15|| wTaskId == 16|| wTaskId == 28)) {
			callback.msgCallback(305, success ? 1 : 0, points);
		}
	}

	private void removeTransactionById(String id) {
		TransactionsData transactions = TransactionsActivity.getCachedTransactions();
		if (transactions != null && transactions.items != null) {
			int n = transactions.items.size();
			for (int i = 0; i < n; ++i) {
				if (transactions.items.get(i).sEntitysId.equals(id)) {
					transactions.items.remove(i);
					break;
				}
			}
		}
	}

	private void parseTransactions(int result, String message, Object data, Object objParam, int wTaskId, ChatCallback callback) {
		Object response = message;
		boolean success=false;

		TransactionsData record = new TransactionsData();
		int rtnId = 900;

		if(result==200) {
			JSONObject json = (JSONObject) data;
			Integer pullNewestFlag = (Integer)objParam;
			DateHelper dateHelper = new DateHelper();

			try {
				//parse Header
				record.dTotalSpent = json.getDouble("total_spent");
				record.dThisMonth = json.getDouble("monthly_spent");

				//parse Items
				if(json.has("transactions")) {
					JSONArray jsonItemsArray = json.getJSONArray("transactions");
					record.items = new ArrayList<>();
					for (int i = 0; i < jsonItemsArray.length(); i++) {
						TransactionItemData transactionsItem = new TransactionItemData();
						JSONObject item = (JSONObject) jsonItemsArray.get(i);

						transactionsItem.sEntitysId = optString(item, "entity_id");
						transactionsItem.sTransationsId = optString(item, "increment_id");
						transactionsItem. currency_code = optString(item, "currency_code");
						transactionsItem. currency_symbol = optString(item, "currency_symbol");
						transactionsItem. isVirtual = optInt(item, "is_virtual", 0);

						if (record.currency_code == null || record.currency_code.length() == 0)
							record.currency_code = transactionsItem.currency_code;
						if (record.currency_symbol == null || record.currency_symbol.length() == 0)
							record.currency_symbol = transactionsItem.currency_symbol;

						String sTime = optString(item, "updated_at");
						transactionsItem.lUpdateAt = dateHelper.toMillis(sTime);
						transactionsItem.sUpdateAt = dateHelper.toDisplayDate(sTime);
						transactionsItem.sStatus = optString(item, "status");
						transactionsItem.sState = optString(item, "state");

						String sState = transactionsItem.sState;
						if (!TextUtils.isEmpty(transactionsItem.sStatus)) {
							if (transactionsItem.isVirtual == 1 && transactionsItem.sStatus.equals("Refunded"))
								transactionsItem.sStatus = "Refunded";
							else if (transactionsItem.isVirtual == 1)
								transactionsItem.sStatus = "Sent (Digital)";
							else if (!TextUtils.isEmpty(sState) && sState.equalsIgnoreCase("new") && transactionsItem.sStatus.equalsIgnoreCase("Ordered"))
								transactionsItem.sStatus = "Pending";
							else {
								String sStatus = transactionsItem.sStatus;
								transactionsItem.sStatus = sStatus.replaceFirst(sStatus.substring(0, 1), sStatus.substring(0, 1).toUpperCase());
							}
						}

						transactionsItem.dTotal = item.getDouble("grand_total");

						JSONArray array = item.getJSONArray("order_items");
						transactionsItem.order_items = new ArrayList<>();
						for (int j = 0; j < array.length(); j++) {
							JSONObject order_item = array.getJSONObject(j);
							Order_items io = new Order_items();
							io.product_id = optString(order_item, "product_id");
							io.price = optString(order_item, "price");
							io.qty_ordered = optString(order_item, "qty_ordered");
							io.name = optString(order_item,"name");
							io.sku = optString(order_item,"sku");
							transactionsItem.order_items.add(io);
						}

						record.items.add(transactionsItem);
						removeTransactionById(transactionsItem.sEntitysId);
					}
				}
				if(record.currency_code==null || record.currency_code.length()==0)
					record.currency_code =  PlayeApp.instance.getCurrencyIsoCode();
				if(record.currency_symbol==null || record.currency_symbol.length()==0)
					record.currency_symbol =  PlayeApp.instance.getCurrencySymbol();

				TransactionsData transactions = TransactionsActivity.getCachedTransactions();
				if (transactions == null) {
					if (record.items != null && record.items.size() > 0)
						Collections.sort(record.items, new TransComparator());
					TransactionsActivity.saveTransactions(record);
					rtnId = 902;
					transactions = record;
				} else {
					if (record != null && record.items != null && record.items.size() > 0) {
						Collections.sort(record.items, new TransComparator());
						if (transactions.items == null) {
							transactions.items = record.items;
						} else {
							transactions.items.addAll(0, record.items);
						}
						TransactionsActivity.saveTransactions(transactions);
					}
				}

				TransactionsData aggrTransactionsData = new TransactionsData();
				aggrTransactionsData.items = new ArrayList<>();
				if (transactions != null) {
					aggrTransactionsData.dTotalSpent = transactions.dTotalSpent;
					aggrTransactionsData.currency_code = transactions.currency_code;
					aggrTransactionsData.currency_symbol = transactions.currency_symbol;
					aggrTransactionsData.dThisMonth = transactions.dThisMonth;
					if (transactions.items != null) {
						aggrTransactionsData.items.addAll(transactions.items);
					}
				}
				response = aggrTransactionsData;
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
				CommonUtils.logDebug("parseTransactionData: "+ e.getMessage());
			}
		}

		if(null!=callback && wTaskId== 19) {
			callback.msgCallback(rtnId, success ? 1 : 0, response);
		}

		if(null!=callback && (wTaskId== 29)) {
			callback.msgCallback(rtnId, success ? 1 : 0, response);
		}
	}

	private void parseTransactionDetail(int result, String message, Object data, Object objParam, int wTaskId, ChatCallback callback) {
		Object response = message;
		boolean success=false;
		int rtnId = 901;

		if(result==200) {
			TransactionItemData item = (TransactionItemData)objParam;
			if(null!=item) {
				JSONObject json = (JSONObject) data;

				try {
					//parse Header

					String sEntityId = optString(json, "entity_id");
					if(sEntityId!=null && sEntityId.equals(item.sEntitysId)) {

						if (item.sStatus==null ||  item.sStatus.length() == 0) {
							item.sStatus = optString(json, "status");
							if (item.sStatus!=null && item.sStatus.length()>0) {
								String sStatus = item.sStatus;
								item.sStatus = sStatus.replaceFirst(sStatus.substring(0, 1), sStatus.substring(0, 1).toUpperCase());
							}
						}

						item.sPayment = getString(R.string.STR_UNKNOWN);
						item.sStore = getString(R.string.STR_STORE_PLAYE);

						String sPickupWarehouseId = optString(json, "pickup_warehouse_id");
						JSONObject jsonItemsAddress = null;
						if (sPickupWarehouseId != null && !sPickupWarehouseId.contentEquals("0")) {
							item.bPickup = true;
							jsonItemsAddress = json.getJSONObject("pickup_address");
							item.sDelivery = getString(R.string.STR_PICK_UP_LOW);
							item.sBarcode = optString(json, "pickup_code");
							item.sBarcodeImage = optString(json, "barcode_image");
						} else {
							jsonItemsAddress = json.getJSONObject("shipping_address");
							item.sDelivery = getString(R.string.STR_ADDRESS);
						}

						if (jsonItemsAddress != null) {

							String label = optString(jsonItemsAddress, "label");
							String street = optString(jsonItemsAddress, "street");
							String city = optString(jsonItemsAddress, "city");
							String zipCode = optString(jsonItemsAddress, "postcode");
							String county = optString(jsonItemsAddress, "county_name");

							boolean bAddedCity = false;
							item.sAddress = "";
							if (label != null) item.sAddress += label + "\n";
							if (street != null) item.sAddress += street;
							if (city != null) { item.sAddress += "\n" + city; bAddedCity = true;}
							if (zipCode != null) {
								if(bAddedCity) item.sAddress += " ";
								else item.sAddress += "\n";
								item.sAddress += zipCode;
							}
							if (county != null) item.sAddress += "\n" + county;

							item.sAddress = CommonUtils.urlDecode(item.sAddress);
						}

						//parse payment information
						JSONObject jsonPaymentObj = json.getJSONObject("payment_information");
						if(jsonPaymentObj!=null) {
							String sPayment = optString(jsonPaymentObj, "payment_channel");
							if(sPayment!=null && sPayment.length() >1) {
								item.sPayment  = sPayment;
							}
						}

						//parse products
						item.hasDigitalCodeProduct = optInt(json, "has_digital_code_product", 0);
						item.sCustomerEmail = optString(json,"customer_email");
						item.dSubtotal = json.getDouble("subtotal");
						item.dShipping = json.getDouble("shipping_amount");
						item.dTax = json.getDouble("tax_amount");
						if(json.has("discount_amount"))
							item.dDiscountAmount = json.getDouble("discount_amount");

						JSONArray jsonProductArray = json.getJSONArray("items");
						item.products = new ArrayList<>();
						for(int i=0; i<jsonProductArray.length(); i++) {
							JSONObject product = jsonProductArray.getJSONObject(i);

							TransactionItemData.TransactionItemProduct itemProduct = new TransactionItemData.TransactionItemProduct();
							itemProduct.iProductId = optInt(product,"product_id",0);
							itemProduct.sTax = optString(product,"base_tax_amount");
							itemProduct.sPriceIncTax = optString(product,"price_incl_tax");

							itemProduct.sName = optString(product,"name");
							itemProduct.sPlatform = optString(product,"platform");
							itemProduct.iCount = (int)Math.ceil(product.getDouble("qty_ordered"));
							itemProduct.dPrice = product.getDouble("price");
							itemProduct.sType = optString(product, "product_type");
							itemProduct.sCDKey = optString(product, "digital_code");
							itemProduct.ShippingQuantity = product.getInt("qty_shipped");
							itemProduct.SKU = optString(product,"sku");

							item.products.add(itemProduct);
						}

						item.bFullData = true;
						response = item;
						success = true;
					}

				} catch (Exception e) {
					e.printStackTrace();
					CommonUtils.logDebug("parseTransactionData: "+ e.getMessage());
				}
			}
		}

		if(null!=callback && wTaskId== 19) {
			callback.msgCallback(rtnId, success ? 1 : 0, response);
		}

		if(null!=callback && (wTaskId== 29)) {
			callback.msgCallback(rtnId, success ? 1 : 0, response);
		}
	}

	private void parseGroupTree(JSONObject jsonObject, ArrayList<AllGroupData>groupDatas) throws JSONException {
		if( jsonObject == null || groupDatas == null){
			//No data return
			return;
		}

		for (Iterator<?> iterator = jsonObject.keys(); iterator.hasNext();) {
			String key = (String) iterator.next();
			AllGroupData data = new AllGroupData();
			JSONObject groupDataJSON = jsonObject.getJSONObject(key);
			data.group_id=Integer.parseInt(optString(groupDataJSON,"group_id"));
			data.parent_id=Integer.parseInt(optString(groupDataJSON,"parent_id"));

			data.name = optString(groupDataJSON,"name");
			data.path = optString(groupDataJSON,"path");
			data.position = Integer.parseInt(optString(groupDataJSON,"position"));
			data.level = Integer.parseInt(optString(groupDataJSON,"level"));
			data.children_count = Integer.parseInt(optString(groupDataJSON,"children_count"));
			data.is_active = Integer.parseInt(optString(groupDataJSON,"is_active"));
			data.path_id = optString(groupDataJSON,"path_id");

			if( groupDataJSON.has("children")){
				data.children = new ArrayList<AllGroupData>();
				try{
					JSONObject childrenData = groupDataJSON.getJSONObject("children");
					parseGroupTree(childrenData, data.children);
				}catch (JSONException e){
					e.printStackTrace();
				}
			}

			groupDatas.add(data);
		}
	}

	private void parseAllGroups(int result, String message, Object data, Object objParam, int wTaskId, ChatCallback callback) {
		ArrayList<AllGroupData> groupDatas = new ArrayList<AllGroupData>();
		boolean success = false;

		if( result == 200) {
			JSONObject jsonObjectData = (JSONObject) data;

			try {
				parseGroupTree(jsonObjectData, groupDatas );

			} catch (Exception e) {
				e.printStackTrace();
				CommonUtils.logDebug("parseAllGroups: "+ e.getMessage());
			}

			success = true;
		}

		if( null != callback) {
			boolean bPage = false;
			if (null != objParam && objParam instanceof Boolean )
				bPage = ((Boolean) objParam).booleanValue();
			callback.msgCallback(bPage ? 112 : 106, success ? 1 : 0, groupDatas);
		}
	}

	private void parseSliders(int nCode, String sMsg, Object result, Object userData, int nMsgType, MeChatApp.ChatCallback callback) {
		int nResult = 0;
		SliderListData data = new SliderListData();
		data.sliders = new ArrayList<>();
		SliderGroupInfo info = (SliderGroupInfo)userData;
		data.group_id = info.groupId;
		data.sName = info.name;
		data.bNewActivity = info.newActivity;
		if(nCode == 200) {
			JSONArray slider = (JSONArray) result;
			try {
				for (int j = 0; j < slider.length(); j++) {
					JSONObject jsonObject = (JSONObject)slider.get(j);

					SliderData saveData = new SliderData();

					saveData.slider_id = Integer.parseInt(optString(jsonObject, "slider_id"));
					saveData.type = Integer.parseInt(optString(jsonObject, "type"));
					saveData.img_url = optString(jsonObject, "image");
					saveData.product_id = Integer.parseInt(optString(jsonObject, "product_id"));
					saveData.category_id = Integer.parseInt(optString(jsonObject, "category_id"));
					saveData.sort_order = Integer.parseInt(optString(jsonObject, "sort_order"));
					saveData.section = Integer.parseInt(optString(jsonObject, "section"));
					saveData.group_id = Integer.parseInt(optString(jsonObject, "group_id"));
					saveData.store_id = Integer.parseInt(optString(jsonObject, "store_id"));
					saveData.link_group_id = optInt(jsonObject, "link_group_id", 0);

					saveData.img_name = resolveName("" + saveData.slider_id, saveData.img_url);
					saveData.img_path = buildImagePath("slider", saveData.img_name, saveData.img_url);
					data.sliders.add(saveData);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				CommonUtils.log("parseSlider: "+e.getMessage());
			}
			if(data.group_id == 1) {
				PlayeApp.instance.clearSliders();
				PlayeApp.instance.setSliders(data.sliders);
			}
			PlayeApp.instance.sliderList = data;
			nResult = 1;
		}
        if(callback != null) {
            callback.msgCallback(400, nResult, data);
        }
	}

	private void parseProductDetail2(int nCode, String sMsg, Object result, Object userData, int nMsgType, MeChatApp.ChatCallback callback) {
		int nResult = 0;
		ProductDetailData data = null;
		if(nCode == 200) {
			if(result != null) {
				JSONObject jsonObject = (JSONObject) result;
				try {
					data = new ProductDetailData();
					data.store_id = Integer.parseInt(jsonObject.getString("store_id"));
					data.currency_symbol = jsonObject.getString("currency_symbol");
					data.currency_code = jsonObject.getString("currency_code");
					JSONObject product = jsonObject.getJSONObject("products");
					data.productDetail = new ProductData();
					parseProduct(product, data.productDetail);

					nResult = 1;
				} catch (Exception e) {
					e.printStackTrace();
					CommonUtils.log("parseProductDetail: "+e.getMessage());
					nResult = 0;
					data = null;
				}
			}

		}
		else if(nCode == 999999999) {
			sMsg = PlayeApp.instance.getText(R.string.STR_NETWORK_ABNORMAL).toString();
		}
		if(null != callback && nMsgType == 10) {
			if(data != null) {
				PlayeApp.instance.productDetail = data;
			}
			callback.msgCallback(600, nResult, sMsg);
		}
	}

	private void fillMapList(JSONObject jsonObject, ArrayList<MapData> listMapData, boolean swapKeyValue) {
		try {
			Iterator<String> iterator = jsonObject.keys();
			while(iterator.hasNext()) {
				MapData mapData = new MapData();
				String key = iterator.next();
				String val = optString(jsonObject, key);
				if(swapKeyValue) {
					mapData.name = val;
					mapData.value = key;
				} else {
					mapData.name = key;
					mapData.value = val;
				}
				listMapData.add(mapData);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void parseProduct(Object obj, ProductData productData) {
		parseProduct(obj, productData, false);
	}

	private void parseProduct(Object obj, ProductData productData, boolean quickMode) {
		JSONObject product = (JSONObject)obj;
		JSONArray jsonArray;

		DecimalFormat df = new DecimalFormat("0.00");

		try {
			if(product.has("entity_type_id"))
				productData.entity_type_id = Integer.parseInt(optString(product, "entity_type_id"));
			if(product.has("attribute_set_id"))
				productData.attribute_set_id = Integer.parseInt(optString(product, "attribute_set_id"));
			if(product.has("entity_id"))
				productData.entity_id = Integer.parseInt(optString(product, "entity_id"));
			if(product.has("type_id"))
				productData.type_id = optString(product, "type_id");
			if(product.has("name"))
				productData.name = optString(product, "name");
			if(product.has("description"))
				productData.description = optString(product, "description");
			if(product.has("short_description"))
				productData.short_description = optString(product, "short_description");
			if(!quickMode && product.has("genre")) {
				JSONObject jsonObject = product.getJSONObject("genre");
				productData.genre_old = new ArrayList<>();
				fillMapList(jsonObject, productData.genre_old, true);
			}
			if(!quickMode && product.has("publisher")) {
				JSONObject jsonObject = product.getJSONObject("publisher");
				productData.publisher_old = new ArrayList<>();
				fillMapList(jsonObject, productData.publisher_old, true);
			}
			if(product.has("old_id"))
				productData.old_id = optString(product, "old_id");

			if(product.has("platform")) {
				JSONObject jsonObject = product.getJSONObject("platform");
				productData.platform_old = new ArrayList<>();
				fillMapList(jsonObject, productData.platform_old, true);
			}
			if(!quickMode && product.has("region")) {
				JSONObject jsonObject = product.getJSONObject("region");
				productData.region_old = new ArrayList<>();
				fillMapList(jsonObject, productData.region_old, true);
			}
			if(!quickMode && product.has("esrb_rating")) {
				JSONObject jsonObject = product.getJSONObject("esrb_rating");
				productData.esrb_rating_old = new ArrayList<>();
				fillMapList(jsonObject, productData.esrb_rating_old, true);
			}
			if(product.has("sku"))
				productData.sku = optString(product, "sku");

			if(product.has("codes")) {
				jsonArray = product.getJSONArray("codes");
				int length = jsonArray.length();
				if(length > 0) {
					productData.lsCodes = new ArrayList<>();
					for(int i = 0; i < length; i++) {
						String code = optString(jsonArray.getJSONObject(i), "code");
						if(code != null) {
							productData.lsCodes.add(code);
						}
					}
				}
			}
			if(product.has("weight"))
				productData.weight = optString(product, "weight");
			if(product.has("url_path"))
				productData.url_path = optString(product, "url_path");
			if(product.has("release_date"))
				productData.release_date = optString(product, "release_date");
			if(product.has("news_from_date"))
				productData.news_from_date = optString(product, "news_from_date");
			if(product.has("news_to_date"))
				productData.news_to_date = optString(product, "news_to_date");
			if(product.has("category_ids"))
				productData.category_ids = optString(product, "category_ids");
			if(product.has("required_options"))
				productData.required_options = optString(product, "required_options");
			if(!quickMode && product.has("status")) {
				JSONObject jsonObject = product.getJSONObject("status");
				productData.status_old = new ArrayList<>();
				fillMapList(jsonObject, productData.status_old, true);
			}
			if(product.has("has_options")) {
				String sHasOptions = optString(product, "has_options");
				if(sHasOptions != null && sHasOptions.length() != 0)
					productData.has_options = Integer.parseInt(sHasOptions);
			}


			if(product.has("url_key"))
				productData.url_key = optString(product, "url_key");
			if(!quickMode && product.has("visibility")) {
				JSONObject jsonObject = product.getJSONObject("visibility");
				productData.visibility_old = new ArrayList<>();
				fillMapList(jsonObject, productData.visibility_old, true);
			}
			if(product.has("image_label"))
				productData.image_label = optString(product, "image_label");
			if(product.has("small_image_label"))
				productData.small_image_label = optString(product, "small_image_label");
			if(product.has("thumbnail_label"))
				productData.thumbnail_label = optString(product, "thumbnail_label");
			if(product.has("created_at"))
				productData.created_at = optString(product, "created_at");
			if(product.has("updated_at"))
				productData.updated_at = optString(product, "updated_at");

			if(product.has("is_preowned")) {
				String val = optString(product, "is_preowned");
				if(val != null && val.length() != 0)
					productData.is_preowned = Integer.parseInt(val);
			}
			if(product.has("preowned_link")) {
				productData.preowned_link = optString(product, "preowned_link");
			}
			if(product.has("promo_text")) {
				productData.promo_text = optString(product, "promo_text");
			}
			if(product.has("barcode1")) {
				productData.barcode1 = optString(product, "barcode1");
			}
			if(product.has("barcode2")) {
				productData.barcode2 = optString(product, "barcode2");
			}
			if(product.has("barcode3")) {
				productData.barcode3 = optString(product, "barcode3");
			}
			if(product.has("barcode4")) {
				productData.barcode4 = optString(product, "barcode4");
			}
			if(product.has("barcode5")) {
				productData.barcode5 = optString(product, "barcode5");
			}

			if(product.has("hot_tag")) {
				productData.hot_tag = optString(product, "hot_tag");
			}
			if(product.has("xpos_active")) {
				productData.xpos_active = optString(product, "xpos_active");
			}

			if(product.has("price")) {
				productData.price = optString(product, "price");
				productData.price = df.format(PlayeUtils.parseFloatSafe(productData.price));
			}
			if(product.has("new_price_3")) {
				String val = optString(product, "new_price_3");
				if(val != null && !TextUtils.isEmpty(val.trim()))
					productData.new_price_3 = df.format(PlayeUtils.parseFloatSafe(val));
			}
			if(product.has("group_price")) {
				productData.group_price = optString(product, "group_price");
			}
			if(product.has("special_price")) {
				productData.special_price = optString(product, "special_price");
				productData.special_price = df.format(PlayeUtils.parseFloatSafe(productData.special_price));
			}
			if(product.has("special_from_date")) {
				productData.special_from_date = optString(product, "special_from_date");
			}
			if(product.has("special_to_date")) {
				productData.special_to_date = optString(product, "special_to_date");
			}
			if(product.has("minimal_price")) {
				productData.minimal_price = optString(product, "minimal_price");
			}
			if(product.has("cost")) {
				productData.cost = optString(product, "cost");
			}

			if(!quickMode && product.has("msrp_enabled")) {
				JSONObject jsonObject = product.getJSONObject("msrp_enabled");
				productData.msrp_enabled_old = new ArrayList<>();
				fillMapList(jsonObject, productData.msrp_enabled_old, true);
			}
			if(!quickMode && product.has("msrp_display_actual_price_type")) {
				JSONObject jsonObject = product.getJSONObject("msrp_display_actual_price_type");
				productData.msrp_display_actual_price_type_old = new ArrayList<>();
				fillMapList(jsonObject, productData.msrp_display_actual_price_type_old, true);
			}

			if(product.has("msrp")) {
				productData.msrp = optString(product, "msrp");
			}
			JSONArray taxClassIds = optJsonArray(product, "tax_class_id");
			if(taxClassIds != null) {
				productData.tax_class_id = new String[taxClassIds.length()];
				for(int kk = 0; kk < taxClassIds.length(); kk++) {
					productData.tax_class_id[kk] = taxClassIds.getString(kk);
				}
			}

			if(product.has("points")) {
				productData.points = optString(product, "points");
			}
			if(product.has("meta_title")) {
				productData.meta_title = optString(product, "meta_title");
			}
			if(product.has("meta_keyword")) {
				productData.meta_keyword = optString(product, "meta_keyword");
			}
			if(product.has("meta_description")) {
				productData.meta_description = optString(product, "meta_description");
			}
			if(product.has("image")) {
				productData.image = optString(product, "image");
				String name = resolveName(productData.entity_id + "image", productData.image);
				productData.image_path = buildImagePath("productdetail", name, productData.image);
			}
			if(product.has("small_image")) {
				productData.small_image = optString(product, "small_image");
                String name = resolveName(productData.entity_id + "small_image", productData.small_image);
				productData.small_image_path = buildImagePath("productdetail", name, productData.small_image);
			}
			if(product.has("thumbnail")) {
				productData.thumbnail = optString(product, "thumbnail");
                String name = resolveName(productData.entity_id + "thumbnail", productData.thumbnail);
				productData.thumbnail_path = buildImagePath("productdetail", name, productData.thumbnail);
			}
			if(product.has("media_gallery")) {
				JSONObject jsonObject = product.getJSONObject("media_gallery");
				productData.media_gallery = new MediaGalleryData();
				if(jsonObject.has("images")) {
					jsonArray = jsonObject.getJSONArray("images");
					productData.media_gallery.images = new ImageData[jsonArray.length()];
					for(int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = jsonArray.getJSONObject(i);
						ImageData i_data = new ImageData();
						if(json.has("value_id"))
							i_data.value_id = Integer.parseInt(optString(json, "value_id"));
						if(json.has("file"))
							i_data.file = optString(json, "file");
						if(json.has("product_id"))
							i_data.product_id = Integer.parseInt(optString(json, "product_id"));
						if(json.has("label"))
							i_data.label = optString(json, "label");
						if(json.has("position"))
							i_data.position = Integer.parseInt(optString(json, "position"));
						if(json.has("disabled"))
							i_data.disabled = Integer.parseInt(optString(json, "disabled"));
						if(json.has("label_default"))
							i_data.label_default = optString(json, "label_default");
						if(json.has("position_default"))
							i_data.position_default = Integer.parseInt(optString(json, "position_default"));
						if(json.has("disabled_default"))
							i_data.disabled_default = Integer.parseInt(optString(json, "disabled_default"));

						productData.media_gallery.images[i] = i_data;

						String name = resolveName(productData.entity_id + "image" + i_data.value_id, i_data.file);
						productData.media_gallery.images[i].img_path = buildImagePath("productdetail", name, i_data.file);
					}
				}
				if(jsonObject.has("values")) {
					jsonArray = jsonObject.getJSONArray("values");
					productData.media_gallery.values = new String[jsonArray.length()];
					for(int i = 0; i < jsonArray.length(); i++) {
						productData.media_gallery.values[i] = jsonArray.getString(i);
					}
				}
			}

			if(product.has("gallery")) {
				productData.gallery = optString(product, "gallery");
			}

			if(!quickMode && product.has("is_recurring")) {
				jsonArray = product.getJSONArray("is_recurring");
				productData.is_recurring = new String[jsonArray.length()];
				for(int kk = 0; kk < jsonArray.length(); kk++) {
					productData.is_recurring[kk] = jsonArray.getString(kk);
				}
			}

			if(product.has("recurring_profile")) {
				productData.recurring_profile = optString(product, "recurring_profile");
			}
			if(product.has("custom_design_from")) {
				productData.custom_design_from = optString(product, "custom_design_from");
			}
			if(product.has("custom_design_to")) {
				productData.custom_design_to = optString(product, "custom_design_to");
			}
			if(product.has("custom_layout_update")) {
				productData.custom_layout_update = optString(product, "custom_layout_update");
			}

			if(!quickMode && product.has("options_container")) {
				JSONObject jsonObject = product.getJSONObject("options_container");
				productData.options_container_old = new ArrayList<>();
				fillMapList(jsonObject, productData.options_container_old, false);
			}

			if(!quickMode && product.has("gift_wrapping_available")) {
				jsonArray = product.getJSONArray("gift_wrapping_available");
				productData.gift_wrapping_available = new String[jsonArray.length()];
				for(int kk = 0; kk < jsonArray.length(); kk++) {
					productData.gift_wrapping_available[kk] = jsonArray.getString(kk);
				}
			}
			if(product.has("gift_wrapping_price")) {
				productData.gift_wrapping_price = optString(product, "gift_wrapping_price");
			}
			if(product.has("stock")) {
				jsonArray = product.getJSONArray("stock");
				productData.stock = new WareHouseData[jsonArray.length()];
				for(int i = 0; i < jsonArray.length(); i++) {
					JSONObject json = jsonArray.getJSONObject(i);
					WareHouseData s_data = new WareHouseData();
					if(json.has("warehouse_id"))
						s_data.warehouse_id = Integer.parseInt(optString(json, "warehouse_id"));
					if(json.has("warehouse_name"))
						s_data.warehouse_name = optString(json, "warehouse_name");
					if(json.has("warehouse_qty"))
						s_data.warehouse_qty = optString(json, "warehouse_qty");

					if(json.has("warehouse_data")) {
						JSONObject json_w = json.getJSONObject("warehouse_data");
						WareHouseInfo w_data = new WareHouseInfo();
						s_data.warehouse_data = w_data;
						if(json_w.has("warehouse_id"))
							w_data.warehouse_id = Integer.parseInt(optString(json_w, "warehouse_id"));
						if(json_w.has("label"))
							w_data.label = optString(json_w, "label");
						if(json_w.has("address_type"))
							w_data.address_type = optString(json_w, "address_type");
						if(json_w.has("street"))
							w_data.street = optString(json_w, "street");
						if(json_w.has("postcode"))
							w_data.postcode = optString(json_w, "postcode");
						if(json_w.has("city"))
							w_data.city = optString(json_w, "city");
						if(json_w.has("region"))
							w_data.region = optString(json_w, "region");
						if(json_w.has("country"))
							w_data.country = optString(json_w, "country");
						if(json_w.has("contact_name"))
							w_data.contact_name = optString(json_w, "contact_name");
						if(json_w.has("contact_phone"))
							w_data.contact_phone = optString(json_w, "contact_phone");
						if(json_w.has("contact_email"))
							w_data.contact_email = optString(json_w, "contact_email");
						if(json_w.has("enable"))
							w_data.enable = Integer.parseInt(optString(json_w, "enable"));
						if(json_w.has("store_id"))
							w_data.store_id = Integer.parseInt(optString(json_w, "store_id"));
						if(json_w.has("is_central"))
							w_data.is_central = Integer.parseInt(optString(json_w, "is_central"));
						if(json_w.has("location_x"))
							w_data.location_x = optString(json_w, "location_x");
						if(json_w.has("location_y"))
							w_data.location_y = optString(json_w, "location_y");
						if(json_w.has("is_active"))
							w_data.is_active = Integer.parseInt(optString(json_w, "is_active"));
					}

					productData.stock[i] = s_data;

				}
				if(product.has("videos")) {
					jsonArray = product.getJSONArray("videos");
					productData.videos = new VideoData[jsonArray.length()];
					for(int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = jsonArray.getJSONObject(i);
						VideoData v_data = new VideoData();
						if(json.has("id"))
							v_data.id = Integer.parseInt(json.getString("id"));
						if(json.has("youtube_key"))
							v_data.youtube_key = optString(json, "youtube_key");
						if(json.has("sort_order"))
							v_data.sort_order = Integer.parseInt(optString(json, "sort_order"));
						if(json.has("thumbnail_image"))
							v_data.thumbnail_image = optString(json, "thumbnail_image");
						if(json.has("video_url"))
							v_data.video_url = optString(json, "video_url");

						productData.videos[i] = v_data;

						String name = resolveName(productData.entity_id + "video" + v_data.id, v_data.thumbnail_image);
						productData.videos[i].img_path = buildImagePath("productdetail", productData.entity_id + "video" + v_data.id, v_data.thumbnail_image);
					}
				}
				if(product.has("in_wishlist")) {
					productData.in_wishlist = product.getBoolean("in_wishlist");
				}

				try {
					if(product.has("options")) {
						JSONObject jsonObject = product.getJSONObject("options");
						productData.options = new OptionData();
						if(jsonObject.has("Platform")) {
							JSONObject platform = jsonObject.getJSONObject("Platform");
							productData.options.Platform_old = new ArrayList<>();
							fillMapList(platform, productData.options.Platform_old, true);
						}
						if(jsonObject.has("Region")) {
							JSONObject region = jsonObject.getJSONObject("Region");
							productData.options.Region_old = new ArrayList<>();
							fillMapList(region, productData.options.Region_old, true);
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}

				if(product.has("final_price")) {
					productData.final_price = optString(product, "final_price");
					productData.final_price = df.format(PlayeUtils.parseFloatSafe(productData.final_price));
				}
				if(product.has("stock_status")) {
					productData.stock_status = optString(product, "stock_status");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses a product list page; with pull type 2 the page is appended to
	 * the list loaded before.
	 */
	private void parseProductList(int iCode, String msg, Object body,
			Object argument, int iRequestCode,
			MeChatApp.ChatCallback chatCallback) {

		// return data
		ProductListData result = new ProductListData();

		ProductParam productParam = (ProductParam) argument;
		int pullType = productParam.pullType;

		// success or not
		boolean bSuccess = false;

		// when success
		if (iCode == 200) {
			// original
			ProductListData plOriginal = (ProductListData) productParam.userObject;

			JSONObject jObject = (JSONObject) body;
			try {
				result.store_id = Integer.parseInt(optString(jObject,
						"store_id"));
				result.currency_symbol = optString(jObject, "currency_symbol");
				result.currency_code = optString(jObject, "currency_code");

				JSONArray jProducts = jObject.getJSONArray("products");
				result.products = new ArrayList<ProductData>();

				for (int index = 0; index < jProducts.length(); index++) {
					JSONObject data = (JSONObject) jProducts.get(index);
					// product data
					ProductData pData = new ProductData();
					parseProduct(data, pData);
					result.products.add(pData);
				}

				// set the flag
				bSuccess = true;

				// loading more into an existing list
				if (pullType == 2 && plOriginal != null && plOriginal.products != null) {
					// append only when this page follows the loaded items
					if (productParam.offset == plOriginal.products.size()) {
						plOriginal.products.addAll(result.products);
					}
					result = plOriginal;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				CommonUtils.logDebug("parseProductList: " + ex.getMessage());
			}
		}

		// msg back
		if (chatCallback != null
				&& (iRequestCode == 4
						|| iRequestCode == 12
						|| iRequestCode == 17
						|| iRequestCode == 7 || iRequestCode == 37)) {
			chatCallback.msgCallback(500, bSuccess ? 1 : 0, result);
		}
	}

	/**
	 * Parses a product list page of one category; with pull type 2 the page
	 * is appended to the list loaded before.
	 */
	private void parseProductListByCategory(int iCode, String msg,
			Object body, Object argument, int iRequestCode,
			MeChatApp.ChatCallback chatCallback) {
		// return data
		ProductListData result = new ProductListData();

		ProductParam productParam = (ProductParam) argument;
		result.category_id = productParam.category_id;
		int pullType = productParam.pullType;

		// success or not
		boolean bSuccess = false;

		// when success
		if (iCode == 200) {
			// original
			ProductListData plOriginal = (ProductListData) productParam.userObject;

			JSONObject jObject = (JSONObject) body;
			try {
				result.store_id = Integer.parseInt(optString(jObject,
						"store_id"));
				result.currency_symbol = optString(jObject, "currency_symbol");
				result.currency_code = optString(jObject, "currency_code");

				JSONArray jProducts = jObject.getJSONArray("products");
				result.products = new ArrayList<ProductData>();

				for (int index = 0; index < jProducts.length(); index++) {
					JSONObject data = (JSONObject) jProducts.get(index);
					// product data
					ProductData pData = new ProductData();
					parseProduct(data, pData);
					result.products.add(pData);
				}

				// set the flag
				bSuccess = true;

				// loading more into an existing list
				if (pullType == 2 && plOriginal != null && plOriginal.products != null) {
					// append only when this page follows the loaded items
					if (productParam.offset == plOriginal.products.size()) {
						plOriginal.products.addAll(result.products);
					}
					result = plOriginal;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				CommonUtils.logDebug("parseProductList: " + ex.getMessage());
			}
		}

		// msg back
		if (chatCallback != null) {
			chatCallback.msgCallback(1703, bSuccess ? 1 : 0, result);
		}

	}

	/**
	 * Parses a product detail and keeps it in the app globals.
	 */
	private void parseProductDetail(int iCode, String msg, Object body,
			Object argument, int iRequestCode,
			MeChatApp.ChatCallback chatCallback) {
		// return data
		ProductDetailData result = new ProductDetailData();
		// success or not
		boolean bSuccess = false;

		// when success
		if (iCode == 200) {
			JSONObject jObject = (JSONObject) body;
			try {
				result.store_id = Integer.parseInt(optString(jObject,
						"store_id"));
				result.currency_symbol = optString(jObject, "currency_symbol");
				result.currency_code = optString(jObject, "currency_code");

				result.productDetail = new ProductData();
				parseProduct(jObject, result.productDetail);

				// set the flag
				bSuccess = true;

				// app globals
				PlayeApp.instance.productDetail = result;

			} catch (Exception ex) {
				ex.printStackTrace();
				CommonUtils.logDebug("parseProductDetail: " + ex.getMessage());
			}
		}

		// msg back
		if (chatCallback != null) {
			chatCallback.msgCallback(1704, bSuccess ? 1 : 0, result);
		}

	}

	/**
	 * Passes the response code and message on to the callback.
	 */
	private void notifyFailure(int errorCode, String msg, Object body,
			Object argument, int iRequestCode,
			MeChatApp.ChatCallback chatCallback) {
		if (chatCallback != null) {
			chatCallback.msgCallback(1706, errorCode, msg);
		}
	}

	/**
	 * Parses a product detail for the product detail screen and keeps it in
	 * the app globals.
	 */
	private void parseProductDetailList(int iCode, String msg, Object body,
			Object argument, int iRequestCode,
			MeChatApp.ChatCallback chatCallback) {
		// return data
		ProductDetailData result = new ProductDetailData();
		// success or not
		boolean bSuccess = false;

		// when success
		if (iCode == 200) {
			JSONObject jObject = (JSONObject) body;
			try {
				result.store_id = Integer.parseInt(optString(jObject,
						"store_id"));
				result.currency_symbol = optString(jObject, "currency_symbol");
				result.currency_code = optString(jObject, "currency_code");

				result.productDetail = new ProductData();
				parseProduct(jObject, result.productDetail);

				// set the flag
				bSuccess = true;

				// app globals
				PlayeApp.instance.productDetail = result;

			} catch (Exception ex) {
				ex.printStackTrace();
				CommonUtils.logDebug("parseProductDetail: " + ex.getMessage());
			}
		}

		// msg back
		if (chatCallback != null
				&& (iRequestCode == 4
						|| iRequestCode == 12
						|| iRequestCode == 14
						|| iRequestCode == 7
						|| iRequestCode == 11
						|| iRequestCode == 13 || iRequestCode == 37)) {
			chatCallback.msgCallback(501, bSuccess ? 1 : 0, result);
		}
	}

	/**
	 * Parses the list of popular search keywords.
	 */
	private void parsePopularList(int iCode, String msg, Object body,
			Object argument, int iRequestCode,
			MeChatApp.ChatCallback chatCallback) {
		// return object
		ArrayList<PopularData> result = new ArrayList<PopularData>();

		// success or not
		boolean bSuccess = false;

		// when success
		if (iCode == 200) {
			JSONArray jArray = (JSONArray) body;
			try {
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jObject = jArray.getJSONObject(i);

					PopularData pData = new PopularData();
					if (jObject.has("keyword_id"))
						pData.keyword_id = Integer.parseInt(optString(jObject,
								"keyword_id"));
					if (jObject.has("customer_id"))
						pData.customer_id = Integer.parseInt(optString(jObject,
								"customer_id"));
					if (jObject.has("value"))
						pData.value = optString(jObject, "value");
					if (jObject.has("search_count"))
						pData.search_count = Integer.parseInt(optString(
								jObject, "search_count"));

					result.add(pData);
				}

				bSuccess = true;

			} catch (Exception ex) {
				ex.printStackTrace();
				CommonUtils.logDebug("parsePopularList: " + ex.getMessage());
			}
		} else {
			PlayeApp.instance.showError(msg);
		}

		// msg back
		if (chatCallback != null && iRequestCode == 13) {
			chatCallback.msgCallback(601, bSuccess ? 1 : 0, result);
		}
	}

	/**
	 * Parses a search result page and keeps it in the app globals; with pull
	 * type 2 the products are appended to the stored result.
	 */
	private void parseSearchResult(int iCode, String msg, Object body,
			Object argument, int iRequestCode,
			MeChatApp.ChatCallback chatCallback) {
		// return data
		SearchResultData result = new SearchResultData();

		// model
		SearchParam searchParam = (SearchParam) argument;
		// original pull type
		int pullType = searchParam.pullType;

		// success or not
		boolean bSuccess = false;

		// when success
		if (iCode == 200) {
			JSONObject jObject = (JSONObject) body;
			try {
				result.store_id = Integer.parseInt(optString(jObject,
						"store_id"));
				result.currency_symbol = optString(jObject, "currency_symbol");
				result.currency_code = optString(jObject, "currency_code");
				// result
				result.no_of_results = Integer.parseInt(optString(jObject,
						"no_of_results"));
				result.search_time = optString(jObject, "search_time");

				JSONArray jProducts = jObject.getJSONArray("products");
				result.products = new ArrayList<ProductData>();

				for (int index = 0; index < jProducts.length(); index++) {
					JSONObject data = (JSONObject) jProducts.get(index);
					// product data
					ProductData pData = new ProductData();
					parseProduct(data, pData);
					result.products.add(pData);
				}

				// set the flag
				bSuccess = true;

				if (pullType != 2) {
					// save to app global
					PlayeApp.instance.searchResult = result;
				} else {
					PlayeApp.instance.searchResult.products
							.addAll(result.products);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				CommonUtils.logDebug("parseSearchResult: " + ex.getMessage());
			}
		} else if (iCode == 203) {
			if (pullType != 2) {
				// save to app global
				PlayeApp.instance.searchResult = null;
			}
		}

		// msg back
		if (chatCallback != null && iRequestCode == 13) {
			chatCallback.msgCallback(602, bSuccess ? 1 : 0, result);
		}
	}

	/**
	 * Parses the store categories; the argument tells whether the featured
	 * item (1) or the category list is kept in the app globals.
	 */
	private void parseBrowseStore(int iCode, String msg, Object body,
			Object argument, int iRequestCode,
			MeChatApp.ChatCallback chatCallback) {
		// return data
		BrowserStoreListData result = new BrowserStoreListData();
		result.list = new ArrayList<BrowseStoreData>();
		// bGetFeatureItem
		int bGetFeatureItem = (Integer) argument;
		// success or not
		boolean bSuccess = false;
		// when success
		if (iCode == 200) {
			JSONObject jObject = (JSONObject) body;
			try {
				result.store_id = Integer.parseInt(optString(jObject,
						"store_id"));

				JSONArray jCategories = jObject.getJSONArray("categories");

				for (int index = 0; index < jCategories.length(); index++) {
					JSONObject data = jCategories.getJSONObject(index);
					// category data
					BrowseStoreData bData = new BrowseStoreData();
					bData.entity_id = Integer.parseInt(optString(data,
							"entity_id"));
					bData.entity_type_id = Integer.parseInt(optString(data,
							"entity_type_id"));
					bData.attribute_set_id = Integer.parseInt(optString(data,
							"attribute_set_id"));
					bData.parent_id = Integer.parseInt(optString(data,
							"parent_id"));
					bData.created_at = optString(data, "created_at");
					bData.updated_at = optString(data, "updated_at");
					bData.path = optString(data, "path");
					bData.position = Integer.parseInt(optString(data,
							"position"));
					bData.level = Integer
							.parseInt(optString(data, "level"));
					bData.children_count = Integer.parseInt(optString(data,
							"children_count"));
					bData.is_active = Integer.parseInt(optString(data,
							"is_active"));
					bData.description = optString(data, "description");
					bData.meta_keywords = optString(data, "meta_keywords");
					bData.meta_description = optString(data,
							"meta_description");
					bData.custom_layout_update = optString(data,
							"custom_layout_update");
					bData.available_sort_by = optString(data,
							"available_sort_by");
					bData.include_in_menu = optString(data,
							"include_in_menu");
					bData.landing_page = optString(data, "landing_page");
					bData.is_anchor = Integer.parseInt(optString(data,
							"is_anchor"));
					bData.custom_use_parent_settings = Integer
							.parseInt(optString(data,
									"custom_use_parent_settings"));
					bData.custom_apply_to_products = Integer
							.parseInt(optString(data,
									"custom_apply_to_products"));
					bData.xpos_enable = Integer.parseInt(optString(data,
							"xpos_enable"));
					bData.xpos_default = Integer.parseInt(optString(data,
							"xpos_default"));
					bData.is_featured = Integer.parseInt(optString(data,
							"is_featured"));
					bData.name = optString(data, "name");
					bData.url_key = optString(data, "url_key");
					bData.meta_title = optString(data, "meta_title");
					bData.display_mode = optString(data, "display_mode");
					bData.custom_design = optString(data, "custom_design");
					bData.page_layout = optString(data, "page_layout");
					bData.xpos_name = optString(data, "xpos_name");
					bData.url_path = optString(data, "url_path");

					bData.thumbnail = optString(data, "thumbnail");
					if (null != bData.thumbnail && bData.thumbnail.length() > 0) {
						bData.thumbnail_path = buildImagePath("productdetail",
								resolveName(bData.entity_id + "thumbnail",
										bData.thumbnail), bData.thumbnail);
					}

					bData.custom_design_from = optString(data,
							"custom_design_from");
					bData.custom_design_to = optString(data,
							"custom_design_to");
					bData.filter_price_range = optString(data,
							"filter_price_range");
					bData.image = optString(data, "image");
					if (null != bData.image && bData.image.length() > 0) {
						bData.img_path = buildImagePath("productdetail",
								resolveName(bData.entity_id + "image",
										bData.image), bData.image);
					}

					if (data.has("parent_ids")) {
						JSONArray jarr = data.getJSONArray("parent_ids");
						bData.parent_ids = new ArrayList<String>();
						for (int i = 0; i < jarr.length(); i++) {
							bData.parent_ids.add(jarr.getString(i));
						}
					}
					if (data.has("children_ids")) {
						JSONArray jarr = data.getJSONArray("children_ids");
						bData.children_ids = new ArrayList<String>();
						for (int i = 0; i < jarr.length(); i++) {
							bData.children_ids.add(jarr.getString(i));
						}
					}

					if (bData.is_featured == 1) {
						result.featureItem = bData;
					} else {
						result.list.add(bData);
					}

				}

				if (PlayeApp.instance.browserStoreList == null)
					PlayeApp.instance.browserStoreList = new BrowserStoreListData();
				PlayeApp.instance.browserStoreList.store_id = result.store_id;
				if (bGetFeatureItem == 1) {
					PlayeApp.instance.browserStoreList.featureItem = result.featureItem;
				} else
					PlayeApp.instance.browserStoreList.list = result.list;

				// set the flag
				bSuccess = true;

			} catch (Exception ex) {
				ex.printStackTrace();
				CommonUtils.logDebug("parseBrowseStore: " + ex.getMessage());
				bSuccess = false;
			}
		}

		// msg back
		if (chatCallback != null) {
			chatCallback.msgCallback(700, bSuccess ? 1 : 0,
					Integer.valueOf(bGetFeatureItem));
		}
	}

	/**
	 * Takes the challenge from the server and registers the device with it;
	 * the callback hears only of failures.
	 */
	private void parseChallenge(int errorCode, String msg, Object body,
			Object argument, int iRequestCode,
			MeChatApp.ChatCallback chatCallback) {

		// return data
		String result = "";

		// success or not
		boolean bSuccess = false;
		// when success
		if (errorCode == 200) {

			result = CommonUtils.base64ToHexTransform((String) body);
			bSuccess = true;

			// register the device with the challenge
			RegistDeviceData data = new RegistDeviceData();
			data.android_id = CommonUtils.getAndroidId(this);
			data.model = Build.MODEL;
			data.challenge = result;
			registDevice(data);

		} else {
			PlayeApp.instance.showError(msg);
			logoutHandled = false;
		}

		// msg back
		if (chatCallback != null && bSuccess == false) {
			chatCallback.msgCallback(800, bSuccess ? 1 : 0, result);
		}
	}

	/**
	 * Parses the API credentials returned for the registered device.
	 */
	private void parseRegisterDevice(int errorCode, String msg, Object body,
			Object argument, int iRequestCode,
			MeChatApp.ChatCallback chatCallback) {

		// return data
		ChallengeData result = new ChallengeData();

		// success or not
		boolean bSuccess = false;

		// when success
		if (errorCode == 200) {

			JSONObject jObject = (JSONObject) body;
			try {
				result.api_username = jObject.getString("api_username");
				result.api_password = jObject.getString("api_password");

				// app global
				PlayeApp.instance.challenge = result;
				PlayeApp.instance.setChallengeData(result);

				bSuccess = true;

			} catch (Exception ex) {
				ex.printStackTrace();
				CommonUtils.logDebug("parseRegisterDevice: " + ex.getMessage());
				bSuccess = false;
			}

		} else {
			CommonUtils
					.logDebug("parseRegisterDevice:(failed)"
 + msg);
		}

		logoutHandled = false;

		// msg back
		if (chatCallback != null) {
			chatCallback.msgCallback(801, bSuccess ? 1 : 0, result);
		}
	}

	/**
	 * Parses the cart totals and items; the argument may hold the products
	 * whose currency overrides the one of the cart.
	 */
	private void parseCartTotals(int iCode, int errorCode, String msg,
			Object body, Object argument, int iRequestCode,
			MeChatApp.ChatCallback chatCallback) {

		if (errorCode == 303) {
			if (chatCallback != null
					&& (iRequestCode == 23 || iRequestCode == 24))
				chatCallback.msgCallback(iCode, errorCode, msg);

		} else if (errorCode == 200) {
			// return data
			Cart result = new Cart();
			if (body == null) {
				if (chatCallback != null
						&& (iRequestCode == 23 || iRequestCode == 24))
					chatCallback.msgCallback(iCode,
							999999999, msg);
				return;
			}

			JSONObject jObject = (JSONObject) body;
			try {
				result.subTotal = jObject.getString("sub_total");
				result.baseSubTotal = jObject.getString("base_sub_total");
				result.subTotalWithDiscount = jObject.getString("sub_total_with_discount");
				result.baseTotalWithDiscount = jObject.getString("base_total_with_discount");
				result.total = jObject.getString("grand_total");
				result.baseGrandTotal = jObject.getString("base_grand_total");
				result.promoCode = jObject.getString("coupon_code");

				result.currency = jObject.getString("quote_currency_code");
				result.baseCurrencyCode = jObject.getString("base_currency_code");
				result.storeCurrencyCode = jObject.getString("store_currency_code");
				result.globalCurrencyCode = jObject.getString("global_currency_code");

				result.promoDiscount = jObject.getString("discount_amount");

				result.promoTips = jObject.getString("discount_name");
				result.referralUse = optString(jObject, "applied_amount");
				result.referralTotal = optString(jObject, "balance");

				result.tax = jObject.getString("tax");
				result.shippingAmount = "0.00";
				result.currencyCode = result.baseCurrencyCode;

				// cart product list items

				JSONArray iArray = jObject.getJSONArray("items");

				if (iArray != null) {

					result.items = new ArrayList<ProductDetailData>();

					for (int index = 0; index < iArray.length(); index++) {
						JSONObject iObject = iArray.getJSONObject(index);

						ProductDetailData pd = new ProductDetailData();

						pd.store_id = PlayeUtils.parseIntSafe(
								optString(iObject, "store_id"), 0);
						pd.iNum = PlayeUtils.parseIntSafe(
								optString(iObject, "qty"), 1);

						pd.currency_code = result.currencyCode;

						pd.productDetail = new ProductData();

						JSONObject itemObject = iObject.getJSONObject("product");
						parseProduct(itemObject, pd.productDetail);

						if (pd.productDetail != null
								&& pd.productDetail.points.equals("0")) {
							pd.productDetail.points = "-1";
						}

						result.items.add(pd);
					}
				}

				// fix currency
				if (argument != null) {
					ArrayList<ProductDetailData> idVector = (ArrayList<ProductDetailData>) argument;
					if (idVector.size() > 0) {
						if (!TextUtils.isEmpty(idVector.get(0).currency_code))
							result.currencyCode = idVector.get(0).currency_code;
						if (!TextUtils
								.isEmpty(idVector.get(0).currency_symbol))
							result.currencySymbol = idVector.get(0).currency_symbol;
					}

					for (ProductDetailData pd : idVector) {
						for (ProductDetailData cartItem : result.items) {
							if (cartItem.productDetail != null
									&& pd.productDetail != null) {
								if (pd.productDetail.entity_id == cartItem.productDetail.entity_id) {
									if (!TextUtils.isEmpty(pd.currency_code))
										cartItem.currency_code = pd.currency_code;
									if (!TextUtils.isEmpty(pd.currency_symbol))
										cartItem.currency_symbol = pd.currency_symbol;
								}
							}
						}
					}
				}

				// This runs after the override, so the app-wide cart gets the final currency.
				PlayeApp.instance.setCart(result);

				if (chatCallback != null
						&& (iRequestCode == 23 || iRequestCode == 24))
					chatCallback.msgCallback(iCode,
							200, result);

			} catch (JSONException ex) {
				ex.printStackTrace();
				if (chatCallback != null
						&& (iRequestCode == 23 || iRequestCode == 24))
					chatCallback.msgCallback(iCode,
							999999999, msg);
			}
		} else {
			if (chatCallback != null
					&& (iRequestCode == 23 || iRequestCode == 24))
				chatCallback.msgCallback(iCode, errorCode, msg);
		}

	}

	/**
	 * Parses a response that holds only a boolean "result".
	 */
	private void parseBooleanResult(int iCode, String msg, Object body,
			Object argument, int iRequestCode,
			MeChatApp.ChatCallback chatCallback) {
		boolean bSuccess = false;
		if (iCode == 200) {

			JSONObject jObject = (JSONObject) body;
			bSuccess = true;
			try {

				boolean bResult = jObject.getBoolean("result");

				// the result goes back instead of the message
				if (chatCallback != null && iRequestCode == 23) {
					chatCallback.msgCallback(1113, 1, bResult);
					return;
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (chatCallback != null && iRequestCode == 23)
			chatCallback.msgCallback(1113, bSuccess ? 1 : 0, msg);
	}

	/**
	 * Stores the id of the created address, adds it to the profile and
	 * updates the profile.
	 */
	private void parseCreateAddress(int iCode, String msg, Object body, Object argument, int iRequestCode,
			MeChatApp.ChatCallback chatCallback) {
		Address result = (Address) argument;
		boolean bSuccess = true;

		if (iCode == 200) {

			JSONObject jObject = (JSONObject) body;
			bSuccess = false;
			try {

				result.addressId = Integer.parseInt(optString(jObject, "entity_id"));

				// created once the server returned its id
				bSuccess = true;

				PlayeApp.instance.addProfileItem(result);

				UserProfile2 profile = PlayeApp.instance.getProfile();
				// The addresses are fetched again only when both the customer id and the session
				// are present.
				if (null != profile && null != profile.customerId) {
					if (null != profile.sessionId) {
						getAddresses(profile.customerId, profile.sessionId, true);
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				CommonUtils.logDebug("parseCreateAddress: " + ex.getMessage());
			}

		} else {
			bSuccess = false;
			PlayeApp.instance.showError(msg);
		}

		// msg back
		if (chatCallback != null
				&& (iRequestCode == 21 || iRequestCode == 24)) {
			chatCallback.msgCallback(1000, bSuccess ? 1 : 0, result);
		}

	}

    private void parseUpdateAddress(int type, String msg, Object body, Object argument, int request, MeChatApp.ChatCallback cbInterface) {
        int ok = 0;
        Address adr = (Address) argument;
        if (type == 200) {
            try {
                PlayeApp.instance.updateAddress(adr);
                UserProfile2 u = PlayeApp.instance.getProfile();
                // The address list is only refetched when the profile has both customer id and
                // session; otherwise the local update stands alone.
                if (u != null && u.customerId != null && u.sessionId != null) {
                    getAddresses(u.customerId, u.sessionId, true);
                }
                ok = 1;
            } catch (Exception e) {
                e.printStackTrace();
                CommonUtils.logDebug("parseUpdateAddress: " + e.getMessage());
                ok = 1;
            }
        } else {
            PlayeApp.instance.showMessage(msg);
        }
        if (cbInterface != null && (request == 21 || request == 24)) {
            cbInterface.msgCallback(1001, ok, adr);
        }
    }

    private void parseRemoveAddress(int type, String msg, Object body, Object argument, int request, MeChatApp.ChatCallback cbInterface) {
        int ok = 0;
        Address adr = (Address) argument;
        if (type == 200) {
            try {
                // argument must be the Address being removed; its id is what is dropped locally.
                final String fvAddress = String.valueOf(adr.addressId);
                PlayeApp.instance.removeAddress(fvAddress);
                UserProfile2 u = PlayeApp.instance.getProfile();
                if (u != null && u.customerId != null && u.sessionId != null) {
                    getAddresses(u.customerId, u.sessionId, true);
                }
                ok = 1;
            } catch (Exception e) {
                e.printStackTrace();
                CommonUtils.logDebug("parseRemoveAddress: " + e.getMessage());
                ok = 1;
            }
        } else {
            PlayeApp.instance.showMessage(msg);
        }
        if (cbInterface != null && (request == 21 || request == 24)) {
            cbInterface.msgCallback(1002, ok, adr);
        }
    }

    private void parseShippingFee(int type, String msg, Object body, Object argument, int request, MeChatApp.ChatCallback cbInterface) {
        int ok = 0;
        if (type == 200) {
            ok = 1;
            JSONObject data = (JSONObject) body;
            String fee = optString(data, "shipping_fee");
            Cart cart = PlayeApp.instance.getCart();
            if (cart == null)
                return;
            if (fee == null)
                cart.shippingFee = "0.00";
            else
                cart.shippingFee = fee;
        } else {
            PlayeApp.instance.showMessage(msg);
        }
        if (cbInterface != null && request == 24)
            cbInterface.msgCallback(1101, ok, argument);
    }

    @SuppressWarnings("unchecked")
    private void parseOrderTotals(int type, String msg, Object body, Object argument, int request, MeChatApp.ChatCallback cbInterface) {
        HashMap<String, Object> res = (HashMap<String, Object>) argument;

        // Every reply, success or failure, carries the server message under "msg", so argument must
        // be a non-null HashMap supplied by the caller.
        res.put("msg", msg);
        if (type == 303) {
            if (cbInterface != null && request == 24) {
                cbInterface.msgCallback(1102, type, res);
            }
        } else if (type == 200 || type == 205) {
            if (body == null) {
                if (cbInterface != null && request == 24) {
                    cbInterface.msgCallback(1102, 999999999, res);
                }
                return;
            }
            JSONObject jo = (JSONObject) body;

            Cart cart = null;
            cart = PlayeApp.instance.getCart();
            if (cart == null) {
                cart = new Cart();
            } else {
                if (cart.items != null) {
                    cart.items.clear();
                }
            }
            cart.items = null;

            try {
                cart.subTotal = optString(jo, "base_sub_total");
                cart.baseSubTotal = optString(jo, "base_sub_total");
                cart.subTotalWithDiscount = optString(jo, "sub_total_with_discount");
                cart.baseTotalWithDiscount = optString(jo, "base_total_with_discount");
                cart.total = optString(jo, "grand_total");
                cart.baseGrandTotal = optString(jo, "base_grand_total");
                cart.promoCode = optString(jo, "coupon_code");
                cart.currency = optString(jo, "quote_currency_code");
                cart.baseCurrencyCode = optString(jo, "base_currency_code");
                cart.storeCurrencyCode = optString(jo, "store_currency_code");

                cart.promoDiscount = jo.getString("discount_amount");
                cart.promoTips = jo.getString("discount_name");
                cart.referralUse = optString(jo, "applied_amount");
                cart.referralTotal = optString(jo, "balance");
                cart.globalCurrencyCode = optString(jo, "global_currency_code");
                cart.tax = optString(jo, "tax");
                JSONArray items = jo.getJSONArray("items");
                if (items != null) {
                    cart.items = new ArrayList<>();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject oProduct = items.getJSONObject(i);
                        ProductDetailData itemCart = new ProductDetailData();
                        itemCart.store_id = Integer.parseInt(optString(oProduct, "store_id"));
                        itemCart.iNum = com.ralrevik.playe.PlayeUtils.parseIntSafe(optString(oProduct, "qty"), 1);
                        itemCart.currency_symbol = cart.currencySymbol;
                        itemCart.currency_code = cart.currencyCode;
                        itemCart.productDetail = new ProductData();
                        parseProduct(oProduct.getJSONObject("product"), itemCart.productDetail);
                        // products without points are marked with -1
                        if (itemCart.productDetail != null
                                && itemCart.productDetail.points.equals("0")) {
                            itemCart.productDetail.points = "-1";
                        }
                        cart.items.add(itemCart);
                    }
                }
                PlayeApp.instance.setCart(cart);
                if (cbInterface != null && request == 24) {
                    cbInterface.msgCallback(1102, 200, res);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (cbInterface != null && request == 24) {
                    cbInterface.msgCallback(1102, 999999999, res);
                }
            }
        } else if (cbInterface != null && request == 24) {
            cbInterface.msgCallback(1102, type, res);
        }
    }

    private void parseTermsHtml(int trId, int type, String msg, Object body, Object argument, int request, MeChatApp.ChatCallback cbChooser) {
        if (type != 200 || body == null) {
            cbChooser.msgCallback(1900, 0, null);
            return;
        }
        String content = null;
        JSONObject jo = (JSONObject) body;
        content = optString(jo, "about");
        if (TextUtils.isEmpty(content)) {
            cbChooser.msgCallback(1900, 0, null);
            return;
        }

        if (cbChooser != null)
            cbChooser.msgCallback(1900, type, String.format(PlayeApp.instance.getText(R.string.STR_TERMS_HTML_PREFORMAT).toString(), content));
    }

    private void parseChannelList(int type, String msg, Object body, Object argument, int request, MeChatApp.ChatCallback cbInterface) {
        if (type == 200 && body != null) {
            try {
                ArrayList<PaymentMethod> arrPayMethod = new ArrayList<>();
                JSONArray ja = (JSONArray) body;
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    PaymentMethod item = new PaymentMethod();
                    item.id = com.ralrevik.playe.PlayeUtils.parseIntSafe(optString(jo, "id"), -1);
                    item.channel = com.ralrevik.playe.PlayeUtils.parseIntSafe(optString(jo, "channel"), 0);
                    item.url = optString(jo, "url");
                    item.title = optString(jo, "title");
                    arrPayMethod.add(item);
                }
                if (cbInterface != null && request == 24) {
                    cbInterface.msgCallback(1103, 1, arrPayMethod);
                }
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        if (cbInterface != null && request == 24) {
            cbInterface.msgCallback(1103, 0, msg);
        }
    }

    private void parsePaymentResult(int type, String msg, Object body, Object argument, int request, MeChatApp.ChatCallback cbInterface) {
        String errorString = msg;
        if (type == 200) {
            if (body != null) {
                JSONObject jo = (JSONObject) body;
                String view_redirect = optString(jo, "redirect_url");
                OrderResult rtn = new OrderResult();
                rtn.payUrl = view_redirect;
                rtn.paymentMethod = (PaymentMethod) argument;
                // A missing or malformed "order" object still reports success; order, confirm id
                // and reference then keep their OrderResult defaults.
                try {
                    JSONObject odrEntity = jo.getJSONObject("order");
                    rtn.orderId = optString(odrEntity, "entity_id");
                    rtn.confirmId = optString(odrEntity, "increment_id");
                    rtn.reference = optString(odrEntity, "payment_transaction_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (cbInterface != null && request == 24) {
                    cbInterface.msgCallback(1104, 1, rtn);
                }
                return;
            } else {
                errorString = PlayeApp.instance.getString(R.string.STR_PAYMENT_ERROR);
            }
        }
        if (cbInterface != null && request == 24) {
            cbInterface.msgCallback(1104, 0, errorString);
        }
    }

    private void notifyPaymentStatus(int type, String msg, Object body, Object argument, int request, MeChatApp.ChatCallback cbInterface) {
        int ok = 0;
        if (type == 200) {
            ok = 1;
        }
        if (cbInterface != null && request == 24) {
            cbInterface.msgCallback(1109, ok, msg);
        }
    }

    @SuppressWarnings("unchecked")
    private void parseCheckoutStatus(int type, String msg, Object body, Object argument, int request, MeChatApp.ChatCallback cbInterface) {
        if (type == 200) {
            if (cbInterface != null && request == 24) {
                cbInterface.msgCallback(1105, 200, msg);
            }
        } else if (type == 205) {
            // the server sent back an updated cart
            JSONObject jo = (JSONObject) body;
            Cart cart = null;
            cart = PlayeApp.instance.getCart();
            if (cart == null) {
                cart = new Cart();
            } else {
                if (cart.items != null) {
                    cart.items.clear();
                }
            }
            cart.items = null;

            try {
                cart.subTotal = optString(jo, "base_sub_total");
                cart.baseSubTotal = optString(jo, "base_sub_total");
                cart.subTotalWithDiscount = optString(jo, "sub_total_with_discount");
                cart.baseTotalWithDiscount = optString(jo, "base_total_with_discount");
                cart.total = optString(jo, "grand_total");
                cart.baseGrandTotal = optString(jo, "base_grand_total");
                cart.promoCode = optString(jo, "coupon_code");
                cart.currency = optString(jo, "quote_currency_code");
                cart.baseCurrencyCode = optString(jo, "base_currency_code");
                cart.storeCurrencyCode = optString(jo, "store_currency_code");
                cart.globalCurrencyCode = optString(jo, "global_currency_code");
                cart.tax = optString(jo, "tax");
                JSONArray items = jo.getJSONArray("items");
                if (items != null) {
                    cart.items = new ArrayList<>();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject oProduct = items.getJSONObject(i);
                        ProductDetailData itemCart = new ProductDetailData();
                        itemCart.store_id = Integer.parseInt(optString(oProduct, "store_id"));
                        itemCart.iNum = com.ralrevik.playe.PlayeUtils.parseIntSafe(optString(oProduct, "qty"), 1);
                        itemCart.currency_symbol = cart.currencySymbol;
                        itemCart.currency_code = cart.currencyCode;
                        itemCart.productDetail = new ProductData();
                        parseProduct(oProduct.getJSONObject("product"), itemCart.productDetail);
                        cart.items.add(itemCart);
                    }
                }
                PlayeApp.instance.setCart(cart);
                if (cbInterface != null && request == 24) {
                    cbInterface.msgCallback(1105, 205, msg);
                }
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (cbInterface != null && request == 24) {
                cbInterface.msgCallback(1105, 999999999, null);
            }
        } else {
            if (cbInterface != null && request == 24) {
                cbInterface.msgCallback(1105, type, msg);
            }
        }
    }

    private void notifyStatus(int type, String msg, Object body, Object argument, int request, MeChatApp.ChatCallback cbInterface) {
        if (cbInterface != null && request == 24) {
            cbInterface.msgCallback(1106, type, msg);
        }
    }

    private void parseWarehouses(int type, String msg, Object body, Object argument, int request, MeChatApp.ChatCallback cbInterface) {
        String errorString = msg;
        if (type == 200) {
            try {
                JSONObject jo = (JSONObject) body;
                JSONArray ja = jo.getJSONArray("items");
                ArrayList<WareHouseInfo> warehousesArrayList = new ArrayList<>();
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject joData = ja.getJSONObject(i);
                    WareHouseInfo warehouse = new WareHouseInfo();
                    warehouse.region = optString(joData, "region");
                    warehouse.contact_email = optString(joData, "contact_email");
                    warehouse.is_active = com.ralrevik.playe.PlayeUtils.parseIntSafe(optString(joData, "is_active"), 0);
                    warehouse.warehouse_id = com.ralrevik.playe.PlayeUtils.parseIntSafe(optString(joData, "warehouse_id"), 0);
                    warehouse.street = optString(joData, "street");
                    warehouse.enable = com.ralrevik.playe.PlayeUtils.parseIntSafe(optString(joData, "enable"), 0);
                    warehouse.contact_phone = optString(joData, "contact_phone");
                    warehouse.store_id = com.ralrevik.playe.PlayeUtils.parseIntSafe(optString(joData, "store_id"), 0);
                    warehouse.qty = optString(joData, "qty");
                    warehouse.label = optString(joData, "label");
                    warehouse.postcode = optString(joData, "postcode");
                    warehouse.country = optString(joData, "country");
                    warehouse.city = optString(joData, "city");
                    warehouse.location_y = optString(joData, "location_y");
                    warehouse.location_x = optString(joData, "location_x");
                    warehouse.is_central = com.ralrevik.playe.PlayeUtils.parseIntSafe(optString(joData, "is_central"), 0);
                    warehouse.contact_name = optString(joData, "contact_name");
                    warehouse.address_type = optString(joData, "address_type");
                    warehousesArrayList.add(warehouse);
                }
                if (cbInterface != null && request == 24) {
                    cbInterface.msgCallback(1107, 1, warehousesArrayList);
                }
                return;
            } catch (JSONException e) {
                errorString = PlayeApp.instance.getText(R.string.STR_SHOP_ADDRESS_FAIL).toString();
                e.printStackTrace();
            }

        }
        if (cbInterface != null && request == 24) {
            cbInterface.msgCallback(1107, 0, errorString);
        }
    }

    private void parseReferFriendInfo(int type, String msg, Object body, Object argument, int request, MeChatApp.ChatCallback cbInterface) {
        String errorString = msg;
        if (type == 200 && body != null) {
            JSONObject jo = (JSONObject) body;
            if (jo != null) {
                UserProfile2 u = PlayeApp.instance.getProfile();
                String code = "";
                if (u != null && u.referralCode != null)
                    code = u.referralCode;
                try {
                    jo = jo.getJSONObject("value");
                    ReferFriendActivity.ReferralInfo rInfo = new ReferFriendActivity.ReferralInfo();
                    rInfo.showBalance = (optInt(jo, "bonus_amount_visibility", 0) == 1);
                    rInfo.showPoints = (optInt(jo, "bonus_reward_visibility", 0) == 1);
                    rInfo.declareMessage = optString(jo, "introduction");
                    // templates carry the user's referral code in place of %s
                    rInfo.emailBody = optString(jo, "email_template");
                    if (rInfo.emailBody != null) rInfo.emailBody = rInfo.emailBody.replace("%s", code);
                    rInfo.smsBody = optString(jo, "sms_template");
                    if (rInfo.smsBody != null) rInfo.smsBody = rInfo.smsBody.replace("%s", code);
                    rInfo.shareText = optString(jo, "media_social_template");
                    if (rInfo.shareText != null)
                        rInfo.shareText = rInfo.shareText.replace("%s", code);

                    if (cbInterface != null && request == 28) {
                        cbInterface.msgCallback(1300, 1, rInfo);
                    }
                    return;
                } catch (JSONException e) {
                    errorString = PlayeApp.instance.getString(R.string.STR_GET_REFER_INFO_FAIL).toString();
                    e.printStackTrace();
                }
            }
        }
        if (cbInterface != null && request == 28) {
            cbInterface.msgCallback(1300, 0, errorString);
        }
    }

    private void parseInvites(int type, String msg, Object body, Object argument, int request, MeChatApp.ChatCallback cbInterface) {
        int ok = 0;
        ArrayList<ReferFriendActivity.ReferralItem> items = null;
        if (type == 200 && body != null) {
            ok = 1;
            JSONObject jo = (JSONObject) body;
            JSONArray ja = optJsonArray(jo, "invites");
            if (ja != null) {
                int cnt = ja.length();
                if (cnt > 0) {
                    items = new ArrayList<>();
                    for (int i = 0; i < cnt; i++) {
                        ReferFriendActivity.ReferralItem item = new ReferFriendActivity.ReferralItem();
                        try {
                            jo = ja.getJSONObject(i);
                            item.referralId = optInt(jo, "referral_id", -1);
                            item.referrerId = optInt(jo, "referrer_id", -1);
                            item.activityId = optInt(jo, "activity_id", -1);
                            item.friendId = optInt(jo, "customer_id", -1);
                            item.rlId = optInt(jo, "rl_id", -1);
                            item.rrId = optInt(jo, "rr_id", -1);
                            item.status = optInt(jo, "status", -1);
                            item.storeId = optInt(jo, "store_id", -1);
                            item.type = optInt(jo, "type", -1);
                            item.websiteId = optInt(jo, "website_id", -1);
                            item.nickname = optString(jo, "email");
                            items.add(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        if (cbInterface != null && request == 28) {
            cbInterface.msgCallback(1301, ok, items);
        }
    }

    @SuppressWarnings("unchecked")
    private void parseAccountBalance(int type, String msg, Object body, Object argument, int request, MeChatApp.ChatCallback cbInterface) {
        int ok = 0;
        HashMap<String, Object> rtn = null;
        if (type == 200 && body != null) {
            ok = 1;
            JSONObject jo = (JSONObject) body;
            rtn = new HashMap<>();
            String item = optString(jo, "balance");
            if (item != null)
                rtn.put("balance", item);
            item = optString(jo, "points");
            if (item != null)
                rtn.put("points", item);
            item = optString(jo, "discount");
            if (item != null)
                rtn.put("discount", item);
        }
        if (cbInterface != null && request == 28) {
            cbInterface.msgCallback(1302, ok, rtn);
        }
    }

    private void notifyPointsStatus(int type, String msg, Object body, Object argument, int request, MeChatApp.ChatCallback cbInterface) {
        int ok = 0;
        if (type == 200) {
            ok = 1;
        }
        if (cbInterface != null && request == 24) {
            if (ok == 0) {
                cbInterface.msgCallback(1303, ok, msg);
            } else {
                cbInterface.msgCallback(1303, ok, msg);
            }
        }
    }

    private void handleSyncTime(int type, String msg, Object body, Object argument, int request, MeChatApp.ChatCallback cbInterface) {
        int ok = 0;
        if (type == 200) {
            PlayeApp.instance.lastSync = SystemClock.elapsedRealtime();
            ok = 1;
        }
        if (cbInterface != null && request == 26) {
            cbInterface.msgCallback(1600, ok, msg);
        }
    }

    private void parseGamificShipping(int type, String data, Object upData, int request, MeChatApp.ChatCallback cbInterface) {
        if (data != null && data.length() > 0) {
            JSONObject jo;
            List<GamificShippingData> list = new ArrayList<>();
            try {
                JSONObject obj = new JSONObject(data);
                JSONArray gamificArray = obj.getJSONArray("GAMIFIC");
                for (int i = 0; i < gamificArray.length(); i++) {
                    jo = gamificArray.getJSONObject(i);
                    GamificShippingData gamificShippingData = new GamificShippingData();
                    gamificShippingData.pid = optString(jo, "PID");
                    gamificShippingData.price = optString(jo, "PRICE");
                    gamificShippingData.quantity = optString(jo, "QTY");
                    list.add(gamificShippingData);
                }
            } catch (JSONException | NullPointerException je) {
                if (cbInterface != null) {
                    cbInterface.msgCallback(1118, -1, "Unable to retrieve shipping fee");
                }
            }

            if (list != null && list.size() > 0) {
                sendProductOrder((ArrayList) upData, list);
            }
        } else {
            cbInterface.msgCallback(1118, -1, "Unable to retrieve shipping fee");
        }
    }

    private void parseDeliveryInfo(int type, String data, Object upData, Object extra, MeChatApp.ChatCallback cbInterface) {
        if (data != null && data.length() > 0) {
            JSONObject jo = null;
            try {
                JSONObject obj = new JSONObject(data);
                jo = obj.getJSONObject("GAMIFIC");
            } catch (JSONException je) {
                if (cbInterface != null) {
                    cbInterface.msgCallback(1120, 0, null);
                    return;
                }
                jo = null;
            }
            DeliveryInfoData deliveryInfoData = new DeliveryInfoData();
            deliveryInfoData.freeDeliveryTipDescription = optString(jo, "DESCRIPTION");
            deliveryInfoData.freeDeliveryMinimumSpending = optString(jo, "PRICE");
            deliveryInfoData.sameDayDeliveryLatestTime = optString(jo, "TIME");
            if (cbInterface != null) {
                if (deliveryInfoData.sameDayDeliveryLatestTime != null
                        && deliveryInfoData.freeDeliveryTipDescription != null) {
                    cbInterface.msgCallback(1120, 1, deliveryInfoData);
                } else {
                    cbInterface.msgCallback(1120, 0, null);
                }
            }
        } else {
            cbInterface.msgCallback(1120, 0, null);
        }
    }

    private void parseAllStores(int trId, int type, String errorMsg, Object body, Object data, int request, MeChatApp.ChatCallback interfaz) {
        boolean ok = false;
        List<StoreInfo> rtn = new ArrayList<>();
        if (type == 200) {
            ok = true;
            JSONArray ja = (JSONArray) body;
            try {
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = (JSONObject) ja.get(i);
                    StoreInfo item = new StoreInfo();
                    item.store_id = optString(jo, "store_id");
                    item.code = optString(jo, "code");
                    item.name = optString(jo, "name");
                    item.group_id = optString(jo, "group_id");
                    item.group_name = optString(jo, "group_name");
                    item.website_id = optString(jo, "website_id");
                    item.website_name = optString(jo, "website_name");
                    item.sort_order = optString(jo, "sort_order");
                    item.is_active = optString(jo, "is_active");
                    item.base_currency_code = optString(jo, "base_currency_code");
                    item.base_currency_symbol = optString(jo, "base_currency_symbol");
                    item.root_category_id = optString(jo, "root_category_id");
                    item.store_locale = optString(jo, "store_locale");
                    item.store_url = optString(jo, "store_url");
                    item.is_default = Boolean.parseBoolean(optString(jo, "is_default"));
                    item.country = optString(jo, "country");
                    item.country_code = Integer.parseInt(optString(jo, "country_code"));
                    item.backorders = optString(jo, "backorders");
                    rtn.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
                CommonUtils.logDebug("parseAllSystemStores: " + e.getMessage());
            }
            PlayeApp.instance.storeInfos = rtn;
            // setStoreInfo is called once per store flagged as default, in list order.
            for (StoreInfo item : rtn) {
                if (item.is_default) {
                    PlayeApp.instance.setStoreInfo(item);
                }
            }
        }
        if (interfaz != null) {
            interfaz.msgCallback(1802, ok ? 1 : 0, rtn);
        }
    }

	public static class SliderLoaderThread extends Thread {
		private Handler handler;
		private int position = 0;
		public GifDecoder bitmap;
		public SliderData slider;
		
		private void clearImage() {
			try {
				if (bitmap != null) {
					bitmap.clear();
					bitmap = null;
				}
				
				handler = null;
				slider = null;
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void run() {
			bitmap = new GifDecoder();
			try {
				if (slider.img_path != null && slider.img_path.length() >= 1) {
					if (bitmap.readFile(slider.img_path, position) == 0) {
						SliderEntry ne = new SliderEntry();
						ne.slider = slider;
						ne.position = position;
						ne.view = bitmap;
						Message msg = new Message();
						// what 1: the slider image was decoded
						msg.what = 1;
						msg.obj = ne;
						handler.sendMessage(msg);
					}
					else {
						clearImage();
					}
				}
			}
			catch(Exception e) {
				clearImage();
				e.printStackTrace();
			}
		}
		
		public SliderLoaderThread(Handler handler, SliderData slider, int position) {
			this.slider = slider;
			this.handler = handler;
			this.position = position;
		}
	}

	public void startSliderLoad(SliderData slider, int position) {
		SliderLoaderThread loaderThread = new SliderLoaderThread(handler, slider, position);
		loaderThread.start();
	}

	public void cacheSliderImage(SliderData slider) {
		
		DownloadTask download = new DownloadTask(20100,downloadCallback,slider);
		download.setCancelled(false);
		download.setUrl(slider.img_url);
		if (download.setDestination(this,PlayeDirectory.ensurePlayeDir() + "/slider",slider.img_name + ".tmp")) {
			jobManager.submit(download);
		}
	}	

	public void cacheProductMedia(MediaData media) {
		DownloadTask download = new DownloadTask(20102,downloadCallback,media);
		download.setCancelled(false);
		download.setUrl(media.img_url);
		if (download.setDestination(this,PlayeDirectory.ensurePlayeDir() + "/productdetail",media.img_name + ".tmp")) {
			jobManager.submit(download);
		}
	}

	public void cacheOtherMedia(MediaData media) {
		int messageType = 20104;
		DownloadTask download = new DownloadTask(messageType,downloadCallback,media);
		download.setCancelled(false);
		download.setUrl(media.img_url);
		if (download.setDestination(this,PlayeDirectory.ensurePlayeDir() + "/.other",media.img_name + ".tmp")) {
			jobManager.submit(download);
		}
	}

	public void cacheUserAvatar(String avatarUrl) {
		if (avatarUrl != null) {
			String fileName = CommonUtils.getFileName(avatarUrl);
			int messageType = 20103;
			DownloadTask download = new DownloadTask(messageType,downloadCallback,fileName);
			download.setCancelled(false);
			download.setUrl(avatarUrl);
			if (download.setDestination(this,PlayeDirectory.ensurePlayeDir() + "/.user",fileName + ".tmp")) {
				jobManager.submit(download);
			}
		}
	}

	public void cacheAchievementIcon(AchievementDataItem achievementInfo) {
		int messageType = 20110;
		DownloadTask download = new DownloadTask(messageType,downloadCallback,achievementInfo);
		download.setCancelled(false);
		download.setUrl(achievementInfo.icon);
		if (download.setDestination(this,PlayeDirectory.ensurePlayeDir() + "/.other",CommonUtils.getFileName(achievementInfo.icon) + ".tmp")) {
			jobManager.submit(download);
		}
	}

	public void cacheUrlImage(String imgUrl) {
		
		int messageType = 24000;
		DownloadTask download = new DownloadTask(messageType,downloadCallback,imgUrl);
		download.setCancelled(false);
		download.setUrl(imgUrl);
		if (download.setDestination(this,PlayeDirectory.ensurePlayeDir() + "/.other",CommonUtils.getFileName(imgUrl) + ".tmp")) {
			jobManager.submit(download);
		}
	}

	public void cacheDetailImage(MediaData media) {
		int messageType = 22000;
		DownloadTask download = new DownloadTask(messageType,downloadCallback, media);
		download.setCancelled(false);
		download.setUrl(buildUrl(603) + media.img_url);
		if (download.setDestination(this,PlayeDirectory.ensurePlayeDir() + "/.other",media.img_name + ".tmp")) {
			jobManager.submit(download);
		}
	}

	public boolean sendProductOrder(ArrayList<ProductDetailData> mWareHouseList, List<GamificShippingData> shippingDatas) {
		boolean bResult = false;
		String url = buildUrl(1100);
		if (url != null) {
			DownloadTask download = new DownloadTask(1100, downloadCallback, mWareHouseList);
			String content = buildCartParams(mWareHouseList, shippingDatas);
			download.setCancelled(false);
			if (download.setFormBody(url, content)) {
				jobManager.submit(download);
				bResult = true;
			}
		}
		return bResult;
	}

	public boolean sendProductOrderWithArgs(ArrayList<ProductDetailData> mWareHouseList, int pid, String num, String sID) {
		boolean bResult = false;
		String url = buildUrl(1100);
		if (url != null) {
			DownloadTask download = new DownloadTask(1100, downloadCallback, mWareHouseList);
			String content = buildCartParamsWithItem(mWareHouseList, pid, num, sID);
			download.setCancelled(false);
			if (download.setFormBody(url, content)) {
				jobManager.submit(download);
				bResult = true;
			}
		}
		return bResult;
	}

	public void sendLocationQuery(String cid, int from, boolean autoMapping) {
		String url = buildUrl(23001) + cid;
		DownloadTask download = new DownloadTask(23001, downloadCallback, from);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
	}

	public boolean requestLocationByCell(int mcc, int mnc, int lac, int cid) {
		boolean bResult = false;
		CommonUtils.logDebug("[requestLocatinByCell]cellid:" + cid + " lac:" + lac + " mnc:" + mnc + " mcc:" + mcc);
		String url = "http://www.google.com/glm/mmap";
		byte[] content = LocationDecoder.buildLocationRequest(cid, lac, mnc, mcc);
		DownloadTask download = new DownloadTask(30000, downloadCallback, null);
		download.setCancelled(false);
		if (download.setBinaryBody(url, content)) {
			jobManager.submit(download);
			bResult = true;
		}

		return bResult;
	}

	public boolean sendUserInfo() {
		boolean bResult = false;
		UserProfile2 user = PlayeApp.instance.getProfile();
		if (user != null) {
			boolean profileUpdate = false;
			// A visible profile is updated only when it could be hidden; otherwise its location is queried
			if (!user.hidden) {
				profileUpdate = PlayeApp.instance.setHidden(user.customerId, false);
			} else profileUpdate = true;
			if (profileUpdate) {
				String url = buildUrl(1400) + user.customerId;
				DownloadTask download = new DownloadTask(1400, downloadCallback, null);
				download.setCancelled(false);
				download.setUrl(url);
				jobManager.submit(download);
			} else sendLocationQuery(user.customerId, 1, false);

			bResult = true;
		}

		return bResult;
	}

	public boolean sendFormattedMessage(String nickname, int mState) {
		String url = String.format(buildUrl(1401), nickname, String.valueOf(mState));
		DownloadTask download = new DownloadTask(1401, downloadCallback, mState);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}

	public boolean sendAddMessage(String cids) {
		String url = buildUrl(1407) + cids;
		DownloadTask download = new DownloadTask(1407, downloadCallback, null);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}

	public boolean sendRemoveMessage(String cids) {
		String url = buildUrl(1408) + cids;
		DownloadTask download = new DownloadTask(1408, downloadCallback, null);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}

	public boolean sendSyncRequest() {
		String url = buildUrl(1402);
		DownloadTask download = new DownloadTask(1402, downloadCallback, null);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}

	public boolean sendNoticeOne(String cids) {
		String url = String.format(buildUrl(1403), cids);
		DownloadTask download = new DownloadTask(1403, downloadCallback, null);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}

	public boolean sendNoticeTwo(String cids) {
		String url = String.format(buildUrl(1404), cids);
		DownloadTask download = new DownloadTask(1404, downloadCallback, null);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}

	public boolean sendOrderStatus(String nickname) {
		boolean bResult = false;
		UserProfile2 user = PlayeApp.instance.getProfile();
		if (user != null) {
			// Mobile and email are URL-encoded, customer id and the argument are not; the
			// argument fills the last placeholder.
			String url = String.format(buildUrl(1405), user.customerId, CommonUtils.urlEncode(user.phoneNumber), CommonUtils.urlEncode(user.email), nickname);
			DownloadTask download = new DownloadTask(1405, downloadCallback, null);
			download.setCancelled(false);
			download.setUrl(url);
			jobManager.submit(download);
			bResult = true;
		}

		return bResult;
	}

	public boolean sendAvatarStatus(String avatarUrl) {
		boolean bResult = false;
		UserProfile2 user = PlayeApp.instance.getProfile();
		if (user != null) {
			String url = buildUrl(1406) + user.customerId;
			DownloadTask download = new DownloadTask(1406, downloadCallback, avatarUrl);
			download.setCancelled(false);
			download.setUrl(url);
			jobManager.submit(download);
			bResult = true;
		}

		return bResult;
	}

	public boolean sendPairMessage(String token, String userid) {
		String url = String.format(buildUrl(113), userid, token);
		DownloadTask download = new DownloadTask(113, downloadCallback,null);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}

	public boolean sendTripleMessage(String userId, String orderNo, String token) {
		String url = String.format(buildUrl(114), userId, token, orderNo);
		DownloadTask download = new DownloadTask(114, downloadCallback, null);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}

	public boolean sendIdMessage(String url, int id) {
		DownloadTask download = new DownloadTask(id, downloadCallback, null);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}

	// The form (the wallet password) is posted in the body, so it stays out of the URL.
	public boolean sendCodeMessage(String url, String form) {
		DownloadTask download = new DownloadTask(1110, downloadCallback, null);
		download.setCancelled(false);
		download.setFormBody(url, form);
		jobManager.submit(download);
		return true;
	}

	public boolean sendObjectMessage(String url, OrderResult order) {
		DownloadTask download = new DownloadTask(1112, downloadCallback, order);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}

	public boolean verifyWalletPassword(String customerId, String password, String amount) {
		String url = String.format(buildUrl(1111), customerId, amount);
		DownloadTask download = new DownloadTask(1111, downloadCallback, null);
		download.setCancelled(false);
		// The wallet password goes in the POST body, not in the URL.
		download.setFormBody(url, "password=" + CommonUtils.urlEncode(password));
		jobManager.submit(download);
		return true;
	}

	public boolean sendHeartbeat() {
		String url = buildUrl(1500);
		DownloadTask download = new DownloadTask(1500, downloadCallback,null);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}

	public boolean requestStoreList() {
		String url = buildUrl(1800);
		DownloadTask download = new DownloadTask(1800, downloadCallback,null);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}

	public boolean sendCountMessage(String userid, int mCount) {
		String url = String.format(buildUrl(1801), userid, Integer.valueOf(mCount));
		DownloadTask download = new DownloadTask(1801, downloadCallback, null);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}

	public boolean sendDeliveryRequest(ArrayList<ProductDetailData> mWareHouseList, int mIndex) {
		boolean mResult = false;

		UserProfile2 profile = PlayeApp.instance.getProfile();

		if ((profile != null) && (mWareHouseList != null && mWareHouseList.size() >= 1)) {
			JSONObject dataObj = null;
			JSONArray dataList = null;
			JSONObject cellObj = null;
			String strData = null;

			try {
				dataObj = new JSONObject();
				dataObj.put("ACTION", "DELIVERY2");
				dataObj.put("CID", profile.customerId + "");
				dataObj.put("TYPE", mIndex);

				dataList = new JSONArray();

				PlayeApp.instance.getRequestLog().append("[");
				for (ProductDetailData cell : mWareHouseList) {
					if (!PlayeUtils.isExcludedProduct(cell)) {
						cellObj = new JSONObject();
						cellObj.put("PID", cell.productDetail.entity_id + "");
						cellObj.put("QTY", cell.iNum + "");
						dataList.put(cellObj);
					}
				}

				dataObj.put("DATA", dataList);
				strData = dataObj.toString();
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			ApiParam[] params = buildBaseParams(1);
			try {
				params[0] = new ApiParam("data", new ApiStringValue(strData + ""));
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			mResult = sendRequest(1118, params, mWareHouseList);
		}

		return mResult;
	}

	public boolean sendRatingMessage(String orderId, String stringUrl, float rating) {
		String url = String.format(buildUrl(1121), orderId, stringUrl, String.valueOf(rating));
		DownloadTask download = new DownloadTask(1121, downloadCallback,null);
		download.setCancelled(false);
		download.setUrl(url);
		download.addCookieHeader();
		jobManager.submit(download);
		return true;
	}

	public boolean sendRefreshRequest() {
		String url = buildUrl(1122);
		DownloadTask download = new DownloadTask(1122, downloadCallback, null);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}

	private class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String sAction = intent.getAction();
				if (sAction != null) {
					CommonUtils.logDebug("mechatservice ActionReceiver sAction:" + sAction);
					if (sAction.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
						if (Build.VERSION.SDK_INT < 19) {
							NetworkInfo ni = (NetworkInfo)intent.getParcelableExtra("networkInfo");
							networkType = ni.getTypeName();
							String state = ni.getState().toString();

							if (state.equalsIgnoreCase("CONNECTED")) {
								if (!connected) chatManager.setOnline( true );
								connected = true;
								uploadCrashLog();

							} else {
								if (connected) {chatManager.setOnline( false );}
								connected = false;
							}
						} else {
							updateNetworkState(context);
						}
						if (connected) {
						}
					} else if (sAction.equalsIgnoreCase(Intent.ACTION_LOCALE_CHANGED)) {
						chatManager.resumeSession();
					}
				}
			}
		}
	}

	public static class PlayeService_BR extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent playeIntent = new Intent(context, PlayeService.class);
			context.startService(playeIntent);
		}
	}

    /**
     * A 401 reply: the server no longer knows the session. The user is signed out and, with the
     * app in front, the login screen opens (as for an ended account).
     */
    private void onSessionExpired() {
        PlayeApp.instance.logout();
        if (SystemProps.isAppInForeground(this)) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /** After the wallet is activated, its history is asked for again from the first page. */
    private void reloadWallet() {
        UserProfile2 profile = PlayeApp.instance.getProfile();
        if (profile != null) {
            sendUserInfo();
            sendFormattedMessage(profile.customerId, 0);
        }
    }
}
