/*
 * Holds delivery settings as strings and turns the same-day cutoff hour into a number or a 12-hour
 * label.
 */
package com.ralrevik.data;

import com.ralrevik.playe.PlayeUtils;

public class DeliveryInfoData {

	public String freeDeliveryMinimumSpending;
	public String freeDeliveryTipDescription;
	public String sameDayDeliveryLatestTime;
	
	/**
	 * The parsed value is truncated toward zero by the int cast, so "17.5" gives 17.
	 */
	public int getSameDayDeliveryTime() {
    	return (int)PlayeUtils.parseFloatSafe(sameDayDeliveryLatestTime);
    }
	
	public String getSameDayDeliveryTimeString() {
		// A missing value gives null instead of a label.
		if(sameDayDeliveryLatestTime == null) {
    		return null;
    	}
		int iTime = (int)PlayeUtils.parseFloatSafe(sameDayDeliveryLatestTime);
    	// Hours above 12 drop 12 and get " pm", so 17 gives "5 pm". 12 gives "12 pm", and anything
    	// lower gets " am", so 0 gives "0 am".
    	if(iTime >12) {
			return Integer.toString(iTime-12) + " pm";
		} else if(iTime == 12) {
			return "12 pm";
		} else {
			return Integer.toString(iTime) + " am";
		}
    }
}
