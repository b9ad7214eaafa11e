package com.ralrevik.data;

import com.google.a.a.c_2;

import java.util.List;

public class SearchResultEnhancedData{
	
	@c_2(a="processing_time")
	public String processingTime;
	
	@c_2(a="maxrec")
	public long maxRecordCount;

	/**
	 * Products arrive under the key query, not products. searchParam has no key.
	 */
	@c_2(a="query")
	public List<SearchResultProductData> products ;
	
	public SearchParamEnchanced searchParam;
}
