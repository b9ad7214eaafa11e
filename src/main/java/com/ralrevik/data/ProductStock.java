/*
 * Holds a product's id, SKU and warehouse list behind getters and setters, with the field names
 * written in upper case.
 */
package com.ralrevik.data;

import java.util.List;

public class ProductStock {
	
	
	private String PRODUCT_ID;
	/**
	 * Starts null, so check it before iterating. WAREHOUSE names both this field and the list's
	 * element type.
	 */
	private List<WAREHOUSE> WAREHOUSE = null;
	private String PRODUCT_SKU;
	
	public String getPRODUCT_ID() {
	return PRODUCT_ID;
	}

	public void setPRODUCT_ID(String productId) {
	this.PRODUCT_ID = productId;
	}

	public List<WAREHOUSE> getWAREHOUSE() {
	return WAREHOUSE;
	}

	public void setWAREHOUSE(List<WAREHOUSE> warehouse) {
	this.WAREHOUSE = warehouse;
	}

	public String getPRODUCT_SKU() {
	return PRODUCT_SKU;
	}

	public void setPRODUCT_SKU(String productSku) {
	this.PRODUCT_SKU = productSku;
	}
}
