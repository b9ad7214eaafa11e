/*
 * Holds an API username and password pair.
 */
package com.ralrevik.data;

public class ChallengeData {

	public String api_username;
	public String api_password;
	
}
