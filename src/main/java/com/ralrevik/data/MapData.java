/*
 * Holds one name and value pair.
 */
package com.ralrevik.data;

public class MapData {
	public String value;
	public String name;
}
