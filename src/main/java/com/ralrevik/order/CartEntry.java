package com.ralrevik.order;

/**
 * One key and value of one product in the cart form, sent as product_data[entityId][key]=value.
 */
public class CartEntry {
    public int entityId;
    public String key;
    public String value;
}
