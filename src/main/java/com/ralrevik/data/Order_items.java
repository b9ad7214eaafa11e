package com.ralrevik.data;

/**
 * One ordered line of a transaction, as the order list sends it: every value is kept as a String.
 */
public class Order_items {
	public String product_id;
	public String price;
	public String qty_ordered;
	public String name;
	public String sku;
}
