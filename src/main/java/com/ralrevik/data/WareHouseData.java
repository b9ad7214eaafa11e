package com.ralrevik.data;

import com.google.a.a.c_2;

public class WareHouseData {
	@c_2(a = "warehouse_data")
	public WareHouseInfo warehouse_data;

	/**
	 * Quantity arrives as a String here, while warehouse_id is an int.
	 */
	@c_2(a = "warehouse_qty")
	public String warehouse_qty;

	@c_2(a = "warehouse_id")
	public int warehouse_id;

	@c_2(a = "warehouse_name")
	public String warehouse_name;
}
