package com.ralrevik.playe;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import com.ralrevik.customview.GifDecoder;
import com.ralrevik.data.MagentoBaseData;
import com.ralrevik.data.ProductParam;
import com.ralrevik.data.SliderData;
import com.ralrevik.data.SliderListData;
import com.ralrevik.data.TransactionItemData;
import com.ralrevik.download.MultipartUploadTask;
import com.ralrevik.download.RetrofitFactory;
import com.ralrevik.playe.api.DportalApiInterface;
import com.ralrevik.mime.ApiParam;
import com.ralrevik.request.value.ApiStringValue;
import com.ralrevik.user.UserProfile2;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.elvalia.mechat.ChatConnection;
import com.elvalia.mechat.CommonUtils;
import com.elvalia.mechat.MeChatApp;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PlayeService extends Service {
    public static String networkType;
    public static boolean connected = false;

    ChatConnection.NotifyListener chatListener;

    public final String appKey;
    public final String categoryIdKey;
    public final String mKeyUser;
    public final String apiHost;
    public final String apiPath;
    public final String customerIdKey;
    public final String dateSentKey;

    MultipartUploadTask.ResultListener dataCallback;

    /**
     * Links a slider to its position and the GifDecoder view that shows it.
     */
    public static class SliderEntry {
        public SliderData slider;
        public int position;
        public GifDecoder view;
    }

    /**
     * Context passed with a slider request, so the response can be tagged with the group id, name
     * and activity flag.
     */
    class SliderGroupInfo {
        public String name;
        public int groupId;
        public boolean newActivity;
    }

    /**
     * Context for an address request, recording whether addresses were asked for and the caller's
     * failed flag.
     */
    class AddressOptions {
        public boolean getAddresses;
        public boolean failed;
    }

    private class ActionSdCardReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) {
                return;
            }

            String action = intent.getAction();
            if(action == null) {
                return;
            }

            CommonUtils.logDebug("mechatservice ActionSdCardReceiver sAction:" + action);
            if(action.equalsIgnoreCase("android.intent.action.MEDIA_MOUNTED")) {
                return;
            }

            // Unmounting ends the whole process at once; nothing after this line runs, and no
            // further broadcasts are handled.
            if(action.equalsIgnoreCase("android.intent.action.MEDIA_UNMOUNTED")) {
                android.os.Process.killProcess(android.os.Process.myPid());
            } else if(!action.equalsIgnoreCase("android.intent.action.MEDIA_REMOVED")
                    && !action.equalsIgnoreCase("android.intent.action.MEDIA_SHARED")
                    && action.equalsIgnoreCase("android.intent.action.MEDIA_EJECT")) {
                PlayeApp.instance.showMessage(R.string.STR_SDCARD_PULLOUT);
            }
        }
    }

    private class PlayeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) {
                return;
            }

            String action = intent.getAction();
            if(action == null) {
                return;
            }

            CommonUtils.logDebug("playeService PlayeReceiver sAction:" + action);
            if(action.equalsIgnoreCase("com.ralrevik.playe.download.avatar")) {
                UserProfile2 profile = PlayeApp.instance.getUserProfile();
                // The avatar is cached only when a profile exists with a non-empty URL; otherwise
                // the broadcast is ignored.
                if(profile != null && profile.avatarUrl != null && profile.avatarUrl.length() > 0) {
                    PlayeService.this.cacheUserAvatar(profile.avatarUrl);
                }
            } else if(action.equalsIgnoreCase("com.elvalia.mechat.clear.notify")) {
                // This clears the chat notifications held by chatManager; no other state changes.
                PlayeService.this.chatManager.clearNotifications();
            }
        }
    }

    public class LocalBinder extends Binder {
        public PlayeService getService() {
            // Return this instance of PlayeService so clients can call public methods
            return PlayeService.this;
        }
    }

    public boolean verifyOtp(String customerId, String mobileNumber, String otp) {
        boolean result = false;
        // Without a customer id or an OTP, nothing is sent and the result is false.
        if(customerId == null || otp == null) {
            return result;
        }

        // Array size must match the entries filled below: 2 entries, or 3 when a mobile number is
        // given. The number is normalized before being sent and also passed as the request
        // context.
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

    public boolean login(LoginActivity.LoginRequest request) {
        boolean result = false;
        // Cookies are cleared before logging in, so the new session does not reuse an earlier one.
        PlayeApp.instance.clearCookies();
        ApiParam keyValues[] = buildBaseParams(2);
        try {
            keyValues[0] = new ApiParam("username", new ApiStringValue(request.username));
            keyValues[1] = new ApiParam("password", new ApiStringValue(request.password));
        }catch (Exception err) {
            err.printStackTrace();
            return result;
        }

        // Code 101 is the plain login and 115 the two-step one. Both send the same username and
        // password fields.
        int api = 101;
        if(request.useTwoStep) {
            api = 115;
        }
        result = sendRequest(api, keyValues, request);
        // A failed send resets the request state, and a successful one moves it to 1. The caller's
        // boolean mirrors sendRequest.
        if(!result) {
            resetRequestState();
        }else {
            setRequestState(1);
        }
        return result;
    }

    /**
     * The parameters mKeyUser and appKey shadow the final fields of the same name. The values sent
     * are the arguments, not the fields.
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

    public boolean getAddressesWithDetails(String customerId, String storeId, boolean getAddresses, boolean failed) {
        // The array holds get_addresses plus customer_id only when an id is given. For example, a
        // null id gives a one-entry array.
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

        // The flags travel with the request as its context, so the response handler sees both
        // which mode was requested and the caller's failed flag.
        AddressOptions status = new AddressOptions();
        status.getAddresses = getAddresses;
        status.failed = failed;

        boolean result = sendRequest(103, params, status);
        return result;
    }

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

    public boolean getProductInfo(String skus) {
        boolean result = false;
        ApiParam params[] = buildBaseParams(1);
        try {
            // The SKU string is sent under the product_id key, the same key getProduct uses, but
            // with request code 202.
            params[0] = new ApiParam("product_id", new ApiStringValue(skus));
        }catch (Exception err) {
            err.printStackTrace();
            return result;
        }

        result = sendRequest(202, params, null);
        return result;
    }

    public boolean getProducts(ProductParam param) {
        boolean result = false;
        boolean sort = false;
        // Three fixed entries, plus a fourth when a sort field is set. For example, sSortFilter
        // "price" with sort 1 adds the key "sort[price]" with the value "1".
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
        boolean result = sendRequest(303, params, param);
        return result;
    }

    public boolean getFilteredProducts(ProductParam param) {
        boolean result = false;
        ApiParam params[] = buildBaseParams(4);
        try {
            // Only limit and offset come from param. The sort and filter values are fixed
            // literals, whatever param holds.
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

    public boolean checkConnection() {
        boolean result = false;
        ApiParam params[] = buildBaseParams(3);
        try {
            // The same value, "1", is used for both limit and offset.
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

    public boolean syncTransactionsSince(int offset, long lastSync) {
        boolean result = false;
        // A lastSync of 0 means no date filter. Any other value adds an updated_at entry formatted
        // by the app's date helper.
        boolean sinceDate = lastSync != 0L;
        ApiParam params[] = buildBaseParams(sinceDate ? 4 : 3);
        try {
            // The page size is fixed at 1000, ordered by created_at.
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

        // The offset is boxed as the context so the response handler knows which page it received.
        result = sendRequest(900, params, Integer.valueOf(offset));
        return result;
    }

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

    public boolean getSlidersForGroup(int groupId, String name, boolean newActivity) {
        SliderGroupInfo group = new SliderGroupInfo();
        group.groupId = groupId;
        group.name = name;
        group.newActivity = newActivity;

        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("api_username", PlayeApp.instance.challenge.api_username + "");
        dataMap.put("api_password", PlayeApp.instance.challenge.api_password + "");
        dataMap.put("group_id", groupId + "");
        dataMap.put("store_id", "1");

        JsonObject value = new JsonObject();
        // The body is built from a HashMap, so the order of the JSON properties is not fixed.
        Iterator iter = dataMap.keySet().iterator();
        String key;
        while(iter.hasNext()) {
            key = (String) iter.next();
            value.addProperty(key, dataMap.get(key));
        }
        Gson gson = new Gson();
        String json = gson.toJson(value);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
        // This request bypasses sendRequest and the ApiParam arrays. It posts a JSON body with the
        // challenge credentials to the URL from getAboutUrl().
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
                // Chunking example: a 2500-character body is logged as 0-1000, 1000-2000 and
                // 2000-2500. Gson writes a null body as the text "null", so the string is never
                // null here.
                start = 0;
                while(start < full) {
                    end = start + part;
                    if (end > full) {
                        end = full;
                    }
                    CommonUtils.logDebug("" + json.substring(start, end));
                    start = end;
                }

                MeChatApp.ChatCallback callback = PlayeApp.instance.getChatCallback();
                PlayeApp.instance.getChatStatus();
                SliderListData slider = null;
                int status = 0;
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

                    // Only group 1 replaces the app-wide slider set. Every successful group,
                    // including group 1, also becomes the current sliderList.
                    if (slider.group_id == 1) {
                        PlayeApp.instance.clearSliders();
                        PlayeApp.instance.setSliders(slider.sliders);
                    }

                    PlayeApp.instance.sliderList = slider;
                    status = 1;
                }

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
                int status = PlayeApp.instance.getChatStatus();
                // A transport failure is reported as 604 only while the chat status is 13. In any
                // other state the failure is only logged.
                if(callback != null && status == 13) {
                    callback.msgCallback(604, 0, null);
                }
            }
        });
        // The method returns true as soon as the call is queued, whatever the server answers. The
        // real outcome reaches the chat callback as code 400, with status 1 and the list on
        // success or status 0 and null otherwise.
        return true;
    }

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

        // This reuses request code 400, the same code the slider callback reports. The result goes
        // to dataCallback rather than the default listener.
        result = sendRequest(400, params, group, dataCallback);
        return result;
    }

    public boolean getCategoryProducts(ProductParam param) {
        boolean result = false;
        boolean sort = false;
        // Four fixed entries, and a fifth "sort[field]" entry only when a sort field is set.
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
        // This is the same request code 1703 as getCategoryProducts. The only difference is that
        // the result goes to dataCallback.
        result = sendRequest(call, params, param, dataCallback);
        return result;
    }

    public boolean trackProductView(ProductParam param) {
        // Only a null param gives false. Otherwise the detail request is handed to ProductLoader,
        // and true is returned without waiting for it.
        boolean result = true;
        if (param == null) {
            result = false;
            return result;
        }

        ProductLoader.getInstance().requestProductDetail("" + param.product_id);
        return result;
    }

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

        // The result is delivered through the default path. checkProductAvailabilityAsync sends
        // the same code 1704 to dataCallback instead.
        int call = 1704;
        result = sendRequest(call, params, null);
        return result;
    }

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
        // The cast fixes the type of the null context argument, so the overload that also takes
        // the listener is chosen.
        result = sendRequest(call, params, (Object) null, dataCallback);
        return result;
    }

    public boolean getProductOptions(String sourceProductId, String platform, String region) {
        boolean result = false;

        // Without a source product id, nothing is sent. The platform is sent even when null, while
        // the region entry is added only when a region is given.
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

}
