/*
 * Holds one category's list of products as Gson parses it, along with the store id and the
 * currency code and symbol sent with it.
 */
package com.ralrevik.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ProductListData {
	@SerializedName("category_id")
	public int category_id;
	
	@SerializedName("store_id")
	public int store_id;
	
	@SerializedName("currency_code")
	public String currency_code;
	
	@SerializedName("currency_symbol")
	public String currency_symbol;
	
	/**
	 * Stays null when the key is absent from the JSON.
	 */
	@SerializedName("products")
	public ArrayList<ProductData> products;
}
