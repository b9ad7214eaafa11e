/*
 * Holds one channel's data as public fields, together with status and user-group codes and static
 * helpers for the channel's files on external storage. getChannelDir builds the root path once and
 * caches it in a static field. getIconDir and getBuildDir add the "icon" and "build" subfolders to
 * that root, creating them if needed. getBitmap resolves a name inside the icon folder and loads
 * it through Common.LoadBitmapSample, so every call also makes sure the icon folder exists.
 */
package com.ixvidex.channel;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.ralrevik.playe.PlayeApp;
import com.ixvidex.mechat.Common;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ChannelInfo {
    public String sUrl;
    public String sTitle;
    public String sPublisher;
    public String sIcon;
    public String sDate;
    public String sContent;
    public String sBanner;
    public String sDescript;
    public List<String> img_list;
    public String cover_image;
    public String sGroupId;
    public String sCreateDate;
    public int iOwnId;
    public int iStatus;
    public String sLetter;
    public int iIsJosin;
    public int iIsGroup;
    public String sReason;
    public int iUserGroup;
    public String broadcast_id;
    
    /**
     * Public status codes 0 to 3; no method in this class reads them or iStatus.
     */
    public static final int       CHANNEL_STATUS_PENDING           = 0;
    public static final int       CHANNEL_STATUS_APPROVED          = 1;
    public static final int       CHANNEL_STATUS_REJECTED          = 2;
    public static final int       CHANNEL_STATUS_CANCEL            = 3;
	
	/**
	 * Public user-group codes 0 to 3; no method in this class reads them or iUserGroup.
	 */
	public static final int       USER_GROUP_EXTERNAL_NORMAL            = 0;
	public static final int       USER_GROUP_INTERNAL_NORMAL            = 1;
	public static final int       USER_GROUP_ADMIN                      = 2;
	public static final int       USER_GROUP_CREATE                     = 3;
	
    /**
     * The root is "/imes/.channel" under external storage, and the icon and build folders sit
     * directly inside it.
     */
    public static final String CHANNEL_DIR = ".channel";
    public static final String CHANNEL_ICON = "icon";
    public static final String CHANNEL_BUILD = "build";
    

	/**
	 * Static, so the first resolved root is shared by every instance and reused for the rest of
	 * the process.
	 */
	private static String                  sChannelRoot                 = null;
	
    /**
     * Gives "" for a null or empty sDate, so callers never get null.
     */
    public String getDate()
    {
    	return TextUtils.isEmpty(sDate) ? "" : sDate;
    }
    
    /**
     * Only the first call builds the path. Later calls return the cached string even if the login
     * state or storage location has changed since.
     */
    private static String getChannelDir()
    {
    	if (sChannelRoot == null) {
			// The text already in the builder from loginPlatform comes first, ahead of the
			// external storage path.
			StringBuilder builder = PlayeApp.instance.loginPlatform();
			builder.append(Environment.getExternalStorageDirectory().toString())
					.append("/imes/").append(CHANNEL_DIR);
			sChannelRoot = builder.toString();
    	}
    	
    	return sChannelRoot;
    }
    
    public static class ChannelBitmapInfo
    {
    	boolean bLoadSucc;
    	Bitmap  bitmap;
    }
    
    /**
     * Returns a non-null result only after a successful load, with bLoadSucc true. An empty url, a
     * missing file and an IOException all return null.
     */
    public static ChannelBitmapInfo getBitmap(String url, int w, int h)
    {
    	if (!TextUtils.isEmpty(url)) {
    		String icon_dir = getIconDir();
    		// url is a child name inside the icon folder, not a remote address.
    		File file = new File(icon_dir, url);
    		if (file.exists()) {
    			ChannelBitmapInfo info = new ChannelBitmapInfo();
    			try {
					// w and h are passed unchanged to Common.LoadBitmapSample.
					info.bitmap = Common.LoadBitmapSample(file, w, h);
					info.bLoadSucc = true;
					return info;
				} catch (IOException e) {
					e.printStackTrace();
					info.bitmap = null;
					info.bLoadSucc = false;
				}
    			
    		}
    	}
    	
    	return null;
    }
    
    /**
     * mkdirs' result is not checked, so the returned path may still not exist if creation failed.
     */
    public static String getIconDir()
    {
		String dir = getChannelDir();
		File file = new File(dir, CHANNEL_ICON);
		if (!file.exists()) {
			file.mkdirs();
		}
		
		return file.toString();
    }
    
    /**
     * Works the same way as getIconDir, but for the build folder.
     */
    public static String getBuildDir()
    {
    	String dir = getChannelDir();
    	File file  = new File(dir, CHANNEL_BUILD);
    	if (!file.exists()) {
    		file.mkdirs();
    	}
    	
		return file.toString();
    }
    
    public static class Author
    {
    	public int userid; 
    	public String nickname;
    	public String avator;
    }
    
    public Author    author;
    public int       iId;
    public int       iUnread      = 0;
	
    public int       iCategroy;
    public String    sIC1;
    public String    sIC2;
    
    public String    sUpdateContent;
    
    public String    sMessage     = "Welcome";        //欢迎
    public String    sLocation;    			//地址
    
    public int       default_banner = 0;
    public int       default_profile = 0;
    
    public int       iPressLike    = 0;
    public String    sLikeNum = "0";
    public String    sCommentNum = "0";
    
    public int       iIsAdmin		= 0;
    public String    sArca;
    
    public int       iChannelFrom;
}
