/*
 * Holds one item's pid, price and quantity as strings.
 */
package com.ralrevik.data;

public class GamificShippingData {

	public String pid;
	public String price;
	public String quantity;
	
}
