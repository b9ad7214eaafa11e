package com.ralrevik.data;

import com.google.a.a.c_2;

/**
 * One slider entry. Every id, type and sort value is an int, so any absent value reads as 0.
 */
public class SliderData {
	
    @c_2(a = "store_id")
	public int store_id;

    @c_2(a = "group_id")
    public int group_id;
    
    @c_2(a = "img_name")
    public String img_name;
    
    @c_2(a = "img_path")
    public String img_path;
	
	@c_2(a = "slider_id")
	public int slider_id;
	
	/**
	 * The annotation value is "image" while the field is img_url. Renaming the field leaves the
	 * annotation unchanged.
	 */
	@c_2(a = "image")
	public String img_url;
	
	@c_2(a = "type")
	public int type;
	
	@c_2(a = "product_id")
	public int product_id;
	
	@c_2(a = "category_id")
	public int category_id;
	
	@c_2(a = "sort_order")
	public int sort_order;
	
	@c_2(a = "link_group_id")
    public int link_group_id;
	@c_2(a = "section")
    public int section;
}
