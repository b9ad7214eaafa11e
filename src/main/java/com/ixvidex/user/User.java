/*
 * Plain holder for one account's name, password, profile text, login and upload flags and state
 * code, plus file extension constants; all fields are public and set without checks.
 */
package com.ixvidex.user;

public class User{
	/**
	 * Candidate values for iState; nothing here makes iState hold one of them.
	 */
	public static final int USER_STATE_OUT  = 0 ;
	public static final int USER_STATE_IN   = 1 ;
	public static final int USER_STATE_LOCK = 2 ;
	public static final String 	ICON_EXT = "" ;
	public static final String  BANNAER_EXT = "";
	public static final String 	sLog 	= ".Logo" ;
	
	public static final String 			IMAGE_EXT      = ".jpg" ;
	
	public String sName ;
	public String sPassword ;
	public String sNickname ;
	public String sTmpNickname ;
	public String sSign ;
	public String sTmpSign ;
	public String sNumber ;
	public int iId ;
	public String sCode ;
	public boolean bRegedit = false ;
	public boolean bLogin = false ;
	public boolean bUpdateGroundList = false ;
	public boolean bUploadAvater = false ;
	public boolean bUploadBanner = false ;
	public long iFirendUpdateTime ; 
	public int iUpdateCount = 0 ;
	public int iState ;
	/**
	 * Private and static, so one value is shared by every User object.
	 */
	private static String sToken ;
	private static String sLogoDir ;
	public String sIcon ;
	public String sBanner ;
	
}
