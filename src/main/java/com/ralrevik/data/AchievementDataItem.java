/*
 * One achievement: its text fields, icon, points kept as text, and whether it was achieved.
 */
package com.ralrevik.data;

public class AchievementDataItem {
	public String name;
	public String short_description;
	public String description;
	public String icon;
	public String points;
	public Boolean achieved;

}
