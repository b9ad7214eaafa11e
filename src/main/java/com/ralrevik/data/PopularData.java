/*
 * Gson model for a search keyword: its id, text, search count and customer id.
 */
package com.ralrevik.data;

import com.google.gson.annotations.SerializedName;

public class PopularData {

	@SerializedName("keyword_id") public int keyword_id;
	@SerializedName("value") public String value;
	@SerializedName("search_count") public int search_count;
	@SerializedName("customer_id") public int customer_id;
}
