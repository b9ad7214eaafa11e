/*
 * Plain holder for one wishlist and its ProductData items, with no Gson bindings; bUpdate and
 * store_id default to false and 0.
 */
package com.ralrevik.data;

import java.util.ArrayList;

public class WishlistData {
	
	public boolean bUpdate;
	
	public String sName;
	public String sUpdateAt;
	public String sSharing_code;
	public String sVisibility;
	public String sShared;
	public String sWishlistId;
	
	public ArrayList<ProductData> products;

	public String currency_code;
	public String currency_symbol;
	public int store_id;
}
