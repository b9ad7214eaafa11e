/*
 * Gson model for options. Region and Platform are read as string-to-string maps, and the _old
 * fields hold MapData lists that have no JSON annotation.
 */
package com.ralrevik.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Map;

public class OptionData
{
	@SerializedName("Region")public Map<String,String> Region;
	@SerializedName("Platform")public Map<String,String> Platform;
	public ArrayList<MapData> Platform_old;
	public ArrayList<MapData> Region_old;
	

	
}
