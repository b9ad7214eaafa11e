/*
 * Holds two public String fields, first and second, with no behaviour.
 */
package com.ralrevik.transaction;

public class StringPair
{
	public String 		 		first;
	public String 		 		second;
}
