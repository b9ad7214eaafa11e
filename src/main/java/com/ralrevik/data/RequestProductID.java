/*
 * Wraps one product id string, which is set through the constructor or setPRODUCTID and read back
 * with getPRODUCTID; the no-argument constructor leaves it null.
 */
package com.ralrevik.data;

public class RequestProductID {
	
	private String PRODUCT_ID;
	
	public String getPRODUCTID() {
	return PRODUCT_ID;
	}
	
	public RequestProductID() {
		super();
	}
	public RequestProductID(String productId) {
		this.PRODUCT_ID = productId;

	}

	public void setPRODUCTID(String productId) {
	this.PRODUCT_ID = productId;
	}
	

}
