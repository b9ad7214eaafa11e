package com.ralrevik.item;

/**
 * A product's name and platform for a list row.
 */
public class ProductListItem {
    public String name;
    public String platform;
}
