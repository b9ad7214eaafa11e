/*
 * Wraps one product with its store, currency and type fields and the counters iNum, iMaxNum and
 * iTmpCurrencyIndex, the last of which starts at -1.
 */
package com.ralrevik.data;

public class ProductDetailData {
	public ProductData productDetail;
	public int store_id;
	public String currency_code;
	public String currency_symbol;
	public String type_id;
	public int iNum = 0;
	public int iMaxNum;
	public int iTmpCurrencyIndex = -1;
}
