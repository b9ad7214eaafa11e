/*
 * Pairs a nested WareHouseInfo with the warehouse's id, name and a string quantity, all bound by
 * Gson keys.
 */
package com.ralrevik.data;

import com.google.gson.annotations.SerializedName;

public class WareHouseData {
	@SerializedName("warehouse_data")
	public WareHouseInfo warehouse_data;

	@SerializedName("warehouse_qty")
	public String warehouse_qty;

	@SerializedName("warehouse_id")
	public int warehouse_id;

	@SerializedName("warehouse_name")
	public String warehouse_name;
}
