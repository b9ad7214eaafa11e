/*
 * Holds a search's product list together with its result count, search time, store and currency.
 */
package com.ralrevik.data;

import java.util.ArrayList;

public class SearchResultData {
	
	public int store_id;
	public String currency_code;
	public String currency_symbol;
	public int no_of_results;
	public String search_time;
	public ArrayList<ProductData> products;

}
