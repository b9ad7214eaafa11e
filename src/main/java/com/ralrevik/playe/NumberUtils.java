package com.ralrevik.playe;

public class NumberUtils {
	/**
	 * Same rules as PlayeUtils.parseDoubleSafe: commas removed, and null or unparsable text gives
	 * 0, so "1,234.5" is 1234.5.
	 */
	public static double toDouble(String value) {
		double dData = 0.0;
		if (null != value) {
			try {
				dData = Double.parseDouble(value.replace(",", ""));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return dData;
	}
}
