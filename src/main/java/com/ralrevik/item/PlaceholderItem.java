package com.ralrevik.item;

/**
 * An empty row that only holds a number.
 */
public class PlaceholderItem {
    public int value;
}
