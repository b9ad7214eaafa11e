/*
 * Maps a search response's processing time, record total and product list, and keeps the search
 * parameters beside them.
 */
package com.ralrevik.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchResultEnhancedData{
	
	@SerializedName("processing_time")
	public String processingTime;
	
	@SerializedName("maxrec")
	public long maxRecordCount;

	/**
	 * The product list is read from the JSON key "query", not "products", and each element is a
	 * SearchResultProductData.
	 */
	@SerializedName("query")
	public List<SearchResultProductData> products ;
	
	public SearchParamEnchanced searchParam;
}
