/*
 * Plain holder for one store's settings with no SerializedName annotations, so a JSON mapper must
 * match these exact field names; most values are strings, except country_code and is_default.
 */
package com.ralrevik.data;

public class StoreInfo {
	public String store_id;
    public String group_id;
    public String group_name;
    public String backorders;
    public String sort_order;
    public String code;
    public int country_code;
    public String country;
    public String root_category_id;
    public String store_locale;
    public String store_url;
    public String website_id;
	public boolean is_default;
    public String website_name;
	public String is_active;
	public String name;
	public String base_currency_symbol;
	public String base_currency_code;
}
