package com.elvalia.chat;

/**
 * The chat account of the user: how it signs in to the chat server and how it shows to others.
 * The session token is one for the whole app, so it is kept statically.
 */
public class ChatContact {
	private static String sessionToken;

	/** The account's number on the chat server; also names its folder and database. */
	public String number;
	public String password;
	public String name;
	/** Phone country code, which picks the chat server. */
	public String countryCode;
	/** 1 to be registered, 2 logging in, 3 logged in, 4 offline. */
	public int status;
	public boolean valid;
	public String icon;
	public String signature;
	public String homeBanner;
	public long loginTime;
	public long updateTime;

	public static String getToken() {
		return sessionToken;
	}

	public static void setToken(String token) {
		sessionToken = token;
	}
}
