package com.ralrevik.data;

import com.google.a.a.c_2;

/**
 * is_central, enable and is_active are ints here, whereas WAREHOUSE holds IS_CENTRAL as a String.
 * qty and both coordinates stay strings in both classes.
 */
public class WareHouseInfo {
	@c_2(a = "is_central")
	public int is_central;

	@c_2(a = "contact_name")
	public String contact_name;

	@c_2(a = "country")
	public String country;

	@c_2(a = "distance")
	public double distance;

	@c_2(a = "street")
	public String street;

	@c_2(a = "enable")
	public int enable;

	@c_2(a = "region")
	public String region;

	@c_2(a = "postcode")
	public String postcode;

	@c_2(a = "location_y")
	public String location_y;

	@c_2(a = "is_active")
	public int is_active;

	@c_2(a = "contact_email")
	public String contact_email;

	@c_2(a = "address_type")
	public String address_type;

	@c_2(a = "store_id")
	public int store_id;

	@c_2(a = "warehouse_id")
	public int warehouse_id;

	@c_2(a = "label")
	public String label;

	@c_2(a = "qty")
	public String qty;

	@c_2(a = "city")
	public String city;

	@c_2(a = "contact_phone")
	public String contact_phone;

	@c_2(a = "location_x")
	public String location_x;

}
