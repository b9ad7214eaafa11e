package com.ralrevik.playe;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;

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
import com.ralrevik.entity.NotifyData;
import com.ralrevik.entity.OrderResult;
import com.ralrevik.entity.PaymentMethod;
import com.ralrevik.region2.RegionManager;
import com.ralrevik.storage.ExternalStorageFile;
import com.ralrevik.storage.PlayeDirectory;
import com.ralrevik.helper.SystemProps;
import com.ralrevik.transaction.StringPair;
import com.ralrevik.user.UserProfile2;
import com.google.gson.Gson;
import com.elvalia.mechat.ChatConnection;
import com.elvalia.mechat.CommonUtils;
import com.elvalia.mechat.MeChatApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayeService
        extends Service {
    public static boolean connected = false;
    private final PlayeService.LocalBinder binder = new PlayeService.LocalBinder();
    private ConnectivityReceiver connectivityReceiver;
    public static String networkType;

    public class LocalBinder
            extends Binder {
        public PlayeService getService() {
            return PlayeService.this;
        }
    }

    private JobManager fileStore;
    /**
     * A fixed pool of five threads; further tasks wait in its queue.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(5);

    public static class SliderEntry {
        public SliderData slider;
        public GifDecoder view;
        public int position;
    }

    /**
     * The Handler is built in a field initializer, so it uses the looper of the thread that
     * creates the service. Returning false lets the Handler's own handleMessage run after this
     * callback.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                MeChatApp.ChatCallback cb = PlayeApp.instance.getChatCallback();
                int page = PlayeApp.instance.getCurrentPage();
                // What 1 goes to the chat callback only on page 4. Otherwise a SliderEntry's GIF
                // decoder is cleared, because nobody will take it.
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
    private ChatConnection chatManager;
    private PlayeManager manager;
    private static int requestCount = 0;
    private final String connectivityAction = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * Set after the first 401, so the logout runs only once for this service instance.
     */
    private boolean logoutHandled = false;

    private class SdCardReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    CommonUtils.logDebug("mechatservice ActionSdCardReceiver sAction:" + action);
                    // MEDIA_MOUNTED is ignored. Of the remaining actions, only MEDIA_EJECT reaches
                    // the toast; REMOVED and SHARED do nothing.
                    if (!action.equalsIgnoreCase("android.intent.action.MEDIA_MOUNTED")) {
                        if (action.equalsIgnoreCase("android.intent.action.MEDIA_UNMOUNTED")) {
                            // Unmounting the media kills the whole process, not just this service.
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

    private class PlayeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    CommonUtils.logDebug("playeService PlayeReceiver sAction:" + action);
                    if (action.equalsIgnoreCase("com.ralrevik.playe.download.avatar")) {
                        UserProfile2 profile = PlayeApp.instance.getUserProfile();
                        // The avatar is fetched only when the profile has a non-empty URL.
                        if (profile != null && profile.avatarUrl != null && profile.avatarUrl.length() > 0) {
                            downloadAvatar(profile.avatarUrl);
                        }
                    } else if (action.equalsIgnoreCase("com.elvalia.mechat.clear.notify")) {
                        // chatManager has to be set by the time this broadcast arrives.
                        chatManager.clearNotifications();
                    }
                }
            }
        }
    }

    /**
     * Request context for type 400. groupId and name are copied into the published SliderListData.
     */
    class SliderGroupInfo {
        public boolean newActivity;
        public String name;
        public int groupId;
    }

    class AddressOptions {
        public boolean getAddresses;
        public boolean failed;
    }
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
            // Groups are looked up as 100000 plus the group id; group 7 gives 100007.
            int typeAtt = 100000 + groupId;
            String title = findCategoryName(typeAtt);
            getSliderGroup(groupId, title);
        }

        @Override
        public void dismissNotification(int notifyId) {
            removeCartItemById(String.valueOf(notifyId));
        }
    };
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
    public final String queryPrefix = "related_data";
    public final String imageKey = "image";
    public static List<ExpandableMenuAdapter.MenuGroup> categoryNodes = new ArrayList<>();
    /**
     * Starts empty. Case 1702 sets it to null, and it is the payload of the 1703 callback.
     */
    public String pendingAvatarUrl = "";
    /**
     * Parses code, message and data, then handles types 400, 1702, 1703 and 1704. Results go into
     * PlayeApp fields, and page 33 is told.
     */
    MultipartUploadTask.ResultListener dataCallback = new MultipartUploadTask.ResultListener() {
        @Override
        public void onResult(int type, String msg, Object obj) {
            // 999999999 stands for "no code parsed". It stays when msg is null, is not JSON, or
            // has a non-numeric "code".
            int iServerCode = 999999999;
            String sMessage = null;
            Object objData = null;
            Object objResult = obj;
            int iTaskType = PlayeApp.instance.getCurrentPage();
            MeChatApp.ChatCallback chatcb = PlayeApp.instance.getChatCallback();

            CommonUtils.logDebug("setCallBackMsg iType= " + type + "\n" + "msg=" + msg);

            if (msg != null) {
                try {

                    JSONObject obj1 = null;
                    try {
                        obj1 = new JSONObject(msg);
                        // A missing or non-numeric "code" throws here, so sMessage and objData
                        // also stay null. If only "data" is missing, the code and message are kept
                        // and objData stays null.
                        iServerCode = Integer.parseInt(optString(obj1, "code"));
                        sMessage = optString(obj1,
                                "message");

                        objData = obj1.get("data");

                    } catch (Exception e) {
                        CommonUtils.logDebug("JSONObject parse error : " + e.getMessage());
                    }

                    switch (type) {
                        case 400:
                            try {

                                SliderListData listData = new SliderListData();
                                listData.sliders = new ArrayList<>();

                                // objResult must be the SliderGroupInfo passed with the request.
                                // Anything else throws to the outer catch, and then nothing is
                                // published and no callback is sent.
                                SliderGroupInfo groupInfo = (SliderGroupInfo) objResult;
                                listData.group_id = groupInfo.groupId;
                                listData.sName = groupInfo.name;

                                if (iServerCode == 200) {
                                    // A 200 reply without a data array makes arr null. The
                                    // resulting exception is caught by the inner catch, so an
                                    // empty slider list is still published.
                                    JSONArray arr = (JSONArray) objData;
                                    try {
                                        // A single malformed slider ends the loop. Sliders parsed
                                        // before it are kept and still published.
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
                                            // link_group_id is optional and defaults to 0. Every
                                            // other field goes through parseInt, and a missing
                                            // value aborts the loop.
                                            data.link_group_id = optInt(sObj,
                                                    linkGroupIdKey, 0);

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

                                    // Group 1 also replaces the home sliders. They are cleared
                                    // first, so the new list does not mix with the old one.
                                    if (listData.group_id == 1) {
                                        PlayeApp.instance.clearHomeSliders();
                                        PlayeApp.instance.setHomeSliders(listData.sliders);
                                    }

                                    PlayeApp.instance.sliderListData = listData;

                                    if (chatcb != null && iTaskType == 33) {
                                        chatcb.msgCallback(400, 1, listData.group_id);
                                    }

                                    // Returning here keeps the failure callback below from also
                                    // firing after a success.
                                    return;
                                }

                                if (chatcb != null && iTaskType == 33) {
                                    chatcb.msgCallback(400, 0, sMessage);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();

                            }

                            break;
                        case 1702:
                            try {

                                // Case 1702 does not look at iServerCode; any reply whose data
                                // holds a "notification" object is acted on. A null objData throws
                                // here and is caught, so nothing is requested.
                                JSONObject json = new JSONObject(objData.toString());
                                JSONObject notifications = json.getJSONObject("notification");

                                // -1 stands for "no category in the notification".
                                int categoryId = -1;
                                if (notifications.has(categoryIdKey)) {
                                    categoryId = notifications.getInt(categoryIdKey);
                                }

                                // Outcomes by related_data: absent means no request; JSON null
                                // means the notification's own category is loaded; a non-empty
                                // array means the category of its first element is loaded, and the
                                // other elements are ignored; an empty array means no request.
                                if (json.has(queryPrefix)) {
                                    JSONArray relatedArray = null;
                                    if (!json.isNull(queryPrefix)) {
                                        relatedArray = json.getJSONArray(queryPrefix);
                                    }
                                    if (relatedArray == null) {
                                        pendingAvatarUrl = null;

                                        if (categoryId != -1) {
                                            ProductParam param = new ProductParam();
                                            param.category_id = categoryId;
                                            // The first page of 10 products is requested at offset
                                            // 0.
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

                                ProductParam param = (ProductParam) objResult;
                                retData.category_id = param.category_id;
                                int pullType = param.pullType;
                                if (iServerCode == 200) {
                                    // userObject carries the list already on screen, which a
                                    // pull-up page is appended to.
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
                                            // The page is appended only when its offset equals the
                                            // cached list's size. With 20 cached products, offset
                                            // 20 appends a page of 10 for 30 in total. A repeated
                                            // request at offset 10 is dropped, and the cached list
                                            // is returned unchanged.
                                            if (param.offset == oldTmpListData.products.size()) {
                                                oldTmpListData.products.addAll(retData.products);
                                            }
                                        } else {
                                            oldTmpListData = retData;
                                        }
                                        // From here on the merged cached list is what gets
                                        // published. If parsing throws before this line, the
                                        // freshly built retData is published instead, holding
                                        // whatever products were added before the failure.
                                        retData = oldTmpListData;


                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        CommonUtils.logDebug("parseProductList: " + e.getMessage());
                                    }

                                }

                                // This is published even when the server code is not 200. In that
                                // case retData carries only category_id, and products stays null.
                                PlayeApp.instance.productListData = retData;
                                if (chatcb != null && iTaskType == 33) {
                                    // The payload is pendingAvatarUrl. Case 1702 sets it to null
                                    // just before requesting a category page, so the 1703 reply to
                                    // that request carries null.
                                    chatcb.msgCallback(1703, retData.category_id, pendingAvatarUrl);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                            break;
                        case 1704:
                            try {

                                ProductDetailData detailData = new ProductDetailData();
                                // productDetailData is replaced only after a 200 reply parses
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

                                        PlayeApp.instance.productDetailData = detailData;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        CommonUtils.logDebug("parseProductDetail: " + e.getMessage());
                                    }

                                }

                                // The arguments are fixed at 1 and 1 whatever the server code, so
                                // the callback alone does not report the outcome.
                                if (chatcb != null && iTaskType == 33) {
                                    chatcb.msgCallback(1704, 1, 1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            break;
                        // dataCallback handles only types 400, 1702, 1703 and 1704. Other types
                        // are ignored.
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
     * Main dispatcher for upload replies. Session-wide codes 401 and 303 are handled before the
     * per-type relays.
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
            // The raw relays for 1118 and 1120 run before the body is parsed and before the 401
            // and 303 checks. They therefore see every response, including ones that end the
            // session. Neither type has a case in the switch below, so both then return at the
            // default branch.
            switch (type) {
                case 1118:
                    relayRawResponse1118(type, msg, objResult, iTaskType, chatcb);
                    break;
                case 1120:
                    relayRawResponse1120(type, msg, objResult, iTaskType, chatcb);
                    break;
                default:
                    break;
            }

            JSONObject obj1 = null;

            int iServerCode = 999999999;
            String sMessage = null;
            try {
                if (msg != null) {

                    try {
                        obj1 = new JSONObject(msg);
                        iServerCode = Integer.parseInt(optString(obj1, "code"));
                        sMessage = optString(obj1,
                                "message");

                        objData = obj1.get("data");

                    } catch (Exception e) {
                        CommonUtils.logDebug("JSONObject parse error : " + e.getMessage());
                        // An unparsable reply on page 1 for login types sends the failure text at
                        // once. Dispatch still continues below with the 999999999 code.
                        if (chatcb != null && (type == 115 || type == 101) && iTaskType == 1) {
                            chatcb.msgCallback(101, 0, getText(R.string.STR_LOGIN_FAILURE));
                        }

                    }

                } else {
                    iServerCode = 999999999;
                }
                // After the first 401 the session is cleared once; later 401 responses are dropped
                // without dispatch while logoutHandled stays true. The session and account cache
                // are cleared before onSessionExpired runs.
                if (iServerCode == 401) {
                    if (!logoutHandled) {
                        PlayeApp.instance.clearSession();
                        PlayeApp.instance.clearAccountCache();
                        onSessionExpired();
                        logoutHandled = true;
                    }
                    return;
                } else if (iServerCode == 435) {
                    // For 435 the server message is replaced by a local string, and dispatch then
                    // continues as usual.
                    sMessage = getResources().getString(R.string.STR_ERROR_USE_SAME_NUMBER);
                }


                // Code 303 ends the account on any request type. In the background the response is
                // dropped with no other action; in the foreground the account is reset, the chat
                // connection closed and the login screen opened.
                if (iServerCode == 303) {

                    boolean isForeground = SystemProps.isAppInForeground(PlayeService.this);
                    if (isForeground) {
                        PlayeApp.instance.resetAccount();
                        PlayeApp.instance.setErrorMessage(sMessage);
                        PlayeApp.instance.clearProfile();
                        getMechatManager().disconnect();
                        Intent intent = new Intent(PlayeService.this, LoginActivity.class);
                        // Starting an activity from a Service context requires
                        // FLAG_ACTIVITY_NEW_TASK.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PlayeUtils.debugLog("[dev] SERVER_CODE_INVALID_ACCOUNT  test");
                        startActivity(intent);
                    }
                    return;
                }

                switch (type) {
                    case 100:
                        // With no parsed code, the handler gets a local failure text instead of a
                        // null message.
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
                        relayResponse102(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 103:
                        relayResponse103(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 104:
                        relayResponse104(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 106:
                        relayResponse106(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 107:
                        relayResponse107(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 109:
                        relayResponse109(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 110:
                        relayResponse110(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 111:
                        // On 200, a pending newNickname becomes the nickname and is cleared. The
                        // reply is then relayed through the 109 handler.
                        if (extra != null && extra instanceof UserProfile2) {
                            UserProfile2 profile = (UserProfile2) extra;
                            if (iServerCode == 200) {
                                if (profile.newNickname != null && profile.newNickname.length() > 0) {
                                    profile.nickname = profile.newNickname;
                                    profile.newNickname = null;
                                }
                            }
                        }
                        relayResponse109(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 200:
                        relayResponse200(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 201:
                        relayResponse201(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 202:
                        relayResponse202(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 300:
                        relayResponse300(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 301:
                        relayResponse301(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 303:
                        relayResponse303(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 304:
                        relayResponse304(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 305:
                        relayResponse305(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 400:
                        relayResponse400(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 500:
                        relayResponse500(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 501:
                    case 503:
                        relayResponse501(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 600:
                        relayResponse600(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 601:
                        relayResponse601(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 602:
                        relayResponse602(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 700:
                        relayResponse700(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 800:
                        relayResponse800(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 801:
                        relayResponse801(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 900:
                        relayResponse900(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 901:
                        relayResponse901(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1000:
                        relayResponse1000(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1001:
                        relayResponse1001(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1002:
                        relayResponse1002(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1100:
                        relayTypedResponse(type, iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1101:
                        relayResponse1101(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1102:
                        relayResponse1102(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1103:
                        relayResponse1103(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1104:
                        relayResponse1104(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1105:
                        relayResponse1105(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1106:
                        relayResponse1106(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1107:
                        relayResponse1107(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    // Type 1108 is accepted but relays nothing; it still reaches the page-2
                    // callback at the end.
                    case 1108:
                        break;
                    case 1109:
                        relayResponse1109(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1113:
                        relayResponse1113(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1117:
                    case 1119:
                        relayTypedResponse(type, iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1300:
                        relayResponse1300(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1301:
                        relayResponse1301(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1302:
                        relayResponse1302(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1303:
                        relayResponse1303(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1600:
                        relayResponse1600(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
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
                        relayResponse1703(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1704:
                        relayResponse1704(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1706:
                        relayResponse1706(iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1802:
                        relayResponse1802(type, iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    case 1900:
                        relayResponse1900(type, iServerCode, sMessage, objData, objResult, iTaskType, chatcb);
                        break;
                    // Unknown types return before the page-2 callback.
                    default:
                        return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Page 2 is told after every dispatched type. Returns for 401, 303 and unknown types
            // skip this.
            if (chatcb != null && iTaskType == 2) {
                chatcb.msgCallback(2, false);
            }

        }
    };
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
            // the reply says.
            if (type == 1200) {
                PlayeApp.instance.setUploadPending(false);
                String path = PlayeApp.instance.getUploadFilePath();
                ExternalStorageFile file = new ExternalStorageFile(path, true);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    };
    /**
     * Shared pattern for file downloads: state 0 means the download finished into
     * task.dir/task.fileName, and other states send nothing. Temp files under 10 bytes are
     * discarded. So are files shorter than a known contentLength; a contentLength of 0 or less
     * skips that check.
     */
    private DownloadTask.Listener downloadListener = new DownloadTask.Listener() {
        @Override
        public void onUpdate(int state, Object extra, Object taskObj) {}

        @Override
        public void onFinished(int state, Object extra, Object taskObj) {
            Object result = null;
            int code = 0;
            int errorCode = 3;
            DownloadTask task = (DownloadTask) taskObj;
            MeChatApp.ChatCallback cb = PlayeApp.instance.getChatCallback();
            int page = PlayeApp.instance.getCurrentPage();
            if (task.taskType == 20100) {
                SliderData slider = (SliderData) extra;
                if (state == 0) {
                    ExternalStorageFile tmpFile = new ExternalStorageFile(task.dir, task.fileName, true);
                    // Files under 10 bytes are treated as failed downloads. The slider's existing
                    // image is left untouched.
                    if (tmpFile.length() < 10L) {
                        tmpFile.delete();
                    } else {
                        CommonUtils.logDebug("[slider_image]contentLen:" + task.contentLength + " fileLen:"
                                + tmpFile.length());
                        // Example: with contentLength 5000 and a 4096-byte file, the truncated
                        // download is discarded.
                        if (task.contentLength > 0L && task.contentLength > tmpFile.length()) {
                            tmpFile.delete();
                        } else {
                            ExternalStorageFile destFile = new ExternalStorageFile(slider.img_path, true);
                            // The old image is removed first, so a failed copy leaves no stale
                            // file under img_path.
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
                            CommonUtils.logDebug("new size:" + destFile.length());
                            // A destination shorter than the temp file means the copy was cut
                            // short. Both files are removed and no callback is sent.
                            if (destFile.length() < tmpFile.length()) {
                                tmpFile.delete();
                                destFile.delete();
                            } else {
                                // Only pages 4 and 7 are told of a new slider image. The temp file
                                // is removed in either case.
                                if (cb != null && (page == 4 || page == 7)) {
                                    cb.msgCallback(401, slider.section, slider);
                                }
                                tmpFile.delete();
                            }
                        }
                    }
                }
            } else if (task.taskType == 20102) {
                MediaData media = (MediaData) extra;
                if (state == 0) {
                    ExternalStorageFile tmpFile = new ExternalStorageFile(task.dir, task.fileName, true);
                    if (tmpFile.length() < 10L) {
                        tmpFile.delete();
                    } else if (task.contentLength > 0L && task.contentLength > tmpFile.length()) {
                        tmpFile.delete();
                    } else {
                        // The same checks apply as for slider images; the target here is
                        // media.img_path.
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
                            if (cb != null && (page == 11 || page == 12 || page == 26 || page == 14 || page == 15
                                    || page == 16 || page == 17 || page == 23 || page == 24 || page == 13)) {
                                cb.msgCallback(502, 1, media);
                            }
                            tmpFile.delete();
                        }
                    }
                }
            } else if (task.taskType == 20110) {
                AchievementDataItem item = (AchievementDataItem) extra;
                if (state == 0) {
                    ExternalStorageFile tmpFile = new ExternalStorageFile(task.dir, task.fileName, true);
                    if (tmpFile.length() < 10L) {
                        tmpFile.delete();
                    } else if (task.contentLength > 0L && task.contentLength > tmpFile.length()) {
                        tmpFile.delete();
                    } else {
                        // The target name is taken from the icon URL and placed in the download
                        // directory.
                        ExternalStorageFile destFile = new ExternalStorageFile(task.dir,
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
                            if (cb != null && page == 18) {
                                cb.msgCallback(302, 1, item);
                            }
                            tmpFile.delete();
                        }
                    }
                }
            } else if (task.taskType == 24000) {
                String url = extra.toString();
                if (state == 0) {
                    ExternalStorageFile tmpFile = new ExternalStorageFile(task.dir, task.fileName, true);
                    if (tmpFile.length() < 10L) {
                        tmpFile.delete();
                    } else if (task.contentLength > 0L && task.contentLength > tmpFile.length()) {
                        tmpFile.delete();
                    } else {
                        // The target is named after the URL. Page 12 receives its path.
                        ExternalStorageFile destFile = new ExternalStorageFile(task.dir,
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
                            if (cb != null && page == 12) {
                                cb.msgCallback(1705, 1, destFile.getPath());
                            }
                            tmpFile.delete();
                        }
                    }
                }
            } else if (task.taskType == 22000) {
                MediaData media = (MediaData) extra;
                if (state == 0) {
                    ExternalStorageFile tmpFile = new ExternalStorageFile(task.dir, task.fileName, true);
                    if (tmpFile.length() < 10L) {
                        tmpFile.delete();
                    } else if (task.contentLength > 0L && task.contentLength > tmpFile.length()) {
                        tmpFile.delete();
                    } else {
                        // The target uses media.img_name in the download directory.
                        ExternalStorageFile destFile = new ExternalStorageFile(task.dir, media.img_name, true);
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
            } else if (task.taskType == 20104) {
                MediaData media = (MediaData) extra;
                if (state == 0) {
                    ExternalStorageFile tmpFile = new ExternalStorageFile(task.dir, task.fileName, true);
                    if (tmpFile.length() < 10L) {
                        tmpFile.delete();
                    } else if (task.contentLength > 0L && task.contentLength > tmpFile.length()) {
                        tmpFile.delete();
                    } else {
                        // The target is named after media.img_url.
                        ExternalStorageFile destFile = new ExternalStorageFile(task.dir,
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
            } else if (task.taskType == 20103) {
                if (state == 0) {
                    String avatarName = (String) extra;
                    // A null avatar name skips the copy and the callback.
                    if (avatarName != null) {
                        ExternalStorageFile tmpFile = new ExternalStorageFile(task.dir, task.fileName, true);
                        if (tmpFile.length() < 10L) {
                            tmpFile.delete();
                        } else if (task.contentLength > 0L && task.contentLength > tmpFile.length()) {
                            tmpFile.delete();
                        } else {
                            // Avatars go to the ".user" folder under the root path. The callback
                            // is sent to any page, not just one.
                            ExternalStorageFile destFile = new ExternalStorageFile(
                                    PlayeDirectory.getRootPath() + "/.user", avatarName, true);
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
                                if (cb != null) {
                                    cb.msgCallback(108, 1, null);
                                }
                                tmpFile.delete();
                            }
                        }
                    }
                }
            } else if (task.taskType == 1100) {
                if (state == 0) {
                    // The response body is stored in the download directory under the task id.
                    ExternalStorageFile responseFile = new ExternalStorageFile(JobManager.downloadDir,
                            String.valueOf(task.id), true);
                    responseFile.setWriteMode(false);
                    responseFile.openFile();
                    String response = responseFile.readAll();
                    responseFile.closeFile();
                    try {
                        CommonUtils.logDebug(response);
                        JSONObject object = new JSONObject(response);
                        int serverCode = Integer.parseInt(optString(object, "code"));
                        String message = optString(object, "message");
                        Object data = object.get("data");
                        // A parsed reply is relayed and returns here. A JSON error, or a non-zero
                        // state, falls through to the 999999999 callback for pages 23 and 24.
                        relayTypedResponse(task.taskType, serverCode, message, data, extra, page, cb);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (cb != null && (page == 23 || page == 24)) {
                    cb.msgCallback(1100, 999999999, null);
                }
            } else if (task.taskType == 23001) {
                // extra must be a non-null Integer, because it is unboxed before state is checked.
                int activateType = (Integer) extra;
                if (state == 0) {
                    File file = new File(JobManager.downloadDir, String.valueOf(task.id));
                    if (file.exists()) {
                        String response = CommonUtils.readFileText(file);
                        if (response != null) {
                            try {
                                CommonUtils.logDebug(response);
                                UserProfile2 profile = null;
                                // Only code 1 together with a loaded profile counts as success.
                                // Anything else, including a parse error, becomes state 3.
                                if (Integer.parseInt(optString(new JSONObject(response), "code")) == 1) {
                                    profile = PlayeApp.instance.getUserProfile();
                                }
                                if (profile == null) {
                                    state = 3;
                                } else {
                                    try {
                                        profile.verified = true;
                                        PlayeApp.instance.updateUser(profile.userId, false);
                                        if (extra instanceof Integer && activateType == 1) {
                                            // The wallet is reloaded only for activate type 1.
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
                if (cb != null && (page == 24 || page == 29)) {
                    cb.msgCallback(task.taskType, state, extra);
                }
            } else if (task.taskType == 23000) {
                if (state == 0) {
                    File file = new File(JobManager.downloadDir, String.valueOf(task.id));
                    if (!file.exists()) {
                        code = 3;
                    } else {
                        String response = CommonUtils.readFileText(file);
                        if (response != null) {
                            // The body must be exactly "OK", ignoring case; anything else is 3. A
                            // null body keeps the download state.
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
            } else if (task.taskType == 30000) {
                if (state == 0) {
                    File file = new File(JobManager.downloadDir, String.valueOf(task.id));
                    if (file.exists()) {
                        result = CommonUtils.readFileData(file);
                        // Code 1 with the raw file data means success. Otherwise the callback gets
                        // 0 and null.
                        code = 1;
                    }
                }
                if (cb != null && page == 23) {
                    cb.msgCallback(30000, code, result);
                }
            } else if (task.taskType != 1400 && task.taskType != 1403 && task.taskType != 1404
                    && task.taskType != 1405 && task.taskType != 113 && task.taskType != 1111) {
                if (task.taskType == 1401) {
                    if (cb != null && page == 29) {
                        cb.msgCallback(task.taskType, state, task);
                    }
                } else if (task.taskType == 1407) {
                    if (cb != null && page == 29) {
                        cb.msgCallback(task.taskType, state, task);
                    }
                } else if (task.taskType == 1408) {
                    if (cb != null && page == 29) {
                        cb.msgCallback(task.taskType, state, task);
                    }
                } else if (task.taskType == 1402) {
                    String response;
                    if (state == 0) {
                        File file = new File(JobManager.downloadDir, String.valueOf(task.id));
                        if (file.exists()) {
                            response = CommonUtils.readFileText(file);
                        } else {
                            response = null;
                            state = 3;
                        }
                    } else {
                        response = null;
                    }
                    // A body of one character or less yields a null result. After a JSON error,
                    // the methods parsed so far are still sent.
                    if (response != null && response.length() > 1) {
                        ArrayList<PaymentMethod> list = new ArrayList<>();
                        result = list;
                        try {
                            JSONArray array = new JSONArray(response);
                            for (int idx = 0; idx < array.length(); idx++) {
                                JSONObject jsonObject = array.getJSONObject(idx);
                                PaymentMethod method = new PaymentMethod();
                                // A non-numeric id becomes -1.
                                method.id = PlayeUtils.toInt(optString(jsonObject, "id"), -1);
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
                } else if (task.taskType == 1110) {
                    if (state == 0) {
                        File file = new File(JobManager.downloadDir, String.valueOf(task.id));
                        if (file.exists()) {
                            String response = CommonUtils.readFileText(file);
                            // The raw wallet text is stored unparsed.
                            PlayeApp.instance.walletData = response;
                        } else {
                            state = 3;
                        }
                    }
                    if (cb != null && page == 24) {
                        cb.msgCallback(task.taskType, state, null);
                    }
                } else if (task.taskType == 114) {
                    UserProfile2 profile = PlayeApp.instance.getUserProfile();
                    // bound is reset first, so a missing file or bad JSON leaves the profile
                    // unbound. It becomes true only for code 0, and a missing code counts as 1.
                    profile.bound = false;
                    if (state == 0) {
                        File file = new File(JobManager.downloadDir, String.valueOf(task.id));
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
                        cb.msgCallback(task.taskType, state, null);
                    }
                } else if (task.taskType == 1112) {
                    if (state == 0) {
                        File file = new File(JobManager.downloadDir, String.valueOf(task.id));
                        if (file.exists()) {
                            String response = CommonUtils.readFileText(file);
                            try {
                                JSONObject object = new JSONObject(response);
                                // A missing code stores 0 in the OrderResult. code stays 0 on
                                // success and becomes 3 on a missing file or a parse error.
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
                        cb.msgCallback(task.taskType, code, extra);
                    }
                } else if (task.taskType == 1406) {
                    // errorCode starts at 3; a missing file or bad JSON gives 1, and a non-zero
                    // state is passed through.
                    String amount = (String) extra;
                    if (state == 0) {
                        File file = new File(JobManager.downloadDir, String.valueOf(task.id));
                        if (!file.exists()) {
                            errorCode = 1;
                        } else {
                            String response = CommonUtils.readFileText(file);
                            try {
                                JSONObject object = new JSONObject(response);
                                // A missing code counts as 1, the only value accepted here.
                                int topupCode = optInt(object, "code", 1);
                                optString(object, "status");
                                optString(object, "description");
                                if (topupCode != 1) {
                                    errorCode = 1;
                                } else {
                                    float requested = PlayeUtils.toFloat(amount);
                                    String allowed = optString(object, "amountcantopup");
                                    // When the allowed amount is below the request, the reply
                                    // carries the allowed amount and errorCode stays 3. Example:
                                    // requesting "50" with amountcantopup "20" sends "20" with 3,
                                    // while allowing "80" sends "50" with the state, 0.
                                    if (PlayeUtils.toFloat(allowed) < requested) {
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
                        cb.msgCallback(task.taskType, errorCode, amount);
                    }
                } else if (task.taskType == 1500) {
                    if (state == 0) {
                        File file = new File(JobManager.downloadDir, String.valueOf(task.id));
                        if (file.exists()) {
                            String response = CommonUtils.readFileText(file);
                            try {
                                ArrayList<CurrencyActivity.CurrencyItem> list = new ArrayList<>();
                                JSONArray array = new JSONArray(response);
                                for (int idx = 0; idx < array.length(); idx++) {
                                    JSONObject jsonObject = array.getJSONObject(idx);
                                    CurrencyActivity.CurrencyItem item = new CurrencyActivity.CurrencyItem();
                                    // Every currency gets the current region's country code. The
                                    // list is saved only if the whole array parses, and no
                                    // callback is sent.
                                    item.countryCode = RegionManager.getInstance().getCurrentRegion().countryCode;
                                    item.title = optString(jsonObject, "title");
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
                } else if (task.taskType != 1114 && task.taskType != 1116) {
                    if (task.taskType != 1800 && task.taskType != 1801) {
                        if (task.taskType == 1118) {
                            if (state == 0) {
                                File file = new File(JobManager.downloadDir, String.valueOf(task.id));
                                if (file.exists()) {
                                    String response = CommonUtils.readFileText(file);
                                    result = response;
                                    if (!TextUtils.isEmpty(response)) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(response).getJSONObject("GAMIFIC");
                                            String pid = optString(jsonObject, "PID");
                                            String price = optString(jsonObject, "PRICE");
                                            String qty = optString(jsonObject, "QTY");
                                            // Success needs both PID and PRICE. A non-numeric PID
                                            // becomes product id 0.
                                            if (!TextUtils.isEmpty(pid) && !TextUtils.isEmpty(price)) {
                                                addToCart((ArrayList) extra,
                                                        PlayeUtils.parseIntOr(pid, 0), price, qty);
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
                            // Only failures are reported here, together with the raw response.
                            // errorCode stays 3 for a missing file or a bad body.
                            if (errorCode != 0 && cb != null) {
                                cb.msgCallback(task.taskType, errorCode, result);
                            }
                        } else if (task.taskType == 1121) {
                            if (state == 0) {
                                File file = new File(JobManager.downloadDir, String.valueOf(task.id));
                                if (file.exists()) {
                                    String response = CommonUtils.readFileText(file);
                                    try {
                                        JSONObject object = new JSONObject(response);
                                        // Any code other than 200, or a missing one, gives 3. On
                                        // success errorCode takes code, which is 0 in this branch.
                                        if (optInt(object, "code", 0) != 200) {
                                            errorCode = 3;
                                        } else {
                                            JSONObject to = object.getJSONObject("data").getJSONObject("to");
                                            StringPair converted = new StringPair();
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
                                cb.msgCallback(task.taskType, errorCode, result);
                            }
                        } else if (task.taskType == 1122 && state == 0) {
                            File file = new File(JobManager.downloadDir, String.valueOf(task.id));
                            if (file.exists()) {
                                String response = CommonUtils.readFileText(file);
                                if (!TextUtils.isEmpty(response)) {
                                    AppConfig config = new Gson().fromJson(response, AppConfig.class);
                                    AppConfig current = PlayeApp.instance.getAppConfig();
                                    // The config is replaced and saved only when none is loaded or
                                    // its version differs. No callback is sent.
                                    if (current == null || current.version != config.version) {
                                        PlayeApp.instance.setAppConfig(config);
                                        PlayeApp.instance.saveAppConfigJson(response);
                                    }
                                }
                            }
                        }
                    } else {
                        // Types 1800 and 1801 send the raw text to the current page whichever it
                        // is. A missing file gives state 3.
                        if (state == 0) {
                            File file = new File(JobManager.downloadDir, String.valueOf(task.id));
                            if (file.exists()) {
                                result = CommonUtils.readFileText(file);
                            } else {
                                state = 3;
                            }
                        }
                        if (cb != null) {
                            cb.msgCallback(task.taskType, state, result);
                        }
                    }
                } else {
                    // Types 1114 and 1116 send the raw text to page 24 or 29.
                    if (state == 0) {
                        File file = new File(JobManager.downloadDir, String.valueOf(task.id));
                        if (file.exists()) {
                            result = CommonUtils.readFileText(file);
                        } else {
                            state = 3;
                        }
                    }
                    if (cb != null && (page == 24 || page == 29)) {
                        cb.msgCallback(task.taskType, state, result);
                    }
                }
            } else {
                String response;
                if (state == 0) {
                    File file = new File(JobManager.downloadDir, String.valueOf(task.id));
                    if (file.exists()) {
                        response = CommonUtils.readFileText(file);
                    } else {
                        response = null;
                        state = 3;
                    }
                } else {
                    response = null;
                }
                // Type 113 is offered to page 1 here and to page 29 by the next check. Only the
                // current page matches.
                if (task.taskType == 113 && cb != null && page == 1) {
                    cb.msgCallback(task.taskType, state, response);
                }
                // 1400 and 1111 may go to page 24 or 29; 1403, 1404, 1405 and 113 go to page 29
                // only.
                if (task.taskType != 1400 && task.taskType != 1111) {
                    if (cb != null && page == 29) {
                        cb.msgCallback(task.taskType, state, response);
                    }
                } else if (cb != null && (page == 29 || page == 24)) {
                    cb.msgCallback(task.taskType, state, response);
                }
            }
        }
    };

}
