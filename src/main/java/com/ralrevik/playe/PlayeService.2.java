package com.ralrevik.playe;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import com.ralrevik.daemon.DaemonService;
import com.ralrevik.data.SliderData;
import com.ralrevik.download.JobManager;
import com.ralrevik.download.MultipartUploadTask;
import com.ralrevik.activity.ExpandableMenuAdapter.MenuGroup;
import com.ralrevik.customview.GifDecoder;
import com.ralrevik.mime.ApiParam;
import com.ralrevik.net.body.ApiStringValue;
import com.ralrevik.region2.RegionManager;
import com.ralrevik.storage.ExternalStorageFile;
import com.ralrevik.storage.PlayeDirectory;
import com.ralrevik.user.UserProfile2;
import com.elvalia.mechat.ChatConnection;
import com.elvalia.mechat.CommonUtils;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpResponse;

public class PlayeService extends Service {

   
    public static boolean connected = false;
    public static String networkType;
  
    private static int requestCount = 0;

    public final String appKey;
    public final String appLabel;
    public final String appTag;
    public final String appChannel;
    public final String appSource;
   
    public static class SliderEntry {
        public int position;
        public SliderData slider;
        public GifDecoder view;
    }

    private class SdCardReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String sAction = intent.getAction();
                if (sAction != null) {
                    CommonUtils.logDebug("mechatservice ActionSdCardReceiver" + " sAction:" + sAction);
                    if (!sAction.equalsIgnoreCase("android.intent.action.MEDIA_MOUNTED")) {
                        if (sAction.equalsIgnoreCase("android.intent.action.MEDIA_UNMOUNTED")) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        } else if (sAction.equalsIgnoreCase("android.intent.action.MEDIA_REMOVED")) {
                        } else if (sAction.equalsIgnoreCase("android.intent.action.MEDIA_SHARED")) {
                        } else if (sAction.equalsIgnoreCase("android.intent.action.MEDIA_EJECT")) {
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
                String sAction = intent.getAction();
                if (sAction != null) {
                    CommonUtils.logDebug("playeService PlayeReceiver" + " sAction:" + sAction);
                    if (sAction.equalsIgnoreCase("com.ralrevik.playe.download.avatar")) {
                        UserProfile2 profile = PlayeApp.instance.getProfile();
                        if (profile != null && profile.avatarUrl != null && profile.avatarUrl.length() > 0) {
                            cacheUserAvatar(profile.avatarUrl);
                        }
                    } else if (sAction.equalsIgnoreCase("com.elvalia.mechat.clear.notify")) {
                        chatManager.releaseStore();
                    }
                }
            }
        }
    }

    public class LocalBinder extends Binder {
        public PlayeService getService() {
            return PlayeService.this;
        }
    }

    private final LocalBinder binder = new LocalBinder();
    
    private ConnectivityReceiver connectivityReceiver;
    private SdCardReceiver sdCardReceiver;
    private PlayeReceiver playeReceiver;

    private JobManager fileStore;
    private ChatConnection chatManager;
    private PlayeManager manager;

    public static List<MenuGroup> categoryNodes = new ArrayList<MenuGroup>();

  
    private ExecutorService executor;
    ChatConnection.NotifyListener chatListener;

    MultipartUploadTask.ResultListener resultCallback;
    MultipartUploadTask.ResultListener defaultCallback;
    MultipartUploadTask.ResultListener extraCallback;

    public static int getRequestState() {
        return requestCount;
    }

    static void setRequestState(int state) {
        requestCount = state;
    }

    public static void resetRequestState() {
        requestCount = 0;
    }


    @Override
    public boolean onUnbind(Intent arg0) {
        CommonUtils.logDebug("service onUnbind");
        return super.onUnbind(arg0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        CommonUtils.logDebug("service onBind");
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(sdCardReceiver);
        unregisterReceiver(playeReceiver);
        manager.detach(this);
    }

    @Override
    public void onCreate() {
        startService(new Intent(this, DaemonService.class));
      
        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter localIntentFilter1 = new IntentFilter();
        localIntentFilter1.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        localIntentFilter1.addAction("android.intent.action.LOCALE_CHANGED");
        localIntentFilter1.setPriority(Integer.MAX_VALUE);
        registerReceiver(connectivityReceiver, localIntentFilter1);

        sdCardReceiver = new SdCardReceiver();
        localIntentFilter1.addAction("android.intent.action.MEDIA_MOUNTED");
        localIntentFilter1.addAction("android.intent.action.MEDIA_UNMOUNTED");
        localIntentFilter1.addAction("android.intent.action.MEDIA_REMOVED");
        localIntentFilter1.addAction("android.intent.action.MEDIA_SHARED");
        localIntentFilter1.addAction("android.intent.action.MEDIA_EJECT");
        localIntentFilter1.addAction("android.intent.action.MEDIA_BAD_REMOVAL");
        localIntentFilter1.addDataScheme("file");
        localIntentFilter1.setPriority(Integer.MAX_VALUE);
        registerReceiver(sdCardReceiver, localIntentFilter1);

        playeReceiver = new PlayeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralrevik.playe.download.avatar");
        filter.addAction("com.elvalia.mechat.clear.notify");
        registerReceiver(playeReceiver, filter);
       
        fileStore = new JobManager(this);
        manager = new PlayeManager(fileStore, this);
       
        chatManager = new ChatConnection();
        chatManager.initialize(fileStore, this);
        chatManager.setNotifyListener(chatListener);

        ensureDirectory("slider");
        ensureDirectory(".user");
        ensureDirectory(".other");
        ensureDirectory("productlist");
        ensureDirectory("productdetail");

        startService(new Intent(this, DaemonService.class));

        registerChatUser();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CommonUtils.logDebug("service onStartCommand");
        String sAction = null;
        if (intent != null) {
            sAction = intent.getAction();
           
            chatManager.onAction(sAction);
        }
        PlayeApp.instance.updateForegroundTime();
        return START_STICKY;
    }

    public ChatConnection getMechatManager() {
        return chatManager;
    }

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
    public void refresh() {
        if (manager != null) {
            manager.refresh();
        }
    }

    private void ensureDirectory(String name) {
        String dir = PlayeDirectory.ensurePlayeDir() + "/" + name;
        ExternalStorageFile file0 = new ExternalStorageFile(dir, true);
        if (!file0.exists()) {
            file0.mkdirs();
        }
    }

    private String resolveName(String fileName, String url) {
        if (url != null) {
            int index = url.lastIndexOf(".");
            int index2 = url.lastIndexOf("/");
            if (index2 >= 0) {
                if (index >= 0) {
                    if (index > index2 + 1) {
                        fileName = url.substring(index2 + 1, index);
                    }
                } else {
                    fileName = url.substring(index2 + 1);
                }
            }
        }
        return fileName;
    }

    private String buildImagePath(String subDir, String name, String url) {
        String dir = PlayeDirectory.ensurePlayeDir() + "/" + subDir;
        String postFix = "jpg";
        int subType = url.lastIndexOf(".");
        if (subType >= 0) {
            postFix = url.substring(subType + 1);
        }
        return dir + "/" + name + "-" + postFix;
    }

    private boolean updateNetworkState(Context context) {
        boolean updated = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
        NetworkInfo.State wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        if (!(mobile == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTED)) {
            if (connected) {
                chatManager.setOnline(false);
            }
            connected = false;
        } else {
            if (mobile == NetworkInfo.State.CONNECTED) {
                networkType = "mobile";
            } else {
                networkType = "wifi";
            }

            if (!connected) {
                chatManager.setOnline(true);
            }
            connected = true;
            uploadPhoto();
            updated = true;
        }
        return updated;
    }

    // Maps a request type to its endpoint URL; null for unknown types.
    private String buildUrl(int type) {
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
                server = getMediaUrl() + "playe/playe_verify.aspx?cid=%1$s&password=%2$s&wamount=%3$s";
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
                server = getBaseUrl() + "gamificxe/api/getRate?from=%1$s&to=%2$s&amount=%3$s";
                break;
            case 1122:
                server = getCartImageUrl() + "api/cartloadimages";
                break;
            case 1200:
                server = "http://api.feedback.example/chat/feedback";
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
    ApiParam[] buildBaseParams(int len) {
        if (len < 0) {
            len = 0;
        }
        ApiParam[] params = new ApiParam[len + 2];
        int index = 0 + len;
        try {
            params[index++] = new ApiParam("api_username", new ApiStringValue(PlayeApp.instance.challenge.api_username));
            params[index++] = new ApiParam("api_password", new ApiStringValue(PlayeApp.instance.challenge.api_password));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return params;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startTask(MultipartUploadTask task) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor, new HttpResponse[0]);
        } else {
            task.execute(new HttpResponse[0]);
        }
    }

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
                MultipartUploadTask task = new MultipartUploadTask(url, paramObject, string, "UTF-8", params);
                task.setRequestType(type);
                task.setResultListener(listener);
                task.setFileKey(key);
                startTask(task);
            }
        }
        return result;
    }

    public boolean registerAccount(RegisterActivity.RegisterRequest request) {
        boolean res = false;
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
        res = sendRequest(100, params, request);
        return res;
    }

    public boolean updateProfile(UserProfile2 paramUserProfile, int instruction) {
        boolean res = false;
        UserProfile2 localSendRequest = PlayeApp.instance.getProfile();
        if (localSendRequest != null) {
            ApiParam[] params;
            if (instruction == 1) {
                if (paramUserProfile.dateOfBirth == null) {
                    params = buildBaseParams(8);
                } else {
                    params = buildBaseParams(9);
                }
            } else if (paramUserProfile.dateOfBirth == null) {
                params = buildBaseParams(6);
            } else {
                params = buildBaseParams(7);
            }

            try {
                int index = 0;
                params[index++] = new ApiParam("firstname", new ApiStringValue(paramUserProfile.firstName));
                params[index++] = new ApiParam("lastname", new ApiStringValue(paramUserProfile.lastName));
                params[index++] = new ApiParam("email", new ApiStringValue(paramUserProfile.title));
                params[index++] = new ApiParam("mobile", new ApiStringValue(paramUserProfile.middleName));
                params[index++] = new ApiParam("store_id", new ApiStringValue("1"));
                params[index++] = new ApiParam("customer_id", new ApiStringValue(paramUserProfile.nickname));
                if (instruction == 1) {
                    params[index++] = new ApiParam("password", new ApiStringValue(paramUserProfile.occupation));
                    params[index++] = new ApiParam("old_password", new ApiStringValue(paramUserProfile.nationality));
                    if (paramUserProfile.dateOfBirth != null) {
                        params[index++] = new ApiParam("dob", new ApiStringValue(paramUserProfile.dateOfBirth));
                    }
                } else {
                    if (paramUserProfile.dateOfBirth != null) {
                        params[index++] = new ApiParam("dob", new ApiStringValue(paramUserProfile.dateOfBirth));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return res;
            }
            if (instruction == 2) {
                res = sendRequest(109, params, new String[]{paramUserProfile.referralCode}, paramUserProfile);
            } else if (instruction == 1) {
                res = sendRequest(111, params, paramUserProfile);
            } else {
                res = sendRequest(109, params, paramUserProfile);
            }
        }
        return res;
    }

    public boolean requestSmsCode(String phoneNumber) {
        boolean sucess = false;
        ApiParam[] params = buildBaseParams(1);
        phoneNumber = PlayeApp.instance.normalizePhoneNumber(phoneNumber);
        try {
            params[0] = new ApiParam("mobile", new ApiStringValue(phoneNumber));
        } catch (Exception e) {
            e.printStackTrace();
            return sucess;
        }
        sucess = sendRequest(104, params, phoneNumber);
        return sucess;
    }

    public boolean requestWithCustomer(String phoneNumber, String smsCode) {
        UserProfile2 localUserProfile = PlayeApp.instance.getProfile();
        if (localUserProfile == null) {
            return false;
        }
        String customer = localUserProfile.nickname;
        return requestForCustomer(customer, phoneNumber, smsCode);
    }   
}
