/*
 * Holds one catalog product as Gson maps it from JSON, each annotated field taking the key named
 * in its @SerializedName. Several attributes, among them genre, esrb_rating, publisher, platform,
 * region, visibility, status, msrp_enabled and options_container, are stored twice: once as a Map
 * parsed from JSON and once as an ArrayList<MapData> whose name ends in _old. Every getter and
 * setter named after such an attribute reads or writes the _old list, never the Map. The derived
 * accessors at the end read only the first entry of those lists and choose which price strings to
 * show. Any code that builds a product for display must therefore fill the _old lists and the
 * price fields before a view calls them.
 */
package com.ralrevik.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fields are public and also have getters and setters, so either path can change them. For the
 * attributes kept twice, the accessors leave the Map with the same name untouched.
 */
public class ProductData {

	/**
	 * Numeric fields stay at 0 when their key is missing from the JSON, because Gson leaves the
	 * Java default in place.
	 */
	@SerializedName("entity_type_id")
	public int entity_type_id;
	
	@SerializedName("attribute_set_id")
	public int attribute_set_id;
	
	@SerializedName("entity_id")
	public int entity_id;
	
	@SerializedName("type_id")
	public String type_id;
	
	@SerializedName("name")
	public String name;
	
	@SerializedName("short_description")
	public String short_description;
	
	@SerializedName("description")
	public String description;
	
	@SerializedName("old_id")
	public String old_id;
	
	@SerializedName("sku")
	public String sku;
	
	@SerializedName("weight")
	public String weight;
	
	@SerializedName("url_path")
	public String url_path;
	
	@SerializedName("release_date")
	public String release_date;
	
	@SerializedName("news_from_date")
	public String news_from_date;
	
	@SerializedName("news_to_date")
	public String news_to_date;
	
	@SerializedName("category_ids")
	public String category_ids;
	
	@SerializedName("required_options")
	public String required_options;
	
	@SerializedName("has_options")
	public int has_options;
	
	@SerializedName("url_key")
	public String url_key;
	
	@SerializedName("image_label")
	public String image_label;
	
	@SerializedName("small_image_label")
	public String small_image_label;
	
	@SerializedName("thumbnail_label")
	public String thumbnail_label;
	
	@SerializedName("created_at")
	public String created_at;
	
	@SerializedName("updated_at")
	public String updated_at;
	
	@SerializedName("is_preowned")
	public int is_preowned;
	
	@SerializedName("preowned_link")
	public String preowned_link;
	
	@SerializedName("promo_text")
	public String promo_text;
	
	/**
	 * Five separate barcode slots, each a plain string with its own getter and setter; nothing
	 * here merges or checks them.
	 */
	@SerializedName("barcode1")
	public String barcode1;
	
	@SerializedName("barcode2")
	public String barcode2;
	
	@SerializedName("barcode3")
	public String barcode3;
	
	@SerializedName("barcode4")
	public String barcode4;
	
	@SerializedName("barcode5")
	public String barcode5;
	
	@SerializedName("hot_tag")
	public String hot_tag;
	
	@SerializedName("xpos_active")
	public String xpos_active;
	
	/**
	 * When this is non-null and not blank after trimming, it replaces price as the pre-discount
	 * price in hasSpecialPrice and getBeforeDiscountPrice.
	 */
	@SerializedName("new_price_3")
	public String new_price_3;
	
	/**
	 * All prices are kept as strings, and the checks below compare them as text with case ignored,
	 * so "49.9" and "49.90" count as different prices.
	 */
	@SerializedName("price")
	public String price;
	
	@SerializedName("group_price")
	public String group_price;
	
	@SerializedName("special_price")
	public String special_price;
	
	@SerializedName("special_from_date")
	public String special_from_date;
	
	@SerializedName("special_to_date")
	public String special_to_date;
	
	@SerializedName("minimal_price")
	public String minimal_price;
	
	@SerializedName("cost")
	public String cost;
	
	/**
	 * Map parsed from the JSON object under this key; getMsrp_enabled and setMsrp_enabled use
	 * msrp_enabled_old instead.
	 */
	@SerializedName("msrp_enabled")
	public Map<String, String> msrp_enabled;
	
	public ArrayList<MapData> msrp_enabled_old;
	
	@SerializedName("msrp_display_actual_price_type")
	public Map<String, String> msrp_display_actual_price_type;
	
	public ArrayList<MapData> msrp_display_actual_price_type_old;
	
	@SerializedName("msrp")
	public String msrp;
	
	/**
	 * Expected as a JSON array of strings, like is_recurring and gift_wrapping_available below.
	 */
	@SerializedName("tax_class_id")
	public String[] tax_class_id;
	
	@SerializedName("points")
	public String points;
	
	@SerializedName("meta_title")
	public String meta_title;
	
	@SerializedName("meta_keyword")
	public String meta_keyword;
	
	@SerializedName("meta_description")
	public String meta_description;
	
	@SerializedName("image")
	public String image;
	
	@SerializedName("image_path")
	public String image_path;
	
	@SerializedName("small_image")
	public String small_image;
	
	@SerializedName("small_image_path")
	public String small_image_path;
	
	@SerializedName("thumbnail")
	public String thumbnail;
	
	@SerializedName("thumbnail_path")
	public String thumbnail_path;
	
	@SerializedName("media_gallery")
	public MediaGalleryData media_gallery;
	
	@SerializedName("gallery")
	public String gallery;
	
	@SerializedName("is_recurring")
	public String[] is_recurring;
	
	@SerializedName("recurring_profile")
	public String recurring_profile;
	
	@SerializedName("custom_design_from")
	public String custom_design_from;
	
	@SerializedName("custom_design_to")
	public String custom_design_to;
	
	@SerializedName("custom_layout_update")
	public String custom_layout_update;
	
	/**
	 * Map from the JSON; getOptions_container and setOptions_container work on
	 * options_container_old, not on this field.
	 */
	@SerializedName("options_container")
	public Map<String, String> options_container;
	
	public ArrayList<MapData> options_container_old;
	
	@SerializedName("gift_wrapping_available")
	public String[] gift_wrapping_available;
	
	@SerializedName("gift_wrapping_price")
	public String gift_wrapping_price;
	
	@SerializedName("stock")
	public WareHouseData[] stock;
	
	@SerializedName("codes")
	public List<Code> codes;
	
	@SerializedName("videos")
	public VideoData[] videos;
	
	/**
	 * hasPlatForms reads its Platform_old list to decide whether the product has platforms.
	 */
	@SerializedName("options")
	public OptionData options; 
	
	/**
	 * The price that new_price_3, or price when new_price_3 is blank, is compared against to
	 * detect a discount; getSpecialPrice returns it.
	 */
	@SerializedName("final_price")
	public String final_price;
	
	@SerializedName("stock_status")
	public String stock_status;
	
	@SerializedName("in_wishlist")
	public boolean in_wishlist;
	
	/**
	 * Map from the JSON; getGenre and setGenre use genre_old. The same split holds for
	 * esrb_rating, publisher, platform, region, visibility and status below.
	 */
	@SerializedName("genre")
	public Map<String, String> genre;
	public ArrayList<MapData> genre_old;
	
	@SerializedName("esrb_rating")
	public Map<String, String> esrb_rating;
	public ArrayList<MapData> esrb_rating_old;
	
	@SerializedName("publisher")
	public Map<String, String> publisher;
	public ArrayList<MapData> publisher_old;
	
	@SerializedName("platform")
	public Map<String, String> platform;
	public ArrayList<MapData> platform_old;
	
	@SerializedName("region")	
	public Map<String, String> region;
	public ArrayList<MapData> region_old;
	
	@SerializedName("visibility")
	public Map<String, String> visibility;
	public ArrayList<MapData> visibility_old;
	
	@SerializedName("status")
	public Map<String, String> status;
	public ArrayList<MapData> status_old;

	@SerializedName("store_id")
	public int store_id;
	
	@SerializedName("currency_code")
	public String currency_code;
	
	@SerializedName("currency_symbol")
	public String currency_symbol;			
	
	//X pos codes of the product
	public ArrayList<String> lsCodes;
	
	/**
	 * Stores the raw value; getDescription still returns short_description when this is null or
	 * empty.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	public int getEntity_type_id() {
		return entity_type_id;
	}

	public void setEntity_type_id(int entity_type_id) {
		this.entity_type_id = entity_type_id;
	}

	public int getAttribute_set_id() {
		return attribute_set_id;
	}

	public void setAttribute_set_id(int attribute_set_id) {
		this.attribute_set_id = attribute_set_id;
	}

	public int getEntity_id() {
		return entity_id;
	}

	public void setEntity_id(int entity_id) {
		this.entity_id = entity_id;
	}

	public String getType_id() {
		return type_id;
	}

	public void setType_id(String type_id) {
		this.type_id = type_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShort_description() {
		return short_description;
	}

	public void setShort_description(String short_description) {
		this.short_description = short_description;
	}

	/**
	 * Replaces genre_old, the list getGenre reads its first name from; the genre Map is left
	 * unchanged.
	 */
	public void setGenre(ArrayList<MapData> genre_old) {
		this.genre_old = genre_old;
	}

	/**
	 * Returns the publisher_old list, not the publisher Map parsed from the JSON, so it is null
	 * unless a setter or other code has filled it.
	 */
	public ArrayList<MapData> getPublisher() {
		return this.publisher_old;
	}

	public void setPublisher(ArrayList<MapData> publisher_old) {
		this.publisher_old = publisher_old;
	}

	public String getOld_id() {
		return old_id;
	}

	public void setOld_id(String old_id) {
		this.old_id = old_id;
	}

	/**
	 * Replaces the whole platform list, whereas the setPlatform(MapData) overload below appends
	 * one entry to it.
	 */
	public void setPlatform(ArrayList<MapData> platform_old) {
		this.platform_old = platform_old;
	}

	/**
	 * Replaces the whole region list, whereas setRegion(MapData) appends; getRegion and
	 * getPlatformEx read its first entry.
	 */
	public void setRegion(ArrayList<MapData> region_old) {
		this.region_old = region_old;
	}

	/**
	 * Returns the full esrb_rating_old list; getESRB gives only the first entry's name.
	 */
	public ArrayList<MapData> getEsrb_rating() {
		return this.esrb_rating_old;
	}

	public void setEsrb_rating(ArrayList<MapData> esrb_rating_old) {
		this.esrb_rating_old = esrb_rating_old;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String getUrl_path() {
		return url_path;
	}

	public void setUrl_path(String url_path) {
		this.url_path = url_path;
	}

	public String getRelease_date() {
		return release_date;
	}

	public void setRelease_date(String release_date) {
		this.release_date = release_date;
	}

	public String getNews_from_date() {
		return news_from_date;
	}

	public void setNews_from_date(String news_from_date) {
		this.news_from_date = news_from_date;
	}

	public String getNews_to_date() {
		return news_to_date;
	}

	public void setNews_to_date(String news_to_date) {
		this.news_to_date = news_to_date;
	}

	public String getCategory_ids() {
		return category_ids;
	}

	public void setCategory_ids(String category_ids) {
		this.category_ids = category_ids;
	}

	public String getRequired_options() {
		return required_options;
	}

	public void setRequired_options(String required_options) {
		this.required_options = required_options;
	}

	/**
	 * Returns status_old, not the status Map from the JSON.
	 */
	public ArrayList<MapData> getStatus() {
		return this.status_old;
	}

	public void setStatus(ArrayList<MapData> status_old) {
		this.status_old = status_old;
	}

	public int getHas_options() {
		return has_options;
	}

	public void setHas_options(int has_options) {
		this.has_options = has_options;
	}

	public String getUrl_key() {
		return url_key;
	}

	public void setUrl_key(String url_key) {
		this.url_key = url_key;
	}

	/**
	 * Returns visibility_old, not the visibility Map from the JSON.
	 */
	public ArrayList<MapData> getVisibility() {
		return this.visibility_old;
	}

	public void setVisibility(ArrayList<MapData> visibility_old) {
		this.visibility_old = visibility_old;
	}

	public String getImage_label() {
		return image_label;
	}

	public void setImage_label(String image_label) {
		this.image_label = image_label;
	}

	public String getSmall_image_label() {
		return small_image_label;
	}

	public void setSmall_image_label(String small_image_label) {
		this.small_image_label = small_image_label;
	}

	public String getThumbnail_label() {
		return thumbnail_label;
	}

	public void setThumbnail_label(String thumbnail_label) {
		this.thumbnail_label = thumbnail_label;
	}

	public String getCreated_at() {
		return created_at;
	}

	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}

	public String getUpdated_at() {
		return updated_at;
	}

	public void setUpdated_at(String updated_at) {
		this.updated_at = updated_at;
	}

	public int getIs_preowned() {
		return is_preowned;
	}

	public void setIs_preowned(int is_preowned) {
		this.is_preowned = is_preowned;
	}

	public String getPreowned_link() {
		return preowned_link;
	}

	public void setPreowned_link(String preowned_link) {
		this.preowned_link = preowned_link;
	}

	public String getPromo_text() {
		return promo_text;
	}

	public void setPromo_text(String promo_text) {
		this.promo_text = promo_text;
	}

	public String getBarcode1() {
		return barcode1;
	}

	public void setBarcode1(String barcode1) {
		this.barcode1 = barcode1;
	}

	public String getBarcode2() {
		return barcode2;
	}

	public void setBarcode2(String barcode2) {
		this.barcode2 = barcode2;
	}

	public String getBarcode3() {
		return barcode3;
	}

	public void setBarcode3(String barcode3) {
		this.barcode3 = barcode3;
	}

	public String getBarcode4() {
		return barcode4;
	}

	public void setBarcode4(String barcode4) {
		this.barcode4 = barcode4;
	}

	public String getBarcode5() {
		return barcode5;
	}

	public void setBarcode5(String barcode5) {
		this.barcode5 = barcode5;
	}

	public String getHot_tag() {
		return hot_tag;
	}

	public void setHot_tag(String hot_tag) {
		this.hot_tag = hot_tag;
	}

	public String getXpos_active() {
		return xpos_active;
	}

	public void setXpos_active(String xpos_active) {
		this.xpos_active = xpos_active;
	}

	public String getNew_price_3() {
		return new_price_3;
	}

	public void setNew_price_3(String new_price_3) {
		this.new_price_3 = new_price_3;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getGroup_price() {
		return group_price;
	}

	public void setGroup_price(String group_price) {
		this.group_price = group_price;
	}

	public String getSpecial_price() {
		return special_price;
	}

	public void setSpecial_price(String special_price) {
		this.special_price = special_price;
	}

	public String getSpecial_from_date() {
		return special_from_date;
	}

	public void setSpecial_from_date(String special_from_date) {
		this.special_from_date = special_from_date;
	}

	public String getSpecial_to_date() {
		return special_to_date;
	}

	public void setSpecial_to_date(String special_to_date) {
		this.special_to_date = special_to_date;
	}

	public String getMinimal_price() {
		return minimal_price;
	}

	public void setMinimal_price(String minimal_price) {
		this.minimal_price = minimal_price;
	}

	public String getCost() {
		return cost;
	}

	public void setCost(String cost) {
		this.cost = cost;
	}

	/**
	 * Returns msrp_enabled_old, the list form, not the msrp_enabled Map from the JSON.
	 */
	public ArrayList<MapData> getMsrp_enabled() {
		return this.msrp_enabled_old;
	}

	public void setMsrp_enabled(ArrayList<MapData> msrp_enabled_old) {
		this.msrp_enabled_old = msrp_enabled_old;
	}

	/**
	 * Returns the _old list form of this attribute, not its Map from the JSON.
	 */
	public ArrayList<MapData> getMsrp_display_actual_price_type() {
		return this.msrp_display_actual_price_type_old;
	}

	public void setMsrp_display_actual_price_type(ArrayList<MapData> msrp_display_actual_price_type_old) {
		this.msrp_display_actual_price_type_old = msrp_display_actual_price_type_old;
	}

	public String getMsrp() {
		return msrp;
	}

	public void setMsrp(String msrp) {
		this.msrp = msrp;
	}

	public String[] getTax_class_id() {
		return tax_class_id;
	}

	public void setTax_class_id(String[] tax_class_id) {
		this.tax_class_id = tax_class_id;
	}

	public String getPoints() {
		return points;
	}

	public void setPoints(String points) {
		this.points = points;
	}

	public String getMeta_title() {
		return meta_title;
	}

	public void setMeta_title(String meta_title) {
		this.meta_title = meta_title;
	}

	public String getMeta_keyword() {
		return meta_keyword;
	}

	public void setMeta_keyword(String meta_keyword) {
		this.meta_keyword = meta_keyword;
	}

	public String getMeta_description() {
		return meta_description;
	}

	public void setMeta_description(String meta_description) {
		this.meta_description = meta_description;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getImage_path() {
		return image_path;
	}

	public void setImage_path(String image_path) {
		this.image_path = image_path;
	}

	public String getSmall_image() {
		return small_image;
	}

	public void setSmall_image(String small_image) {
		this.small_image = small_image;
	}

	public String getSmall_image_path() {
		return small_image_path;
	}

	public void setSmall_image_path(String small_image_path) {
		this.small_image_path = small_image_path;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getThumbnail_path() {
		return thumbnail_path;
	}

	public void setThumbnail_path(String thumbnail_path) {
		this.thumbnail_path = thumbnail_path;
	}

	public MediaGalleryData getMedia_gallery() {
		return media_gallery;
	}

	public void setMedia_gallery(MediaGalleryData media_gallery) {
		this.media_gallery = media_gallery;
	}

	public String getGallery() {
		return gallery;
	}

	public void setGallery(String gallery) {
		this.gallery = gallery;
	}

	public String[] getIs_recurring() {
		return is_recurring;
	}

	public void setIs_recurring(String[] is_recurring) {
		this.is_recurring = is_recurring;
	}

	public String getRecurring_profile() {
		return recurring_profile;
	}

	public void setRecurring_profile(String recurring_profile) {
		this.recurring_profile = recurring_profile;
	}

	public String getCustom_design_from() {
		return custom_design_from;
	}

	public void setCustom_design_from(String custom_design_from) {
		this.custom_design_from = custom_design_from;
	}

	public String getCustom_design_to() {
		return custom_design_to;
	}

	public void setCustom_design_to(String custom_design_to) {
		this.custom_design_to = custom_design_to;
	}

	public String getCustom_layout_update() {
		return custom_layout_update;
	}

	public void setCustom_layout_update(String custom_layout_update) {
		this.custom_layout_update = custom_layout_update;
	}

	/**
	 * Returns options_container_old, not the options_container Map from the JSON.
	 */
	public ArrayList<MapData> getOptions_container() {
		return this.options_container_old;
	}

	public void setOptions_container(ArrayList<MapData> options_container_old) {
		this.options_container_old = options_container_old;
	}

	public String[] getGift_wrapping_available() {
		return gift_wrapping_available;
	}

	public void setGift_wrapping_available(String[] gift_wrapping_available) {
		this.gift_wrapping_available = gift_wrapping_available;
	}

	public String getGift_wrapping_price() {
		return gift_wrapping_price;
	}

	public void setGift_wrapping_price(String gift_wrapping_price) {
		this.gift_wrapping_price = gift_wrapping_price;
	}

	public WareHouseData[] getStock() {
		return stock;
	}

	public void setStock(WareHouseData[] stock) {
		this.stock = stock;
	}

	public VideoData[] getVideos() {
		return videos;
	}

	public void setVideos(VideoData[] videos) {
		this.videos = videos;
	}

	public boolean isIn_wishlist() {
		return in_wishlist;
	}

	public void setIn_wishlist(boolean in_wishlist) {
		this.in_wishlist = in_wishlist;
	}

	public OptionData getOptions() {
		return options;
	}

	public void setOptions(OptionData options) {
		this.options = options;
	}

	public String getFinal_price() {
		return final_price;
	}

	public void setFinal_price(String final_price) {
		this.final_price = final_price;
	}

	public String getStock_status() {
		return stock_status;
	}

	public void setStock_status(String string) {
		this.stock_status = string;
	}

	public ArrayList<String> getLsCodes() {
		return lsCodes;
	}

	/**
	 * Replaces the whole code list held in lsCodes; the annotated codes list is not changed.
	 */
	public void setLsCodes(ArrayList<String> lsCodes) {
		this.lsCodes = lsCodes;
	}

	//return the first value from the esrb list and genre list, because it is just one value
	public String getESRB(){
		// Null when the list is null or empty; otherwise the name of entry 0. For example, entries
		// named "A" then "B" give "A", and any later entries are ignored.
		return this.esrb_rating_old!=null && this.esrb_rating_old.size()>0? this.esrb_rating_old.get(0).name:null;
	}
	
	
	/**
	 * Same first-entry rule as getESRB, applied to genre_old: returns the first entry's name, or
	 * null when the list is null or empty.
	 */
	public String getGenre(){
		return this.genre_old!=null && this.genre_old.size()>0? this.genre_old.get(0).name:null;
	}

	/**
	 * Returns the name of the first platform entry; getPlatformValue returns that same entry's
	 * value field instead.
	 */
	public String getPlatform(){
		return this.platform_old!=null && this.platform_old.size()>0? this.platform_old.get(0).name:null;
	}
	
	public String getPlatformValue(){
		return this.platform_old!=null && this.platform_old.size()>0? this.platform_old.get(0).value:null;
	}

	/**
	 * Appends rather than replaces, so after two calls the list holds two entries, but getPlatform
	 * and getPlatformValue still report only the first one added.
	 */
	public void setPlatform(MapData mapData) {
		// The list is created on first use, so a product whose platform_old is still null can
		// receive entries one at a time.
		if(platform_old== null)
			platform_old=new ArrayList<MapData>();
		this.platform_old.add(mapData);
		
	}
	
	/**
	 * Appends to region_old and creates it when null, like setPlatform(MapData); only the first
	 * region added is seen by getRegion and getPlatformEx.
	 */
	public void setRegion(MapData mapData) {
		if(region_old== null)
			region_old=new ArrayList<MapData>();
		this.region_old.add(mapData);
		
	}
	
	/**
	 * Returns the whole first MapData entry, not only its name, or null when region_old is null or
	 * empty.
	 */
	public MapData getRegion(){
		return this.region_old!=null && this.region_old.size()>0? this.region_old.get(0):null;
	}
	
	/**
	 * Joins the first platform name and the first region name with " - ": platform "X" and region
	 * "Y" give "X - Y". Returns null when either list is missing or empty, so a platform without a
	 * region yields null, not the bare platform name.
	 */
	public String getPlatformEx(){
		String p=getPlatform();
		return p==null || this.region_old==null || this.region_old.size()==0?null:p+" - "+this.region_old.get(0).name;
	}
	
	//falls back to short_description when description is empty
	public String getDescription(){
		// An empty string counts as missing, but a description made only of spaces is returned as
		// it is. When both fields are null, the result is null.
		return description== null || description.length()==0?this.short_description:description;
	}
	
	/**
	 * new_price_3 wins when it is non-blank after trimming: new_price_3 "59.99" with final_price
	 * "49.99" gives true. With new_price_3 null or "  ", price is compared instead, so price
	 * "49.99" against final_price "49.99" gives false. In that fallback branch price must not be
	 * null, because equalsIgnoreCase is called on it.
	 */
	public boolean hasSpecialPrice(){
		return this.new_price_3 !=null && !TextUtils.isEmpty(this.new_price_3.trim())?!new_price_3.equalsIgnoreCase(final_price): !this.price.equalsIgnoreCase(final_price);
	}
	
	/**
	 * Uses the same blank test as hasSpecialPrice, so the old price shown is the same string that
	 * was compared with final_price. new_price_3 is returned untrimmed.
	 */
	public String getBeforeDiscountPrice(){
		return this.new_price_3 !=null && !TextUtils.isEmpty(this.new_price_3.trim())? this.new_price_3:this.price;
	}
	
	/**
	 * Null when no discount applies, so a caller can hide a second price; otherwise it returns
	 * final_price.
	 */
	public String getSpecialPrice(){
		return hasSpecialPrice()?this.final_price:null;
	}
	
	//return if the product has platforms or is a video game
	public boolean hasPlatForms(){
		// False when options is null or its Platform_old list is null or empty. This reads the
		// options object, not this product's own platform_old list.
		return options != null && options.Platform_old!=null && options.Platform_old.size() > 0;
	}
	
	/**
	 * Element type of the codes list, mapped from objects that hold a single code key. As a
	 * non-static inner class, each instance belongs to an enclosing ProductData.
	 */
	public class Code
	{
		@SerializedName("code")
		public String code;
	}
}
