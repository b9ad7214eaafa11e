/*
 * Holds achievement items, the total reward points and a flag saying whether all data has loaded.
 */
package com.ralrevik.data;

import java.util.ArrayList;

public class AchievementData {

	public boolean bLoadAllData=false;
	public ArrayList<AchievementDataItem> achievementDataItems;
	public int reward_points;
	
}
