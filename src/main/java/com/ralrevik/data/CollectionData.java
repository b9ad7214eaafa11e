/*
 * Holds one customer's named library with its products, a total count and an all-loaded flag.
 */
package com.ralrevik.data;

import java.util.ArrayList;

public class CollectionData {
	public String customer_name;
	public String library_id;
	public String customer_id;
	public String name;
	public String customer_email;
	public ArrayList<ProductData> products;
	public boolean bLoadAllData;
	public int iTotal;
}
