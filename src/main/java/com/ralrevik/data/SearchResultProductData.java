package com.ralrevik.data;

import com.google.a.a.c_2;

/**
 * One search result row. srp, releaseDate and rating are kept as strings. Only productId (a long)
 * and rowCount (an int) are numeric, so parse the others before comparing them.
 */
public class SearchResultProductData {
	
	@c_2(a = "product_id")
	public long productId;
	
	@c_2(a = "sku")
	public String sku;
	
	@c_2(a = "desc2")
	public String desc2;
	
	@c_2(a = "release_date")
	public String releaseDate;
	
	@c_2(a = "title")
	public String title;
	
	@c_2(a = "box_art_url")
	public String boxArtUrl;
	
	@c_2(a = "srp")
	public String srp;
	
	@c_2(a = "desc1")
	public String desc1;
	
	@c_2(a = "platform")
	public String platform;
	
	@c_2(a = "publisher")
	public String publisher;
	
	@c_2(a = "genre")
	public String genre;
	
	@c_2(a = "rating")
	public String rating;
	
	@c_2(a = "itemlen")
	public String itemlen;
	
	@c_2(a = "row_count")
	public int rowCount;
}
