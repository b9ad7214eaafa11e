package com.elvalia.chat;

/**
 * The chat account of the user: how it signs in to the chat server and how it shows to others.
 * The session token is one for the whole app, so it is kept statically.
 */
public class ChatContact {
	private static String sessionToken;

	public String id;
	public String customerId;
	public int contactType;
	public String name;
	public String nickname;
	public String number;
	public String phone;
	public String countryCode;
	public String password;
	public String passwd;
	public String pinCode;
	public String token;
	public String code;
	public String sign;
	public String signature;
	public String icon;
	public String avatar;
	public String banner;
	public String homeBanner;
	public int status;
	public boolean valid;
	public long loginTime;
	public long updateTime;

	public static String getToken() {
		return sessionToken;
	}

	public static void setToken(String token) {
		sessionToken = token;
	}
}
