/*
 * Groups SliderData entries under one group id and name, without Gson bindings.
 */
package com.ralrevik.data;

import java.util.ArrayList;

public class SliderListData {
	
	public int group_id;
	public String sName;
	public boolean bNewActivity;
	
	public ArrayList<SliderData> sliders;
}
