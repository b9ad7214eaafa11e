package com.ralrevik.data;

import com.google.a.a.c_2;

import java.util.ArrayList;

/**
 * Holds store and currency fields beside the product list. Each ProductData also carries its own
 * copies.
 */
public class ProductListData {
	@c_2(a="category_id")
	public int category_id;
	
	@c_2(a="store_id")
	public int store_id;
	
	@c_2(a="currency_code")
	public String currency_code;
	
	@c_2(a="currency_symbol")
	public String currency_symbol;
	
	@c_2(a="products")
	public ArrayList<ProductData> products;
}
