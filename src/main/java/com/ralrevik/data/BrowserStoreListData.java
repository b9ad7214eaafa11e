/*
 * Gson model for a store's categories. The JSON key "list" fills the single featureItem, while
 * "categories" fills the field named list.
 */
package com.ralrevik.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BrowserStoreListData {
    @SerializedName("store_id") public int store_id;
    @SerializedName("list") public BrowseStoreData featureItem;
    @SerializedName("categories") public List<BrowseStoreData> list;
}
