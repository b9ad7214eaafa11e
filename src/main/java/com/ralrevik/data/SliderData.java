/*
 * Gson target for one slider entry; each field maps to a JSON key through SerializedName, so
 * renaming a Java field leaves parsing intact while changing a key string breaks it.
 */
package com.ralrevik.data;

import com.google.gson.annotations.SerializedName;

public class SliderData {
	
    @SerializedName("store_id")
	public int store_id;

    @SerializedName("group_id")
    public int group_id;
    
    @SerializedName("img_name")
    public String img_name;
    
    @SerializedName("img_path")
    public String img_path;
	
	@SerializedName("slider_id")
	public int slider_id;
	
	/**
	 * Filled from the image key, not from a key named img_url.
	 */
	@SerializedName("image")
	public String img_url;
	
	@SerializedName("type")
	public int type;
	
	@SerializedName("product_id")
	public int product_id;
	
	@SerializedName("category_id")
	public int category_id;
	
	@SerializedName("sort_order")
	public int sort_order;
	
	@SerializedName("link_group_id")
    public int link_group_id;
	@SerializedName("section")
    public int section;
}
