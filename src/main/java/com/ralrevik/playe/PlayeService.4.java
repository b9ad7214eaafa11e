package com.ralrevik.playe;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import com.ralrevik.data.GamificShippingData;
import com.ralrevik.data.ProductDetailData;
import com.ralrevik.data.RegistDeviceData;
import com.ralrevik.data.SearchParamEnchanced;
import com.ralrevik.data.SearchResultEnhancedData;
import com.ralrevik.data.WAREHOUSE;
import com.ralrevik.data.WareHouseInfo;
import com.ralrevik.download.ApiService;
import com.ralrevik.download.MultipartUploadTask;
import com.ralrevik.download.RetrofitFactory;
import com.ralrevik.mime.ApiParam;
import com.ralrevik.request.value.ApiStringValue;
import com.ralrevik.shop.CartEntry;
import com.ralrevik.shop.NotifyData;
import com.ralrevik.shop.PaymentMethod;
import com.ralrevik.user.Address;
import com.ralrevik.user.UserProfile2;
import com.elvalia.mechat.ChatConnection;
import com.elvalia.mechat.CommonUtils;
import com.elvalia.mechat.MeChatApp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PlayeService extends Service {
    public static String sharedText;
    public static boolean sharedFlag = false;
    ChatConnection.Handle chatHandle;
    public final String serviceTag;
    public final String serviceLabel;
    public final String serviceKey;
    public final String serviceCode;
    public final String serviceMode;
    public final String serviceText;

    //
    //  BroadcastReceiver
    //
	private class PlayeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            // Broadcasts with no intent or no action are ignored.
            if (intent == null) return;
            final String sAction = intent.getAction();
            if (sAction == null) return;

            CommonUtils.logDebug("playeService PlayeReceiver sAction:"+ sAction);
            // Actions are matched case-insensitively.
            if (sAction.equalsIgnoreCase("com.ralrevik.playe.download.avatar")) {
                UserProfile2 uProfile = PlayeApp.instance.getProfile();
                // The avatar is cached only when the profile has a non-empty URL.
                if (uProfile != null && uProfile.avatarUrl != null && uProfile.avatarUrl.length() > 0) {
                    cacheUserAvatar(uProfile.avatarUrl);
                }
            } else if (sAction.equalsIgnoreCase("com.elvalia.mechat.clear.notify")) {
                // The clear-notify broadcast releases the chat store.
                chatManager.releaseStore();
            }
		}
	}

    //
    // Class for clients to access
    //
    public class LocalBinder extends Binder {
        public PlayeService getService() {
            return PlayeService.this;
        }
    }

    /**
     * The call is queued asynchronously, so the true returned here only means it was queued. The
     * outcome arrives through the 604 callback.
     */
    public boolean searchProducts(final SearchParamEnchanced searchParam) {
        Map<String, String> searchStub = new HashMap<String, String>();
        searchStub.put("search", searchParam.keyword);
        // maxrec is sent only when both offset and maxRecordCount are positive, so a first page
        // (offset 0) sends the keyword alone.
        if (searchParam.offset > 0) {
            if (searchParam.maxRecordCount > 0)
                searchStub.put("maxrec", "" + searchParam.maxRecordCount);
        }

        Retrofit retrofit = RetrofitFactory.create(getShopUrl());
        ApiService service = retrofit.create(ApiService.class);
        Call<SearchResultEnhancedData> call = service.search(searchStub);
        CommonUtils.logDebug("host: "+ call.request().a().f());
        call.enqueue(new Callback<SearchResultEnhancedData>() {
            @Override
            public void onResponse(Call<SearchResultEnhancedData> call, Response<SearchResultEnhancedData> result) {
                CommonUtils.logDebug("[Debug] Search responded");
                CommonUtils.logDebug("[Debug] Search keyword: " + searchParam.keyword);
                CommonUtils.logDebug("[Debug] HTTP code: " + result.code());
                CommonUtils.logDebug("[Debug] HTTP msg: "+ result.message());

                SearchResultEnhancedData sResult = result.body();

                MeChatApp.ChatCallback cb = PlayeApp.instance.getMessageCallback();
                int requestCommandInitiator = PlayeApp.instance.getRequestCommandInitiator();

                // Any code other than 200, including other 2xx codes, and an empty body are both
                // reported as failure.
                if (result.code() == 200 && sResult != null) {
                    CommonUtils.logDebug("[Debug] Processing time: " + sResult.processingTime);
                    CommonUtils.logDebug("[Debug] Count: " + sResult.maxRecordCount);

                    // The request parameters ride along with the result, so the receiver gets the
                    // keyword and paging that produced it.
                    sResult.searchParam = searchParam;
                    // Results reach the callback only while the request initiator is 13. Message
                    // 604 carries arg 1 with the result on success, arg 0 with the original
                    // searchParam on an HTTP error, and arg 0 with null on a transport failure.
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

                MeChatApp.ChatCallback cb = PlayeApp.instance.getMessageCallback();
                int requestCommandInitiator = PlayeApp.instance.getRequestCommandInitiator();
                if (cb != null && requestCommandInitiator == 13)
                    cb.msgCallback(604, 0, null);
            }
        });
        CommonUtils.logDebug("[Debug] Searching [" + call.request().a().toString() + "]...");

        return true;
    }

    public boolean requestSync() {
        // Sync sends request 800 with no parameters and no context object.
        return sendRequest(800, null, null);
    }

    //request datas
    public boolean registDevice(RegistDeviceData data) {
        boolean res = false;
        // Three fixed slots, all filled below. Any exception while building them returns false
        // without sending.
        final ApiParam rd_params[] = new ApiParam[] {
                null, null, null
        };

        try {
            rd_params[0] = new ApiParam("id", new ApiStringValue(data.android_id));
            rd_params[1] = new ApiParam("model", new ApiStringValue(data.model));
            rd_params[2] = new ApiParam("challenge_answer", new ApiStringValue(data.challenge));
        } catch (Exception ex1) {
            ex1.printStackTrace();
            return res;
        }

        // sendRequest's result is returned unchanged.
        res = sendRequest(801, rd_params, null);
        return res;
    }

    public boolean fetchCustomerInfo() {
        // The count given to buildBaseParams must cover every index written afterwards; here none
        // are written, so 0.
        final ApiParam rd_params[] = buildBaseParams(0);
        return sendRequest(1700, rd_params, null);
    }

    public boolean removeCartItemById(String itemId) {
        boolean res = false;
        final ApiParam rd_params[] = buildBaseParams(1);

        try {
            rd_params[0] = new ApiParam("id", new ApiStringValue(itemId));
        } catch (Exception ex1) {
            ex1.printStackTrace();
            return res;
        }

        res = sendRequest(1706, rd_params, null);
        return res;
    }

    MultipartUploadTask.ResultListener dataCallback;

    public boolean addToCart(NotifyData data) {
        boolean res = false;
        final ApiParam rd_params[] = buildBaseParams(1);

        try {
            // The id goes out as its decimal string form.
            rd_params[0] = new ApiParam("id", new ApiStringValue("" + data.id));
        } catch (Exception ex1) {
            ex1.printStackTrace();
            return res;
        }

        res = sendRequest(1701, rd_params, data);
        return res;
    }

    public boolean updateCartItem(NotifyData data) {
        boolean res = false;
        final ApiParam rd_params[] = buildBaseParams(1);

        try {
            rd_params[0] = new ApiParam("id", new ApiStringValue("" + data.id));
        } catch (Exception ex1) {
            ex1.printStackTrace();
            return res;
        }

        res = sendRequest(1702, rd_params, data);
        return res;
    }

    public boolean updateCartItemWithListener(NotifyData data) {
        boolean res = false;
        final ApiParam rd_params[] = buildBaseParams(1);

        try {
            rd_params[0] = new ApiParam("id", new ApiStringValue("" + data.id));
        } catch (Exception ex1) {
            ex1.printStackTrace();
            return res;
        }

        // Same request 1702 as updateCartItem, but dataCallback is also handed to sendRequest as
        // the result listener.
        res = sendRequest(1702, rd_params, data, dataCallback);
        return res;
    }

    private String buildCartParams(ArrayList<ProductDetailData> arProductDetails, List<GamificShippingData> arCheapest) {
        StringBuilder extraQuery = PlayeApp.instance.loginPlatform();
        extraQuery.append("api_username").append("=").append(PlayeApp.instance.challenge.api_username);
        extraQuery.append("&");
        extraQuery.append("api_password").append("=").append(PlayeApp.instance.challenge.api_password);

        ArrayList<CartEntry> arCarts = new ArrayList();
        for (ProductDetailData pDetail : arProductDetails) {
            // Excluded products and those without detail add nothing to the query.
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
            // qty is the local count iNum, while price is the server's final_price string as
            // received.
            tmp.value = String.valueOf(pDetail.iNum);
            arCarts.add(tmp);

        } //end for

        //cheapest products
        if (arCheapest != null && arCheapest.size() > 0) {
            for (GamificShippingData sCheapest: arCheapest) {
                // A quantity that parses to 0, or fails to parse and so defaults to 0, drops the
                // whole entry.
                if (PlayeUtils.parseIntSafe(sCheapest.quantity, 0) == 0)
                    continue;
                // An unparseable pid is keyed under entity 0, while the product_id value still
                // carries the raw pid string.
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

        // Each entry becomes one bracketed pair. For example, entity 42 with price "9.99" and qty
        // 2 gives
        // "&product_data[42][product_id]=42&product_data[42][price]=9.99&product_data[42][qty]=2".
        // A product present in both lists repeats its keys under the same id.
        for (CartEntry ce : arCarts) {
            extraQuery.append("&");
            extraQuery.append("product_data");
            extraQuery.append("[").append(ce.entityId).append("]"); //first level
            extraQuery.append("[").append(ce.key).append("]"); //second level
            extraQuery.append("=").append(ce.value);
        }

        // replace_cart=1 always closes the query, after every product entry.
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

    public boolean addAddress(Address address) {
        boolean res = false;
        // Ten slots for indices 0-9. customer_id comes from the profile nickname and store_id is
        // fixed at "1".
        final ApiParam rd_params[] = buildBaseParams(10);

        // Without a loaded profile nothing is sent and false is returned.
        UserProfile2 uProfile = PlayeApp.instance.getProfile();
        if (uProfile == null) {
            return res;
        }
        try {
            rd_params[0] = new ApiParam("customer_id", new ApiStringValue(uProfile.nickname));
            rd_params[1] = new ApiParam("store_id", new ApiStringValue("1"));
            rd_params[2] = new ApiParam("address_data[firstname]", new ApiStringValue(address.firstName));
            rd_params[3] = new ApiParam("address_data[lastname]", new ApiStringValue(address.lastName));
            rd_params[4] = new ApiParam("address_data[street]", new ApiStringValue(address.street));
            rd_params[5] = new ApiParam("address_data[city]", new ApiStringValue(address.city));
            rd_params[6] = new ApiParam("address_data[country_id]", new ApiStringValue(address.countryId));
            rd_params[7] = new ApiParam("address_data[postcode]", new ApiStringValue(address.postcode));
            rd_params[8] = new ApiParam("address_data[telephone]", new ApiStringValue(address.telephone));
            rd_params[9] = new ApiParam("address_data[is_default_shipping]", new ApiStringValue(String.valueOf(address.isDefaultShipping)));
        } catch (Exception ex1) {
            ex1.printStackTrace();
            return res;
        }

        res = sendRequest(1000, rd_params, address);
        return res;
    }

    public boolean updateAddress(Address address) {
        boolean res = false;
        // Eleven slots, because address_id sits at index 2 and shifts every address_data field up
        // by one compared with addAddress.
        final ApiParam rd_params[] = buildBaseParams(11);

        UserProfile2 uProfile = PlayeApp.instance.getProfile();
        if (uProfile == null) {
            return res;
        }
        try {
            rd_params[0] = new ApiParam("customer_id", new ApiStringValue(uProfile.nickname));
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
        } catch (Exception ex1) {
            ex1.printStackTrace();
            return res;
        }

        res = sendRequest(1001, rd_params, address);
        return res;
    }

    public boolean removeAddress(Address address) {
        boolean res = false;
        final ApiParam rd_params[] = buildBaseParams(3);

        UserProfile2 uProfile = PlayeApp.instance.getProfile();
        if (uProfile == null) {
            return res;
        }
        try {
            rd_params[0] = new ApiParam("customer_id", new ApiStringValue(uProfile.nickname));
            rd_params[1] = new ApiParam("store_id", new ApiStringValue("1"));
            rd_params[2] = new ApiParam("address_id", new ApiStringValue(String.valueOf(address.addressId)));
        } catch (Exception ex1) {
            ex1.printStackTrace();
            return res;
        }

        res = sendRequest(1002, rd_params, address);
        return res;
    }

    public boolean setShippingMethod(String methodName, Object object) {
        final ApiParam rd_params[] = buildBaseParams(2);

        try {
            int shipping_address_id = 0;
            // shipping_address_id comes from warehouse_id or addressId. Any other type, including
            // null, sends 0, and the object is still passed through to sendRequest.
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

        // This map goes to sendRequest as the context object; "action" holds the same value sent
        // as the "remove" parameter.
        Map<String, String> cList = new HashMap();
        cList.put("code", couponCode);
        cList.put("action", String.valueOf(remove));

        try {
            rd_params[0] = new ApiParam("coupon_code", new ApiStringValue(couponCode));
            rd_params[1] = new ApiParam("remove", new ApiStringValue(String.valueOf(remove)));
            rd_params[2] = new ApiParam("warehouse_id", new ApiStringValue(warehouseID));
        } catch (Exception ex1) {
            ex1.printStackTrace();
            return res;
        }

        res = sendRequest(1102, rd_params, cList);
        return res;
    }

    /**
     * Shares request 1103 with setShippingMethodForProductType; version is always "3" here.
     */
    public boolean setShippingMethodAndVersion(int warehouseId, String shippingMethod) {
        boolean res = false;
        final ApiParam rd_params[] = buildBaseParams(3);

        try {
            rd_params[0] = new ApiParam("shipping_address_id", new ApiStringValue(String.valueOf(warehouseId)));
            rd_params[1] = new ApiParam("shipping_method", new ApiStringValue(shippingMethod));
            rd_params[2] = new ApiParam("version", new ApiStringValue("3"));

        } catch (Exception ex1) {
            ex1.printStackTrace();
            return res;
        }

        res = sendRequest(1103, rd_params, null);
        return res;
    }

    public boolean setShippingMethodForProductType(int warehouseId, String shippingMethod, boolean withDownloadable) {
        String productType = "simple";

        // The product_type is "virtual" when downloadable items are included, otherwise "simple".
        if (withDownloadable) productType = "virtual";

        final ApiParam rd_params[] = buildBaseParams(4);

        try {
            rd_params[0] = new ApiParam("shipping_address_id", new ApiStringValue(String.valueOf(warehouseId)));
            rd_params[1] = new ApiParam("shipping_method", new ApiStringValue(shippingMethod));
            rd_params[2] = new ApiParam("version", new ApiStringValue("3"));
            rd_params[3] = new ApiParam("product_type", new ApiStringValue(productType));

        } catch (Exception ex1) {
            ex1.printStackTrace();
            return false;
        }

        return sendRequest(1103, rd_params, null);
    }

    public boolean placeOrder(Object obj, String shippingMethod, PaymentMethod payMethod, String longitude, String latitude, int isPartial) {
        boolean res = false;
        final ApiParam rd_params[];

        // Payment method rules: a null payMethod gives "nopayment" with channel -1, code 99 gives
        // "cashondelivery", and any other method gives "netipay" with that method's channel. The
        // null check below runs after this default, so it wins over both.
        String strPaymentMethod = "netipay";
        if (payMethod != null && payMethod.code == 99)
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
        } catch (Exception ex1) {
            ex1.printStackTrace();
            return res;
        }

        // payMethod is the context object and may be null, in which case the order carries
        // "nopayment".
        res = sendRequest(1104, rd_params, payMethod);
        return res;
    }

    public boolean cancelOrder(String orderId) {
        // The order id is sent as given, with no check for null or empty.
        boolean res = false;
        final ApiParam rd_params[] = buildBaseParams(1);

        try {
            rd_params[0] = new ApiParam("order_id", new ApiStringValue(orderId));
        } catch (Exception ex1) {
            ex1.printStackTrace();
            return res;
        }

        res = sendRequest(1109, rd_params, null);
        return res;
    }

    public boolean fetchPaymentMethods() {
        final ApiParam rd_params[] = buildBaseParams(0);
        return sendRequest(1105, rd_params, null);
    }

    public boolean fetchOrderStatus(String orderId) {
        boolean res = false;
        final ApiParam rd_params[] = buildBaseParams(1);

        try {
            rd_params[0] = new ApiParam("order_id", new ApiStringValue(orderId));
        } catch (Exception ex1) {
            ex1.printStackTrace();
            return res;
        }

        res = sendRequest(1106, rd_params, null);
        return res;
    }

    public boolean fetchShippingMethods() {
        final ApiParam rd_params[] = buildBaseParams(0);
        return sendRequest(1107, rd_params, null);
    }
}
