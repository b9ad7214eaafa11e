/*
 * Holds a keyword search's offset, limit, platform, sort, region and pullType as ints.
 */
package com.ralrevik.data;

public class SearchParam {
	public String keyword;
	public int offset;
	public int limit;
	public int platform;
	
	public int sort;
	public int region;
	public int pullType;
}
