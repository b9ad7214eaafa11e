package com.ralrevik.user;

/**
 * A customer address. The server, the local database and the address forms each name the same
 * parts of it in their own words, so they are all kept here as plain public fields.
 */
public class Address {
	public int id;
	public int addressId;
	public int entityId;
	public int entityTypeId;
	public int parentId;
	public int customerId;
	public int type;
	public int isActive;
	public int isDefault;
	public int isDefaultBill;
	public int isDefaultShipping;
	public int isShippingAddress;
	public boolean isForce;
	public String firstName;
	public String lastName;
	public String street;
	public String addr1;
	public String address1;
	public String addressLine1;
	public String city;
	public String country;
	public String countryId;
	public String countryCode;
	public String postcode;
	public String postCode;
	public String telephone;
	public String mobile;
	public String mobileNo;
	public String phone;
	public String createDate;
	public String updateDate;
	public String createdAt;
	public String updatedAt;
}
