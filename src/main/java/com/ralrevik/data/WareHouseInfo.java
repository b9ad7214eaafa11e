/*
 * Gson target for a warehouse's details; the is_central, enable and is_active flags arrive as ints
 * rather than booleans, while qty and both location coordinates stay strings.
 */
package com.ralrevik.data;

import com.google.gson.annotations.SerializedName;

public class WareHouseInfo {
	@SerializedName("is_central")
	public int is_central;

	@SerializedName("contact_name")
	public String contact_name;

	@SerializedName("country")
	public String country;

	/**
	 * Unlike the coordinates, distance is parsed straight into a double; a missing key leaves it
	 * at 0.0.
	 */
	@SerializedName("distance")
	public double distance;

	@SerializedName("street")
	public String street;

	@SerializedName("enable")
	public int enable;

	@SerializedName("region")
	public String region;

	@SerializedName("postcode")
	public String postcode;

	@SerializedName("location_y")
	public String location_y;

	@SerializedName("is_active")
	public int is_active;

	@SerializedName("contact_email")
	public String contact_email;

	@SerializedName("address_type")
	public String address_type;

	@SerializedName("store_id")
	public int store_id;

	@SerializedName("warehouse_id")
	public int warehouse_id;

	@SerializedName("label")
	public String label;

	@SerializedName("qty")
	public String qty;

	@SerializedName("city")
	public String city;

	@SerializedName("contact_phone")
	public String contact_phone;

	@SerializedName("location_x")
	public String location_x;

}
