/*
 * Groups a device's model, android_id and challenge string as plain public fields.
 */
package com.ralrevik.data;

public class RegistDeviceData {
	public String model;

	public String android_id;
	
	public String challenge;
}
