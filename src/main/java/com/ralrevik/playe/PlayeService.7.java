package com.ralrevik.playe;
import android.app.Service;
import com.ralrevik.customview.GifDecoder;
import com.ralrevik.data.ImageData;
import com.ralrevik.data.MapData;
import com.ralrevik.data.MediaGalleryData;
import com.ralrevik.data.OptionData;
import com.ralrevik.data.ProductData;
import com.ralrevik.data.ProductDetailData;
import com.ralrevik.data.SliderData;
import com.ralrevik.data.SliderListData;
import com.ralrevik.data.VideoData;
import com.ralrevik.data.WareHouseData;
import com.ralrevik.data.WareHouseInfo;
import com.elvalia.mechat.MeChatApp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PlayeService extends Service {

	private final LocalBinder binder = new LocalBinder();
	public static boolean connected = false;
	com.elvalia.mechat.ChatClient.Listener callback;
	com.ralrevik.net.RequestTask.Listener chatListener;

	public static String networkType;

    public static class SliderEntry {
    	public int position;
    	public SliderData slider;
    	public GifDecoder view;
    }

	/**
	 * This object is passed as userData so the group's id, name and flag are copied onto the
	 * parsed list.
	 */
	class SliderGroupInfo {
		public int groupId;
		public String name;
		public boolean newActivity;
	}
	private void parseSliders(int nCode, String sMsg, Object result, Object userData, int nMsgType, MeChatApp.ChatCallback callback) {
		int nResult = 0;
		SliderListData data = new SliderListData();
		data.sliders = new ArrayList<>();
		// userData must be a SliderGroupInfo. Any other type fails the cast before parsing starts.
		SliderGroupInfo info = (SliderGroupInfo)userData;
		data.group_id = info.groupId;
		data.sName = info.name;
		data.bNewActivity = info.newActivity;
		if(nCode == 200) {
			JSONArray slider = (JSONArray) result;
			// If any entry fails to parse, the loop stops and the sliders added so far are kept.
			// The result is still reported as success, with a shorter list.
			try {
				for (int j = 0; j < slider.length(); j++) {
					JSONObject jsonObject = (JSONObject)slider.get(j);

					SliderData saveData = new SliderData();

					// Every field except link_group_id goes through Integer.parseInt, so any
					// missing or non-numeric value ends the loop.
					saveData.slider_id = Integer.parseInt(optString(jsonObject, "slider_id"));
					saveData.type = Integer.parseInt(optString(jsonObject, "type"));
					saveData.img_url = optString(jsonObject, "image");
					saveData.product_id = Integer.parseInt(optString(jsonObject, "product_id"));
					saveData.category_id = Integer.parseInt(optString(jsonObject, "category_id"));
					saveData.sort_order = Integer.parseInt(optString(jsonObject, "sort_order"));
					saveData.section = Integer.parseInt(optString(jsonObject, "section"));
					saveData.group_id = Integer.parseInt(optString(jsonObject, "group_id"));
					saveData.store_id = Integer.parseInt(optString(jsonObject, "store_id"));
					// link_group_id is optional and falls back to 0.
					saveData.link_group_id = optInt(jsonObject, "link_group_id", 0);

					// slider_id must be parsed first, because the name is built from it.
					saveData.img_name = resolveName("" + saveData.slider_id, saveData.img_url);
					saveData.img_path = buildImagePath("slider", saveData.img_name, saveData.img_url);
					data.sliders.add(saveData);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				com.elvalia.mechat.DebugLog.log("parseSlider: "+e.getMessage());
			}
			// Only group 1 replaces the app-wide slider set. The sliderList below is overwritten
			// for every group.
			if(data.group_id == 1) {
				PlayeApp.instance.clearSliders();
				PlayeApp.instance.setSliders(data.sliders);
			}
			PlayeApp.instance.sliderList = data;
			nResult = 1;
		}
        // The callback fires with code 400 even when nCode is not 200. In that case nResult is 0
        // and the list is empty.
        if(callback != null) {
            callback.msgCallback(400, nResult, data);
        }
	}

	private void parseProductDetail2(int nCode, String sMsg, Object result, Object userData, int nMsgType, MeChatApp.ChatCallback callback) {
		int nResult = 0;
		ProductDetailData data = null;
		if(nCode == 200) {
			// A 200 response with a null result reports nResult 0 and the unchanged sMsg.
			if(result != null) {
				JSONObject jsonObject = (JSONObject) result;
				try {
					data = new ProductDetailData();
					// getString and getJSONObject throw on missing keys, so all four fields are
					// required for success.
					data.store_id = Integer.parseInt(jsonObject.getString("store_id"));
					data.currency_symbol = jsonObject.getString("currency_symbol");
					data.currency_code = jsonObject.getString("currency_code");
					JSONObject product = jsonObject.getJSONObject("products");
					data.productDetail = new ProductData();
					parseProduct(product, data.productDetail);

					nResult = 1;
				} catch (Exception e) {
					e.printStackTrace();
					com.elvalia.mechat.DebugLog.log("parseProductDetail: "+e.getMessage());
					nResult = 0;
					// The data is cleared so a partly parsed detail never replaces the stored one.
					data = null;
				}
			}

		}
		else if(nCode == 999999999) {
			// This replaces only the local copy that is passed to the callback below.
			sMsg = PlayeApp.instance.getText(R.string.STR_NETWORK_ABNORMAL).toString();
		}
		// Nothing is stored or reported unless nMsgType is 10. The callback receives sMsg, not the
		// parsed data, so readers take the result from PlayeApp.instance.productDetail.
		if(null != callback && nMsgType == 10) {
			if(data != null) {
				PlayeApp.instance.productDetail = data;
			}
			callback.msgCallback(600, nResult, sMsg);
		}
	}

	/**
	 * With swapKeyValue set, each JSON value becomes the name and its key becomes the value. For
	 * example, {"12":"Action"} gives name "Action" and value "12". Entries follow the JSONObject
	 * key order. An exception keeps the entries already added.
	 */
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

	/**
	 * Full parse. Nothing is skipped.
	 */
	private void parseProduct(Object obj, ProductData productData) {
		parseProduct(obj, productData, false);
	}
	/**
	 * One try covers the whole method. The first field that throws, such as Integer.parseInt on an
	 * empty or non-numeric string, ends parsing. Fields set before it keep their values, and the
	 * caller is not told. A field is assigned only when its key is present, so a missing key
	 * leaves the value already in productData.
	 */
	private void parseProduct(Object obj, ProductData productData, boolean quickMode) {
		JSONObject product = (JSONObject)obj;
		JSONArray jsonArray;

		// DecimalFormat always gives two decimals and rounds half-even, so "12.5" becomes "12.50"
		// and 3.456 becomes "3.46". It uses the default locale, so the separator may be a comma.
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
			// Quick mode skips the map-valued and array-valued attributes. Platform is still read
			// in quick mode.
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

			// This is read in quick mode too, unlike the other map attributes.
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
				// lsCodes is created only for a non-empty array. An empty array leaves any earlier
				// list in place. Entries whose code is null are dropped, so the list can be
				// shorter than the array.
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
				// Empty strings are skipped here because Integer.parseInt("") would throw and end
				// the whole product parse.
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
				// A blank price leaves new_price_3 as it was, instead of formatting a parsed
				// value.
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
			// A missing or non-array value leaves tax_class_id unchanged.
			JSONArray jsonArray1 = optJsonArray(product, "tax_class_id");
			if(jsonArray1 != null) {
				productData.tax_class_id = new String[jsonArray1.length()];
				for(int kk = 0; kk < jsonArray1.length(); kk++) {
					productData.tax_class_id[kk] = jsonArray1.getString(kk);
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
				// The entity_id prefix keeps names distinct per product, for example "42image" and
				// "42small_image".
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
                String name = resolveName(productData.entity_id + "thumbnail", productData.small_image);
				productData.thumbnail_path = buildImagePath("productdetail", name, productData.thumbnail);
			}
			if(product.has("media_gallery")) {
				JSONObject jsonObject = product.getJSONObject("media_gallery");
				productData.media_gallery = new MediaGalleryData();
				if(jsonObject.has("images")) {
					jsonArray = jsonObject.getJSONArray("images");
					// The array size is fixed by the JSON length. A throw part-way leaves later
					// slots null.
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

						// entity_id is parsed earlier, so every name carries it. For example,
						// entity 42 with value_id 7 gives "42image7". value_id must be parsed
						// before this line.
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
				// This is the only map kept unswapped: JSON keys are names and JSON values are
				// values.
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
			// Videos, in_wishlist, options, final_price and stock_status are parsed inside this
			// block, so they are read only when the product has a "stock" key.
			if(product.has("stock")) {
				jsonArray = product.getJSONArray("stock");
				// The array is sized up front. If an entry throws, later slots stay null.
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
					// getBoolean throws on a value that is not boolean. That skips the options,
					// final_price and stock_status parsing that follows.
					productData.in_wishlist = product.getBoolean("in_wishlist");
				}

				// This inner try lets a malformed "options" object fail alone. final_price and
				// stock_status are still read after it.
				try {
					if(product.has("options")) {
						JSONObject jsonObject = product.getJSONObject("options");
						productData.options = new OptionData();
						if(jsonObject.has("Platform")) {
							JSONObject jsonObject1 = jsonObject.getJSONObject("Platform");
							productData.options.Platform_old = new ArrayList<>();
							fillMapList(jsonObject1, productData.options.Platform_old, true);
						}
						if(jsonObject.has("Region")) {
							JSONObject jsonObject1 = jsonObject.getJSONObject("Region");
							productData.options.Region_old = new ArrayList<>();
							fillMapList(jsonObject1, productData.options.Region_old, true);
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

}
