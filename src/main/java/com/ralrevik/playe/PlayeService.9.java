package com.ralrevik.playe;
import android.app.Service;
import android.os.SystemClock;
import android.text.TextUtils;
import com.ralrevik.activity.ReferFriendActivity;
import com.ralrevik.data.DeliveryInfoData;
import com.ralrevik.data.GamificShippingData;
import com.ralrevik.data.ProductData;
import com.ralrevik.data.ProductDetailData;
import com.ralrevik.data.StoreInfo;
import com.ralrevik.data.WareHouseInfo;
import com.ralrevik.shop.Cart;
import com.ralrevik.shop.OrderResult;
import com.ralrevik.shop.PaymentMethod;
import com.ralrevik.user.Address;
import com.ralrevik.user.UserProfile2;
import com.elvalia.mechat.ChatConnection;
import com.elvalia.mechat.CommonUtils;
import com.elvalia.mechat.MeChatApp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns server responses into app state and reports each outcome to the caller's ChatCallback
 * under a fixed message code, with 1 or 200 for success and 0 or the server status for failure.
 */
public class PlayeService extends Service {
    /**
     * Static, so these values are shared by every instance of the service.
     */
    public static String networkType;
    ChatConnection.NotifyListener chatListener = null;
    public static boolean connected = false;

    private void parseUpdateAddress(int type, String msg, Object upData1, Object upData2, int request, MeChatApp.ChatCallback cbInterface) {
        int ok = 0;
        Address adr = (Address) upData2;
        if (type == 200) {
            try {
                PlayeApp.instance.updateAddress(adr);
                UserProfile2 u = PlayeApp.instance.getUserProfile();
                // The address list is only refetched when the profile has both nickname and
                // locale; otherwise the local update stands alone.
                if (u != null && u.nickname != null && u.locale != null) {
                    getAddresses(u.nickname, u.locale, true);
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
        // Address replies go out only for request kinds 21 and 24 and return the same Address
        // object the caller passed in.
        if (cbInterface != null && (request == 21 || request == 24)) {
            cbInterface.msgCallback(1001, ok, adr);
        }
    }

    private void parseRemoveAddress(int type, String msg, Object upData1, Object upData2, int request, MeChatApp.ChatCallback cbInterface) {
        int ok = 0;
        Address adr = (Address) upData2;
        if (type == 200) {
            try {
                // upData2 must be the Address being removed; its id is what is dropped locally.
                final String fvAddress = adr.addressId;
                PlayeApp.instance.removeAddress(fvAddress);
                UserProfile2 u = PlayeApp.instance.getUserProfile();
                if (u != null && u.nickname != null && u.locale != null) {
                    getAddresses(u.nickname, u.locale, true);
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

    private void parseShippingFee(int type, String msg, Object upData1, Object upData2, int request, MeChatApp.ChatCallback cbInterface) {
        int ok = 0;
        if (type == 200) {
            ok = 1;
            JSONObject data = (JSONObject) upData1;
            String fee = optString(data, "shipping_fee");
            Cart cart = PlayeApp.instance.getCart();
            // With no cart the method returns before the callback, so the caller gets no 1101
            // reply; a missing fee is stored as "0.00".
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
            cbInterface.msgCallback(1101, ok, upData2);
    }

    @SuppressWarnings("unchecked")
    private void parseOrderTotals(int type, String msg, Object upData1, Object upData2, int request, MeChatApp.ChatCallback cbInterface) {
        HashMap<String, Object> res = (HashMap<String, Object>) upData2;

        // Every reply, success or failure, carries the server message under "msg", so upData2 must
        // be a non-null HashMap supplied by the caller.
        res.put("msg", msg);
        // 303 is passed straight through with its own code so the caller can tell it from success
        // and failure.
        if (type == 303) {
            if (cbInterface != null && request == 24) {
                cbInterface.msgCallback(1102, type, res);
            }
        } else if (type == 200 || type == 205) {
            // 999999999 is the local code for an empty body or a parse failure, kept apart from
            // the server status codes passed through below.
            if (upData1 == null) {
                if (cbInterface != null && request == 24) {
                    cbInterface.msgCallback(1102, 999999999, res);
                }
                return;
            }
            JSONObject jo = (JSONObject) upData1;

            Cart cartS = null;
            cartS = PlayeApp.instance.getCart();
            if (cartS == null) {
                cartS = new Cart();
            } else {
                // Clearing empties the old list in place, so any other holder of that same list
                // also sees it empty.
                if (cartS.items != null) {
                    cartS.items.clear();
                }
            }
            // Items is reset to null before parsing, so if the response carries no parsable items
            // array the cart keeps no item list rather than a stale one.
            cartS.items = null;

            try {
                cartS.subTotal = optString(jo, "base_sub_total");
                cartS.baseSubTotal = optString(jo, "base_sub_total");
                cartS.subTotalWithDiscount = optString(jo, "sub_total_with_discount");
                cartS.baseTotalWithDiscount = optString(jo, "base_total_with_discount");
                cartS.grandTotal = optString(jo, "grand_total");
                cartS.baseGrandTotal = optString(jo, "base_grand_total");
                cartS.couponCode = optString(jo, "coupon_code");
                cartS.quoteCurrencyCode = optString(jo, "quote_currency_code");
                cartS.baseCurrencyCode = optString(jo, "base_currency_code");
                cartS.storeCurrencyCode = optString(jo, "store_currency_code");

                // Unlike the other fields, these use getString, so a missing discount_amount or
                // discount_name aborts the whole parse and the caller gets 999999999.
                cartS.discountAmount = jo.getString("discount_amount");
                cartS.discountName = jo.getString("discount_name");
                cartS.appliedAmount = optString(jo, "applied_amount");
                cartS.balance = optString(jo, "balance");
                cartS.globalCurrencyCode = optString(jo, "global_currency_code");
                cartS.tax = optString(jo, "tax");
                JSONArray items = jo.getJSONArray("items");
                if (items != null) {
                    cartS.items = new ArrayList<>();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject oProduct = items.getJSONObject(i);
                        ProductDetailData itemCart = new ProductDetailData();
                        itemCart.store_id = Integer.parseInt(optString(oProduct, "store_id"));
                        // A missing or non-numeric quantity counts as 1.
                        itemCart.iNum = com.ralrevik.playe.PlayeUtils.parseIntSafe(optString(oProduct, "qty"), 1);
                        // Currency symbol and code are not read from this response; they keep the
                        // values already on the cart, or the defaults of a fresh Cart.
                        itemCart.currency_symbol = cartS.currencySymbol;
                        itemCart.currency_code = cartS.currencyCode;
                        itemCart.productDetail = new ProductData();
                        parseProduct(oProduct.getJSONObject("product"), itemCart.productDetail);
                        // products without points are marked with -1
                        if (itemCart.productDetail != null
                                && itemCart.productDetail.points.equals("0")) {
                            itemCart.productDetail.points = "-1";
                        }
                        cartS.items.add(itemCart);
                    }
                }
                // The new cart is stored before the callback, so the 1102 receiver can read the
                // totals from PlayeApp rather than from res.
                PlayeApp.instance.setCart(cartS);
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

    private void parseTermsHtml(int trId, int type, String msg, Object upData1, Object upData2, int request, MeChatApp.ChatCallback cbChooser) {
        if (type != 200 || upData1 == null) {
            cbChooser.msgCallback(1900, 0, null);
            return;
        }
        String content = null;
        JSONObject jo = (JSONObject) upData1;
        content = optString(jo, "about");
        if (TextUtils.isEmpty(content)) {
            cbChooser.msgCallback(1900, 0, null);
            return;
        }

        if (cbChooser != null)
            cbChooser.msgCallback(1900, type, String.format(PlayeApp.instance.getText(R.string.STR_TERMS_HTML_PREFORMAT).toString(), content));
    }

    private void parseChannelList(int type, String msg, Object upData1, Object upData2, int request, MeChatApp.ChatCallback cbInterface) {
        if (type == 200 && upData1 != null) {
            try {
                ArrayList<PaymentMethod> arrPayMethod = new ArrayList<>();
                JSONArray ja = (JSONArray) upData1;
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    PaymentMethod item = new PaymentMethod();
                    // A missing or non-numeric id becomes -1 and channel becomes 0.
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

    private void parsePaymentResult(int type, String msg, Object upData1, Object upData2, int request, MeChatApp.ChatCallback cbInterface) {
        String errorString = msg;
        if (type == 200) {
            if (upData1 != null) {
                JSONObject jo = (JSONObject) upData1;
                String view_redirect = optString(jo, "redirect_url");
                OrderResult rtn = new OrderResult();
                rtn.redirectUrl = view_redirect;
                rtn.paymentMethod = (PaymentMethod) upData2;
                // A missing or malformed "order" object still reports success; entity, increment
                // and transaction ids then keep their OrderResult defaults.
                try {
                    JSONObject odrEntity = jo.getJSONObject("order");
                    rtn.entityId = optString(odrEntity, "entity_id");
                    rtn.incrementId = optString(odrEntity, "increment_id");
                    rtn.paymentTransactionId = optString(odrEntity, "payment_transaction_id");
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

    /**
     * Only the success flag and server message are reported; the response body is not read.
     */
    private void notifyPaymentStatus(int type, String msg, Object upData1, Object upData2, int request, MeChatApp.ChatCallback cbInterface) {
        int ok = 0;
        if (type == 200) {
            ok = 1;
        }
        if (cbInterface != null && request == 24) {
            cbInterface.msgCallback(1109, ok, msg);
        }
    }

    @SuppressWarnings("unchecked")
    private void parseCheckoutStatus(int type, String msg, Object upData1, Object upData2, int request, MeChatApp.ChatCallback cbInterface) {
        if (type == 200) {
            if (cbInterface != null && request == 24) {
                cbInterface.msgCallback(1105, 200, msg);
            }
        } else if (type == 205) {
            // the server sent back an updated cart
            JSONObject jo = (JSONObject) upData1;
            Cart cartS = null;
            cartS = PlayeApp.instance.getCart();
            if (cartS == null) {
                cartS = new Cart();
            } else {
                if (cartS.items != null) {
                    cartS.items.clear();
                }
            }
            cartS.items = null;

            try {
                cartS.subTotal = optString(jo, "base_sub_total");
                cartS.baseSubTotal = optString(jo, "base_sub_total");
                cartS.subTotalWithDiscount = optString(jo, "sub_total_with_discount");
                cartS.baseTotalWithDiscount = optString(jo, "base_total_with_discount");
                cartS.grandTotal = optString(jo, "grand_total");
                cartS.baseGrandTotal = optString(jo, "base_grand_total");
                cartS.couponCode = optString(jo, "coupon_code");
                cartS.quoteCurrencyCode = optString(jo, "quote_currency_code");
                cartS.baseCurrencyCode = optString(jo, "base_currency_code");
                cartS.storeCurrencyCode = optString(jo, "store_currency_code");
                cartS.globalCurrencyCode = optString(jo, "global_currency_code");
                cartS.tax = optString(jo, "tax");
                JSONArray items = jo.getJSONArray("items");
                if (items != null) {
                    cartS.items = new ArrayList<>();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject oProduct = items.getJSONObject(i);
                        ProductDetailData itemCart = new ProductDetailData();
                        itemCart.store_id = Integer.parseInt(optString(oProduct, "store_id"));
                        itemCart.iNum = com.ralrevik.playe.PlayeUtils.parseIntSafe(optString(oProduct, "qty"), 1);
                        itemCart.currency_symbol = cartS.currencySymbol;
                        itemCart.currency_code = cartS.currencyCode;
                        itemCart.productDetail = new ProductData();
                        parseProduct(oProduct.getJSONObject("product"), itemCart.productDetail);
                        cartS.items.add(itemCart);
                    }
                }
                PlayeApp.instance.setCart(cartS);
                if (cbInterface != null && request == 24) {
                    // The payload here is the server message, not the cart; the receiver reads the
                    // updated cart from PlayeApp.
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

    /**
     * Forwards the server status and message unchanged as message 1106.
     */
    private void notifyStatus(int type, String msg, Object upData1, Object upData2, int request, MeChatApp.ChatCallback cbInterface) {
        if (cbInterface != null && request == 24) {
            cbInterface.msgCallback(1106, type, msg);
        }
    }

    private void parseWarehouses(int type, String msg, Object upData1, Object upData2, int request, MeChatApp.ChatCallback cbInterface) {
        String errorString = msg;
        if (type == 200) {
            try {
                JSONObject jo = (JSONObject) upData1;
                JSONArray ja = jo.getJSONArray("items");
                ArrayList<WareHouseInfo> warehousesArrayList = new ArrayList<>();
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject joData = ja.getJSONObject(i);
                    WareHouseInfo warehouse = new WareHouseInfo();
                    warehouse.region = optString(joData, "region");
                    warehouse.contact_email = optString(joData, "contact_email");
                    // Numeric warehouse fields fall back to 0 when absent or not a number; the
                    // text fields stay as read.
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
                // A malformed items array is reported with a local shop address failure text
                // instead of the server message.
                errorString = PlayeApp.instance.getText(R.string.STR_SHOP_ADDRESS_FAIL).toString();
                e.printStackTrace();
            }

        }
        if (cbInterface != null && request == 24) {
            cbInterface.msgCallback(1107, 0, errorString);
        }
    }

    private void parseReferFriendInfo(int type, String msg, Object upData1, Object upData2, int request, MeChatApp.ChatCallback cbInterface) {
        String errorString = msg;
        if (type == 200 && upData1 != null) {
            JSONObject jo = (JSONObject) upData1;
            if (jo != null) {
                UserProfile2 u = PlayeApp.instance.getUserProfile();
                // The code falls back to this value when there is no profile or no referral code.
                String code = "";
                if (u != null && u.referralCode != null)
                    code = u.referralCode;
                try {
                    jo = jo.getJSONObject("value");
                    ReferFriendActivity.ReferralInfo rInfo = new ReferFriendActivity.ReferralInfo();
                    // Visibility flags are true only for the value 1; any other number or a
                    // missing key hides them.
                    rInfo.bonusAmountVisible = (optInt(jo, "bonus_amount_visibility", 0) == 1);
                    rInfo.bonusRewardVisible = (optInt(jo, "bonus_reward_visibility", 0) == 1);
                    rInfo.introduction = optString(jo, "introduction");
                    // templates carry the user's referral code in place of %s
                    rInfo.emailTemplate = optString(jo, "email_template");
                    // replace swaps every literal %s in the template, not only the first.
                    if (rInfo.emailTemplate != null) rInfo.emailTemplate = rInfo.emailTemplate.replace("%s", code);
                    rInfo.smsTemplate = optString(jo, "sms_template");
                    if (rInfo.smsTemplate != null) rInfo.smsTemplate = rInfo.smsTemplate.replace("%s", code);
                    rInfo.socialTemplate = optString(jo, "media_social_template");
                    if (rInfo.socialTemplate != null)
                        rInfo.socialTemplate = rInfo.socialTemplate.replace("%s", code);

                    // Referral replies are sent only for request kind 28, unlike the shop replies
                    // which use 24.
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

    private void parseInvites(int type, String msg, Object upData1, Object upData2, int request, MeChatApp.ChatCallback cbInterface) {
        int ok = 0;
        ArrayList<ReferFriendActivity.ReferralItem> items = null;
        if (type == 200 && upData1 != null) {
            ok = 1;
            JSONObject jo = (JSONObject) upData1;
            JSONArray ja = optJsonArray(jo, "invites");
            if (ja != null) {
                int cnt = ja.length();
                if (cnt > 0) {
                    items = new ArrayList<>();
                    for (int i = 0; i < cnt; i++) {
                        ReferFriendActivity.ReferralItem item = new ReferFriendActivity.ReferralItem();
                        // A malformed invite is skipped and the rest are kept; ok stays 1 even
                        // when items ends up null because the array is missing or empty.
                        try {
                            jo = ja.getJSONObject(i);
                            item.referralId = optInt(jo, "referral_id", -1);
                            item.referrerId = optInt(jo, "referrer_id", -1);
                            item.activityId = optInt(jo, "activity_id", -1);
                            item.customerId = optInt(jo, "customer_id", -1);
                            item.rlId = optInt(jo, "rl_id", -1);
                            item.rrId = optInt(jo, "rr_id", -1);
                            item.status = optInt(jo, "status", -1);
                            item.storeId = optInt(jo, "store_id", -1);
                            item.type = optInt(jo, "type", -1);
                            item.websiteId = optInt(jo, "website_id", -1);
                            item.email = optString(jo, "email");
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
    private void parseAccountBalance(int type, String msg, Object upData1, Object upData2, int request, MeChatApp.ChatCallback cbInterface) {
        int ok = 0;
        HashMap<String, Object> rtn = null;
        if (type == 200 && upData1 != null) {
            ok = 1;
            JSONObject jo = (JSONObject) upData1;
            rtn = new HashMap<>();
            String item = optString(jo, "balance");
            // Keys absent from the response are left out of the map rather than stored as null, so
            // readers must check containsKey.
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

    private void notifyPointsStatus(int type, String msg, Object upData1, Object upData2, int request, MeChatApp.ChatCallback cbInterface) {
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

    private void handleSyncTime(int type, String msg, Object upData1, Object upData2, int request, MeChatApp.ChatCallback cbInterface) {
        int ok = 0;
        if (type == 200) {
            // elapsedRealtime counts from boot and includes deep sleep, so lastSync is only
            // comparable with other elapsedRealtime readings from the same boot.
            PlayeApp.instance.lastSync = SystemClock.elapsedRealtime();
            ok = 1;
        }
        // Sync replies are sent only for request kind 26.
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
                cbInterface.msgCallback(1118, -1, "Unable to retrieve shipping fee");
            }

            // An order is only sent when at least one entry was parsed; upData is passed through
            // unchanged as the product list.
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
                // Success needs TIME and DESCRIPTION; PRICE may still be null in a successful
                // reply.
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

    private void parseAllStores(int trId, int type, String errorMsg, Object upData1, Object data, int request, MeChatApp.ChatCallback interfaz) {
        boolean ok = false;
        List<StoreInfo> rtn = new ArrayList<>();
        if (type == 200) {
            ok = true;
            JSONArray ja = (JSONArray) upData1;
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
                    // parseBoolean gives true only for "true" in any case; "1", other text and
                    // null all give false.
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
            PlayeApp.instance.storeList = rtn;
            // setDefaultStore is called once per store flagged as default, in list order.
            for (StoreInfo item : rtn) {
                if (item.is_default) {
                    PlayeApp.instance.setDefaultStore(item);
                }
            }
        }
        if (interfaz != null) {
            interfaz.msgCallback(1802, ok ? 1 : 0, rtn);
        }
    }


}
