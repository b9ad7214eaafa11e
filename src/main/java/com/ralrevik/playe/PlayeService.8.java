package com.ralrevik.playe;
import android.app.Service;
import android.os.Build;
import android.os.Handler;
import com.ralrevik.cart.Cart;
import com.ralrevik.customview.GifDecoder;
import com.ralrevik.data.BrowseStoreData;
import com.ralrevik.data.BrowserStoreListData;
import com.ralrevik.data.ChallengeData;
import com.ralrevik.data.PopularData;
import com.ralrevik.data.ProductData;
import com.ralrevik.data.ProductDetailData;
import com.ralrevik.data.ProductListData;
import com.ralrevik.data.ProductParam;
import com.ralrevik.data.RegistDeviceData;
import com.ralrevik.data.SearchParam;
import com.ralrevik.data.SearchResultData;
import com.ralrevik.data.SliderData;
import com.ralrevik.download.DownloadTask;
import com.ralrevik.download.JobManager;
import com.ralrevik.user.Address;
import com.ralrevik.user.UserProfile2;
import com.elvalia.mechat.ChatConnection;
import com.elvalia.mechat.CommonUtils;
import com.elvalia.mechat.MeChatApp;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service that does the background tasks such as downloads and device
 * registration.
 */
public class PlayeService extends Service {
	/** Cleared once the device registration has finished. */
	private boolean logoutHandled;

	private final String connectivityAction;

	public static String networkType;

	private static int counter = 0;

	/** The chat manager. */
	private ChatConnection chatManager;

	/** The file store. */
	private JobManager fileStore;

	/** The run handler. */
	private Handler handler;
	/** The manager. */
	private PlayeManager manager;

	/** The sd card receiver. */
	private SdCardReceiver sdCardReceiver;
	/** The playe receiver. */
	private PlayeReceiver playeReceiver;

	private ExecutorService executor;

	ChatConnection.Listener chatListener;

	DownloadTask.DownloadListener downloadCallback;

	/**
	 * The Class SliderEntry.
	 */
	public static class SliderEntry {

		/** The view. */
		public GifDecoder view;

		/** The slider. */
		public SliderData slider;

		/** The position. */
		public int position;

	}

	/** The connectivity receiver. */
	private ConnectivityReceiver connectivityReceiver;

	/**
	 * Parses a product list page; with pull type 2 the page is appended to
	 * the list loaded before.
	 */
	private void parseProductList(int iCode, String msg, Object body,
			Object argument, int iRequestCode,
			MeChatApp.ChatCallback chatCallback) {

		// return data
		ProductListData result = new ProductListData();

		// The argument must be a ProductParam, and the cast sits outside the try.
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
				// A store_id that parseInt rejects throws, and the catch leaves the success flag
				// false.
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
						// Only a page whose offset equals the number of items already loaded is
						// appended. With 20 items loaded, offset 20 grows the list to 40, while a
						// repeated offset 10 is dropped and the 20 items are returned unchanged.
						plOriginal.products.addAll(result.products);
					}
					// With pull type 2 and an existing list, the caller always gets the original
					// list object back, whether or not this page was appended.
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
			// Only the listed request codes get a reply; any other caller hears nothing from this
			// parse.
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
		// Set before parsing, so even a failed reply carries the requested category.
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
			// Unlike the plain list, this replies for every request code.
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
				// The detail reply is itself the product object, with the store fields at the same
				// level.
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
			// The response code goes in the number slot and the message as the payload.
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
			// Only the listed request codes get a reply.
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
					// Each field is optional and keeps its default when absent. A present but
					// non-numeric value throws and drops the whole list.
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
			// Non-200 replies are shown to the user. The callback still gets an empty list with 0.
			PlayeApp.instance.showError(msg);
		}

		// msg back
		if (chatCallback != null && iRequestCode == 13) {
			// Only request 13 gets a reply.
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
					// Pull type 2 adds the new products to the stored search result instead of
					// replacing it, so the stored result keeps the store, currency and count
					// fields of the first page.
					PlayeApp.instance.searchResult.products
							.addAll(result.products);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				CommonUtils.logDebug("parseSearchResult: " + ex.getMessage());
			}
		} else if (iCode == 203) {
			// A 203 reply on a fresh search clears the stored result, but during load-more it
			// keeps the earlier pages. The callback still gets an empty result with 0.
			if (pullType != 2) {
				// save to app global
				PlayeApp.instance.searchResult = null;
			}
		}

		// msg back
		if (chatCallback != null && iRequestCode == 13) {
			// Only request 13 gets a reply.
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
		// The argument must be an Integer, and the cast sits outside the try.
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
						// The name key is the entity id followed by the field name; for example,
						// entity 12 gives "12thumbnail". The path is built only for a non-empty
						// name.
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

					// Parent and child ids are optional, and these lists are not assigned when the
					// key is absent.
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

					// A featured category is kept out of the list. If several are flagged, the
					// last one wins.
					if (bData.is_featured == 1) {
						result.featureItem = bData;
					} else {
						result.list.add(bData);
					}

				}

				if (PlayeApp.instance.browserStoreList == null)
					PlayeApp.instance.browserStoreList = new BrowserStoreListData();
				PlayeApp.instance.browserStoreList.store_id = result.store_id;
				// Only one part of the stored list is replaced per call: the featured item when
				// the argument is 1, otherwise the category list. The other part keeps its earlier
				// value, while store_id is always overwritten.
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
			// The callback gets the request argument back instead of the parsed data, so the
			// caller can tell which part of the globals was refreshed.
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

			// The challenge arrives as base64 and is sent on for registration as hex.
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
			// No registration follows a failed challenge, so the flag is cleared here as well.
			logoutHandled = false;
		}

		// msg back
		if (chatCallback != null && bSuccess == false) {
			// Code 800 goes out only on failure; a successful challenge is followed by
			// registration, which reports through 801.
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

		// Cleared whether or not the registration succeeded.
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

		// Code 303 is passed through with the message and no parsing.
		if (errorCode == 303) {
			if (chatCallback != null
					&& (iRequestCode == 23 || iRequestCode == 24))
				chatCallback.msgCallback(iCode, errorCode, msg);

		} else if (errorCode == 200) {
			// return data
			Cart result = new Cart();
			// A 200 reply with no body is reported with the same 999999999 code as a cart that
			// failed to parse.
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
				result.grandTotal = jObject.getString("grand_total");
				result.baseGrandTotal = jObject.getString("base_grand_total");
				// Each getString throws JSONException when its key is missing. This fails the
				// whole cart with 999999999.
				result.couponCode = jObject.getString("coupon_code");

				result.quoteCurrencyCode = jObject.getString("quote_currency_code");
				result.baseCurrencyCode = jObject.getString("base_currency_code");
				result.storeCurrencyCode = jObject.getString("store_currency_code");
				result.globalCurrencyCode = jObject.getString("global_currency_code");

				result.discountAmount = jObject.getString("discount_amount");

				result.discountName = jObject.getString("discount_name");
				result.appliedAmount = optString(jObject, "applied_amount");
				result.balance = optString(jObject, "balance");

				result.tax = jObject.getString("tax");
				// Shipping is not read from the reply and always starts at "0.00" here.
				result.shippingAmount = "0.00";
				// The cart currency starts as the base currency and may be replaced below by the
				// products passed in.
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

						// Items first take the cart currency as it stands before the override
						// below.
						pd.currency_code = result.currencyCode;

						pd.productDetail = new ProductData();

						JSONObject itemObject = iObject.getJSONObject("product");
						parseProduct(itemObject, pd.productDetail);

						// For cart items, a points value of "0" is stored as "-1".
						if (pd.productDetail != null
								&& pd.productDetail.points.equals("0")) {
							pd.productDetail.points = "-1";
						}

						result.items.add(pd);
					}
				}

				// fix currency
				if (argument != null) {
					// The first product decides the currency of the whole cart. Items with a
					// matching entity_id then take that product's code and symbol, and empty
					// values never override.
					ArrayList<ProductDetailData> idVector = (ArrayList<ProductDetailData>) argument;
					if (idVector.size() > 0) {
						if (!TextUtils.isEmpty(idVector.get(0).currency_code))
							result.currencyCode = idVector.get(0).currency_code;
						if (!TextUtils
								.isEmpty(idVector.get(0).currency_symbol))
							result.currencySymbol = idVector.get(0).currency_symbol;
					}

					for (ProductDetailData pd : idVector) {
						for (ProductDetailData pd2 : result.items) {
							if (pd2.productDetail != null
									&& pd.productDetail != null) {
								if (pd.productDetail.entity_id == pd2.productDetail.entity_id) {
									if (!TextUtils.isEmpty(pd.currency_code))
										pd2.currency_code = pd.currency_code;
									if (!TextUtils.isEmpty(pd.currency_symbol))
										pd2.currency_symbol = pd.currency_symbol;
								}
							}
						}
					}
				}

				// This runs after the override, so the globals get the final currency.
				PlayeApp.instance.setCurrency(result);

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
			// Set before parsing, so a 200 reply without a boolean "result" still reports 1, with
			// the message as payload.
			bSuccess = true;
			try {

				boolean bResult = jObject.getBoolean("result");

				// the result goes back instead of the message
				if (chatCallback != null && iRequestCode == 23) {
					// Once "result" is parsed, the callback gets 1 and the boolean itself,
					// whatever its value.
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
		// The caller's Address is filled in place with the new id and is sent back in the
		// callback.
		Address result = (Address) argument;
		boolean bSuccess = true;

		if (iCode == 200) {

			JSONObject jObject = (JSONObject) body;
			// Success is reported only after the server returned a parsable entity_id.
			bSuccess = false;
			try {

				result.entityId = Integer.parseInt(optString(jObject, "entity_id"));

				// created once the server returned its id
				bSuccess = true;

				PlayeApp.instance.addProfileItem(result);

				UserProfile2 profile = PlayeApp.instance.getProfile();
				// The profile is updated only when both primary and secondary are present.
				if (null != profile && null != profile.primary) {
					if (null != profile.secondary) {
						updateProfile(profile.primary, profile.secondary, true);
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
			// The callback is made only for requests 21 and 24.
			chatCallback.msgCallback(1000, bSuccess ? 1 : 0, result);
		}

	}
}
