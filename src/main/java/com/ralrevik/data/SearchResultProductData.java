/*
 * Holds one product row of a search result as Gson fills it from JSON, each field bound to a key
 * by its SerializedName, with prices and dates kept as raw strings.
 */
package com.ralrevik.data;

import com.google.gson.annotations.SerializedName;

public class SearchResultProductData {
	
	@SerializedName("product_id")
	public long productId;
	
	@SerializedName("sku")
	public String sku;
	
	@SerializedName("desc2")
	public String desc2;
	
	@SerializedName("release_date")
	public String releaseDate;
	
	@SerializedName("title")
	public String title;
	
	@SerializedName("box_art_url")
	public String boxArtUrl;
	
	@SerializedName("srp")
	public String srp;
	
	@SerializedName("desc1")
	public String desc1;
	
	@SerializedName("platform")
	public String platform;
	
	@SerializedName("publisher")
	public String publisher;
	
	@SerializedName("genre")
	public String genre;
	
	@SerializedName("rating")
	public String rating;
	
	@SerializedName("itemlen")
	public String itemlen;
	
	/**
	 * Read as an int from the row_count key, yet it sits on every row rather than on the result as
	 * a whole.
	 */
	@SerializedName("row_count")
	public int rowCount;
}
