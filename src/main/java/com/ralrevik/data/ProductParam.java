/*
 * Carries the paging, sort and filter ints for a product request. Its constants give offset 0 and
 * limit 100 as defaults, but the fields themselves start at 0 until they are set.
 */
package com.ralrevik.data;

public class ProductParam {
	public static final int DEFAULT_START_OFFSET = 0;
	public static final int DEFAULT_LIMIT_COUNT = 100;
	
	public int category_id;
	public int offset;
	public int limit;
	public int platform;
	public int sort;
	public int pullType;
	public int customer_id;
	
	public int store_id;
	public int region;
	
	public int product_id;
	
	public String sSortFilter;
	
	public int compact;
	
	/**
	 * Untyped slot for extra data; a caller has to cast it back to the type it stored.
	 */
	public Object userObject;
}
