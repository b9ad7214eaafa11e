/*
 * Computes the great-circle distance in metres between two longitude/latitude points through one
 * lazily created shared instance, and formats a metre value as a metre or kilometre string.
 */
package com.ralrevik.helper;

import java.text.DecimalFormat;

public class DistanceCalculator {

	  private  double PI = 3.14159265359;
	  private  double TWO_PI = 6.28318530712;
	  private  double DEG_TO_RAD = 0.01745329252;        
	  private  double EARTH_RADIUS = 6370693.5;
	  
	  private static DistanceCalculator instance;
	  
	  /**
	   * Synchronized so that concurrent first calls cannot each create an instance.
	   */
	  public static synchronized DistanceCalculator getInstance(){
		  if ( instance == null ) {
			  instance = new DistanceCalculator();
		  }	
		  return instance;
	  }
	  
      private DistanceCalculator(){
    	  
      }
	  
	  /**查询两点间的距离
	 * @param longitude1
	 * @param latitude1
	 * @param longitude2
	 * @param latitude2
	 * @return
	 */
	public double distance (final double longitude1,final double latitude1,final double longitude2,final double latitude2) {
		  double distance = 0.0d;
		  double lon1 = DEG_TO_RAD * longitude1;
		  double lat1 = DEG_TO_RAD * latitude1;
		  double lon2 = DEG_TO_RAD * longitude2;
		  double lat2 = DEG_TO_RAD * latitude2;		
		  double cos = Math.sin(lat1)*Math.sin(lat2)+Math.cos(lat1)*Math.cos(lat2)*Math.cos(lon1 - lon2);
		  // Rounding can push the cosine just past ±1, where Math.acos returns NaN, so it is
		  // clamped; identical points give 1 and a distance of 0.
		  if ( cos > 1 ) {
			  cos = 1;
		  }else if ( cos < -1 ) {
			  cos = -1;
		  }
		  distance = Math.acos(cos) * EARTH_RADIUS;
		  return distance;
	  }


	public static String formatDistance(final double distance){
		//1km,10km
		String result = "- km"; 
		boolean isKM = false;
		double value = distance;
		if ( value == 0 ) {
			return result;
		}
		if(value >= 1000){
			isKM = true;
			value = value / 1000;
		}
		// The pattern ".00" keeps two decimals and drops a zero integer part: 1500 gives "1.50km",
		// 500 gives "500.00m" and 0.5 gives ".50m".
		DecimalFormat df = new DecimalFormat(".00");
		String _distance = df.format(value);
		result = _distance + (isKM? "km" : "m");
		return result;
	}
}
