/*
 * Gson model for one store category node: its ids, its place in the hierarchy (level, parent,
 * path, child and parent id lists), display and layout settings, meta text, URLs and image paths.
 */
package com.ralrevik.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BrowseStoreData {
    public int attribute_set_id;
    public String available_sort_by;
    /**
     * Child and parent ids arrive as lists of strings, while parent_id itself is an int.
     */
    public ArrayList<String> children_ids;
    public int children_count;
    public String created_at;
    public int custom_apply_to_products;
    public String custom_design;
    public String custom_design_from;
    public String custom_design_to;
    public String custom_layout_update;
    public int custom_use_parent_settings;
    @SerializedName("entity_id")
    public int entity_id;
    public String description;
    public String display_mode;
    public int entity_type_id;
    public String filter_price_range;
    public String include_in_menu;
    public int is_active;
    public int is_anchor;
    @SerializedName("is_featured") public int is_featured;
    public String landing_page;
    @SerializedName("name") public String name;
    public int level;
    public String meta_description;
    public String meta_keywords;
    public String meta_title;
    public String page_layout;
    public int parent_id;
    public ArrayList<String> parent_ids;
    public String path;
    public int position;
    public String updated_at;
    public String url_key;
    public String url_path;
    public int xpos_default;
    public int xpos_enable;
    public String xpos_name;
    @SerializedName("image")
    public String image;
    @SerializedName("thumbnail")
    public String thumbnail;
    @SerializedName("thumbnail_path")
    public String thumbnail_path;
    @SerializedName("img_path")
    public String img_path;
}
