package com.ralrevik.playe;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import com.ralrevik.mime.ApiParam;
import com.ralrevik.api.value.ApiStringValue;
import com.ralrevik.customview.SlideView;
import com.ralrevik.data.ProductData;
import com.ralrevik.data.SliderData;
import com.ralrevik.data.WishlistData;
import com.ralrevik.download.MultipartUploadTask;
import com.ralrevik.storage.ExternalStorageFile;
import com.ralrevik.user.Address;
import com.ralrevik.user.UserProfile;
import com.elvalia.chat.ChatContact;
import com.elvalia.mechat.ChatConnection;
import com.elvalia.mechat.CommonUtils;
import com.elvalia.mechat.MeChatApp;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that builds API requests and handles their results. It updates the profile in
 * PlayeApp.dataStore and reports each outcome to a MeChatApp.ChatCallback as 1 for success or 0
 * for failure.
 */
public class PlayeService extends Service {

    public static String networkType;

    public static boolean running = false;

    ChatConnection.Listener chatListener;

    public final String apiHost;
    public final String apiPath;
    public final String appKey;
    public final String queryPrefix;
    public final String categoryIdKey;
    public final String entityIdKey;
    public final String imageKey;

    public String pendingAvatarUrl;

    MultipartUploadTask.ResultListener dataCallback;

    MultipartUploadTask.ProgressListener percentCallback;

    MultipartUploadTask.ResultListener callback;

    public static class SliderItem {
        public SliderData sliderData;
        public int position;
        public SlideView view;
    }

    // Tells the customer info callback what to do once the profile is parsed
    class AddressOptions
    {
        public boolean getAddresses;
        public boolean finishLogin;
    }

    private class PlayeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent == null) {
                return;
            }

            String action = intent.getAction();
            if(action != null) {
                CommonUtils.log("playeService PlayeReceiver sAction:" + action);
                // Actions are matched ignoring case. The avatar is cached only when the stored
                // profile has a non-empty avatar URL.
                if(action.equalsIgnoreCase("com.ralrevik.playe.download.avatar")) {
                    UserProfile userProfile = PlayeApp.dataStore.getProfile();
                    if(userProfile != null && userProfile.avatarUrl != null) {
                        if(userProfile.avatarUrl.length() > 0) {
                            cacheUserAvatar(userProfile.avatarUrl);
                        }
                    }
                }else if( action.equalsIgnoreCase("com.elvalia.mechat.clear.notify")) {
                    chatManager.clearNotifications();
                }
            }
        }
    }

    /**
     * Returns this same service instance to clients that bind to it.
     */
    public class LocalBinder extends Binder {
        public PlayeService getService() {
            return PlayeService.this;
        }
    }

    // Uploads the crash log once, together with a description of the device
    public boolean uploadCrashLog() {
        if(PlayeApp.dataStore.isCrashUploaded()) {
            return false;
        }
        // The uploaded flag is set before the file check and before the send, so a missing log
        // file, a failed parameter build or a failed request still counts as uploaded, and the log
        // is tried at most once while the flag stays set.
        PlayeApp.dataStore.setCrashUploaded(true);
        String filePathName = PlayeApp.dataStore.getCrashLogPath();
        if(!(new ExternalStorageFile(filePathName, true)).exists()) {
            return false;
        }
        // Every index from 0 to 12 is filled below, so adding a parameter means raising this size
        // and using the next free index.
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
            // Reading the subscriber and device ids needs the phone-state permission. Without it
            // the call throws, the catch returns false, and the uploaded flag set above stays
            // true.
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String str = tm.getSubscriberId();
            // Either id can be null, for example with no SIM. It is sent as an empty string so the
            // parameter always carries a value.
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
                // If the package lookup fails, versionName stays "" and the upload still goes
                // ahead.
                versionName = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            apiParams[6] = new ApiParam("swver", new ApiStringValue(versionName));
            // Sent as width*height in pixels, for example "1080*1920".
            apiParams[7] = new ApiParam("screen", new ApiStringValue(String.valueOf(dm.widthPixels) + "*" + String.valueOf(dm.heightPixels)));

            String version = String.valueOf(android.os.Build.VERSION.SDK_INT);
            apiParams[8] = new ApiParam("sdkver", new ApiStringValue(version));
            // networkType is static and is set to "" in place, so later readers of the field see
            // "" rather than null.
            if(networkType == null)
            {
                networkType = "";
            }
            apiParams[9] = new ApiParam("NetworkType", new ApiStringValue(networkType));

            String msg = "crash-playe";
            apiParams[10] = new ApiParam("msg", new ApiStringValue(msg, Charset.defaultCharset()));

            String mobile = "";
            UserProfile userProfile = PlayeApp.dataStore.getProfile();
            if(userProfile != null)
            {
                // The "mobile" parameter carries the profile email. It is empty when no profile is
                // stored.
                mobile = userProfile.email;
            }
            apiParams[11] = new ApiParam("mobile", new ApiStringValue(mobile, Charset.defaultCharset()));

            String category = String.valueOf(3);
            apiParams[12] = new ApiParam("category", new ApiStringValue(category, Charset.defaultCharset()));
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }

        // The crash log path is the only file attached to the upload.
        return sendUploadRequest(1200,
                apiParams, new String[] { filePathName }, "upload", null, callback);
    }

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
        // The option value is also passed on with the request, so the result handler can tell
        // which option was sent.
        return sendRequest(1300, apiParams, Integer.valueOf(action));
    }
    public boolean requestOrders() {
        return sendRequest(1301, buildBaseParams(0), null);
    }
    public boolean requestCoupons() {
        return sendRequest(1302, buildBaseParams(0), null);
    }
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
    public boolean requestSettings() {
        return sendRequest(1900, buildBaseParams(0), null);
    }
    public boolean requestInfo() {
        String data = null;
        try{
            JSONObject jobj = new JSONObject();
            // The payload is the JSON text {"ACTION":"INFO"}. A JSONException returns early, so
            // data is never null below.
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

    public boolean requestHistory() {
        // Prepare the parameters
        ApiParam[] apiParams = buildBaseParams(0);
        return sendRequest(1802, apiParams, null);
    }
    /**
     * Returns null when the object or key is null, the key is missing, or its value is JSON null.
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
     * Returns defValue for a null object or key, a missing key, a JSON null, or a value that
     * cannot be converted. Numeric strings convert, so "2.5" gives 2.5.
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
     * Same rules as optDouble. A fractional number is truncated, so 3.9 gives 3.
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
    void onLoginResult(int statusCode, String message, Object data, Object extra,
                       int requestType, MeChatApp.ChatCallback msgCallback) {
        boolean retCode = false;
        if(statusCode == 200) {
            retCode = true;

            JSONObject jsonObject = (JSONObject)data;

            LoginActivity.LoginRequest vars = (LoginActivity.LoginRequest)extra;
            // Ignore the answer to a login request that is no longer the current one
            if((LoginActivity.getLoginTime() == 0L)
                    || (LoginActivity.getLoginTime() != vars.loginTime)) {
                resetRequestState();
                return;
            }

            // beginLogin runs before the new profile is stored.
            PlayeApp.dataStore.beginLogin();

            UserProfile userProfile = new UserProfile();
            userProfile.email = vars.email;
            userProfile.password = vars.password;

            // Any of these fields may be null if the response lacks it.
            try {
                userProfile.customerId = optString(jsonObject, "customer_id");
                userProfile.sessionId = optString(jsonObject, "session_id");
                userProfile.storeId = optString(jsonObject, "chosen_store_id");
            } catch(Exception e) {
                e.printStackTrace();
                CommonUtils.log("parseLogin: " + e.getMessage());
            }
            userProfile.loggedIn = true;
            userProfile.status = 1;
            userProfile.touch();
            PlayeApp.dataStore.setProfile(userProfile);

            // Customer info is requested only when the response had a customer_id. A failed
            // request resets the request state, but the login is still reported as a success
            // below.
            if(userProfile.customerId != null) {
                if(!requestCustomerInfo(userProfile.customerId, userProfile.sessionId, true, true)) {
                    resetRequestState();
                }
            }
            // This runs whether or not customer_id was present.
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

    void onRegisterResult(int statusCode, String message, Object data, Object extra,
                          int requestType, MeChatApp.ChatCallback msgCallback) {
        boolean retCode = false;
        if(statusCode == 200) {
            retCode = true;

            JSONObject jsonObject = (JSONObject)data;

            UserProfile userProfile =  new UserProfile();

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
                // getInt and getBoolean throw when the key is missing or not convertible, unlike
                // the opt helpers. The catch then stops parsing at that field, and every later
                // field, entity_id included, stays null.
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

                // The entity_id fallback is reached only if every field above parsed without
                // throwing.
                if(userProfile.customerId == null)
                {
                    userProfile.customerId = userProfile.entity_id;
                }
            } catch(Exception e) {
                e.printStackTrace();
                CommonUtils.log("parseLogin: " + e.getMessage());
            }
            // The profile is stored as not logged in, even when parsing stopped early.
            userProfile.loggedIn = false;
            userProfile.status = 0;
            userProfile.touch();
            PlayeApp.dataStore.setProfile(userProfile);

            loadCustomer(userProfile.customerId, 0, true);

            if(extra != null && extra instanceof RegisterActivity.RegisterRequest) {
                RegisterActivity.RegisterRequest vars;
                vars = (RegisterActivity.RegisterRequest)extra;
                resolveName(userProfile.customerId, vars.storeId);
            }
        }

        // Only request type 2 gets a callback, so other callers of this handler are never told the
        // outcome.
        if(msgCallback != null) {
            if ( requestType == 2 ) {
                msgCallback.msgCallback(
                        100,
                        retCode ? 1 : 0, message);
            }
        }
    }

    void onProfileUpdateResult(int statusCode, String message, Object data, Object extra,
                               int requestType, MeChatApp.ChatCallback msgCallback) {
        // retCode starts true and only a non-200 status clears it.
        boolean retCode = true;
        if(statusCode == 200) {

            JSONObject jsonObject = (JSONObject)data;
            UserProfile userProfile = (UserProfile)extra;
            if(userProfile != null) {
                userProfile.touch();
                // Only photo and mobile are taken from the response. A key that is present with a
                // JSON null value sets the field to null.
                if(jsonObject.has("photo")) {
                    userProfile.avatarUrl = optString(jsonObject, "photo");
                }

                if(jsonObject.has("mobile")) {
                    userProfile.phoneNumber = optString(jsonObject, "mobile");
                }
                userProfile.status = 1;
                PlayeApp.dataStore.setProfile(userProfile);
            }

            // Customer info is refreshed only when both ids are known.
            if(userProfile != null && userProfile.customerId != null && userProfile.sessionId != null) {
                refreshCustomerInfo(userProfile.customerId, userProfile.sessionId, true);
            }
            PlayeApp.dataStore.clearLastError();
        } else {
            PlayeApp.dataStore.setLastError(message);
            retCode = false;
        }

        if(msgCallback != null) {
            if ( requestType == 21 ) {
                msgCallback.msgCallback(109,
                        retCode ? 1 : 0, message);
            }
        }
    }

    void onLogoutResult(int statusCode, String message, Object data, Object extra,
                        int requestType, MeChatApp.ChatCallback msgCallback) {
        boolean retCode = false;
        if(statusCode == 200) {
            retCode = true;
            PlayeApp.dataStore.clearCookies();
            UserProfile userProfile = PlayeApp.dataStore.getProfile();
            if(userProfile != null) {
                userProfile.loggedIn = false;
                userProfile.status = 0;
                // The logged-out state is written first, then the stored profile is cleared.
                // Profile items are cleared even when no profile was stored.
                PlayeApp.dataStore.setProfile(userProfile);
                PlayeApp.dataStore.setProfile((UserProfile)null);
            }

            PlayeApp.dataStore.clearProfileItems();
        }
        if(msgCallback != null) {
            msgCallback.msgCallback(
                    102, retCode ? 1 : 0, message);
        }
    }

    void onSaveResult(int statusCode, String message, Object data, Object extra,
                      int requestType, MeChatApp.ChatCallback msgCallback) {
        boolean retCode = false;
        if(statusCode == 200) {
            retCode = true;

        } else {
            PlayeApp.dataStore.setLastError(message);
        }

        if(msgCallback != null) {
            if ( requestType == 4 || requestType == 21
                    || requestType == 2 ) {

                msgCallback.msgCallback(104, retCode ? 1 : 0, message);
            }
        }
    }
    void onSessionResult(int statusCode, String message, Object data, Object extra,
                         int requestType, MeChatApp.ChatCallback msgCallback) {
        boolean retCode = false;
        PlayeApp.dataStore.getProfile();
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

    void onCustomerInfoResult(int statusCode, String message, Object data, Object extra,
                              int requestType, MeChatApp.ChatCallback msgCallback) {
        boolean retCode = true;
        // With no stored profile nothing is parsed and no callback is sent. A non-200 status also
        // sends no callback.
        UserProfile userProfile = PlayeApp.dataStore.getProfile();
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
                    // customerId is always replaced by entity_id, so it becomes null when
                    // entity_id is missing.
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

                    userProfile.status = 1;
                    userProfile.online = true;
                    // The profile is stored before the address and login steps, so it stays saved
                    // even if those steps throw.
                    PlayeApp.dataStore.setProfile(userProfile);

                    // save addresses
                    if(options.getAddresses) {
                        String sValue;
                        int nValue;
                        // The stored address list is cleared first and then rebuilt from the
                        // response, so an answer without "addresses" leaves no stored addresses.
                        PlayeApp.dataStore.clearProfileItems();
                        if(jsonObject.has("addresses")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("addresses");
                            for(int i = 0; i < jsonArray.length(); i++) {
                                JSONObject addressObject = jsonArray.getJSONObject(i);
                                Address address = new Address();

                                // Integer.parseInt throws on a missing or non-numeric id. That
                                // stops the loop, keeps only the addresses added so far and
                                // reports failure.
                                nValue = Integer.parseInt(optString(addressObject, "entity_id"));
                                address.entityId = nValue;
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

                                // customer_id and is_shipping_address are optional. When present,
                                // a value that does not parse becomes 0.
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
                                PlayeApp.dataStore.addProfileItem(address);
                            }
                        }
                    }
                    // The chat user is registered before the request state moves to 2.
                    if(options.finishLogin) {
                        CommonUtils.log("loging and get info done ..........");
                        registerChatUser();

                        setRequestState(2);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    CommonUtils.log("parseGetCustomerInfo: " + e.getMessage());
                    retCode = false;
                    resetRequestState();
                }

                if(msgCallback != null) {
                    msgCallback.msgCallback(103, retCode ? 1 : 0, message);
                }
            }

        }
    }
    public void registerChatUser() {
        UserProfile userProfile = PlayeApp.dataStore.getProfile();
        if(userProfile != null) {
            // The profile is saved before any chat login is attempted.
            PlayeApp.dataStore.saveProfile(userProfile);
            ChatContact chatContact = PlayeApp.dataStore.getChatContact();
            // With no stored contact, a new one is built and saved before the server login, so the
            // next call finds it and goes through requestLogin instead.
            if(chatContact == null) {
                ChatContact newContact = new ChatContact();
                newContact.contactType = 1;
                newContact.customerId = ChatConnection.getCustomerId(userProfile);
                newContact.token = userProfile.token;
                newContact.pinCode = "123456";
                newContact.nickname = "";
                PlayeApp.dataStore.saveChatContact(newContact);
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
            PlayeApp.dataStore.clearLastError();
        }
        if(msgCallback != null) {
            if (requestType == 1) {

                msgCallback.msgCallback(
                        110,
                        retCode ? 1 : 0, message);
            }
        }
    }

    void onWishlistResult(int statusCode, String message, Object data, Object extra,
                          int requestType, MeChatApp.ChatCallback msgCallback) {
        boolean retCode = false;
        // result stays the status message unless the whole wishlist parses. On success it becomes
        // the WishlistData.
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
                // Currency comes from the stored settings, not from the response.
                wishItem.currency_code = PlayeApp.dataStore.getCurrencyCode();
                wishItem.currency_symbol = PlayeApp.dataStore.getCurrencySymbol();
                // Parse the wishlist items
                JSONArray jsonArrayProd = jsonObject.getJSONArray("items");
                wishItem.products = new ArrayList<ProductData>();
                for(int i = 0; i < jsonArrayProd.length(); i++) {
                    // Each item must hold a "product" object. Any item without one fails the whole
                    // wishlist.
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
        // Request types 14 and 11 both report with code 200. Any other type gets no callback.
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

    void onProductResult(int statusCode, String message, Object data, Object extra,
                         int requestType, MeChatApp.ChatCallback msgCallback) {
        boolean retCode = false;

        if(statusCode == 200)
        {
            retCode = true;
        }

        // Only request types 11 and 16 are reported. The response data is not read.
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

        if(msgCallback != null && (requestType == 11 || requestType == 16)) {
            msgCallback.msgCallback(
                    202,
                    retCode ? 1 : 0, message);
        }
    }

}
