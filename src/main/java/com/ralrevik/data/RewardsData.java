/*
 * Groups reward products with a point total and two flags, bLoadAllData and bUpdate.
 */
package com.ralrevik.data;

import java.util.ArrayList;

public class RewardsData {
	public ArrayList<ProductData> products;
	public int iRewardPoints;
	
	public boolean bLoadAllData;
	
	public boolean bUpdate;
}
