/*
 * Finds the launcher's settings content provider by the launcher permission it declares. It then
 * queries that provider's favorites table for a row titled with this app's name. A launcher
 * install-shortcut broadcast pointing at the calling activity is sent only when no such row is
 * found. Any failure to find the provider or run the query counts as no shortcut, so a duplicate
 * request is possible in that case.
 */
package com.ralrevik.helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.ralrevik.playe.PlayeUtils;
import com.zxing.R;

import java.util.List;

public class ShortcutHelper {
    
    /**
     * Scans every provider of every installed package and returns the authority of the first one
     * whose read or write permission equals the given string. It returns null when the permission
     * is null or nothing matches.
     */
    static String findAuthority(final Context context,final String permission){
    	String result = null;
    	if ( permission != null ) {
    		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(8);
    		if ( packages != null && packages.size() > 0) {
    			for (PackageInfo info : packages) {
    				ProviderInfo[] providerInfos = info.providers;
    				if ( providerInfos != null && providerInfos.length > 0) {
    					for (ProviderInfo providerInfo : providerInfos) {
							if ( permission.equals(providerInfo.readPermission)) {
								return providerInfo.authority;
							}else if (permission.equals(providerInfo.writePermission)) {
								return providerInfo.authority;
							}
						}
    				}
				}
    		}
    	}
    	return result;
    }

    public static boolean hasShortcut(final Context context){
     	boolean result = false;
    	//["com.android.launcher.permission.READ_SETTINGS", "com.android.launcher.permission.WRITE_SETTINGS"]
    	
    	String authority = findAuthority(context, "com.android.launcher.permission.READ_SETTINGS");
    	// The write permission is tried only when no provider declares the read permission.
    	if ( authority == null ) {
			authority = findAuthority(context, "com.android.launcher.permission.WRITE_SETTINGS");
		}
    	if ( authority == null) {
			PlayeUtils.logError("no authority");
			return false;
		}
		Uri uri = Uri.parse("content://"+authority+"/favorites?notify=true");
		Cursor cursor = null;
		try{
			String appName = context.getString(R.string.app_name);
			cursor = context.getContentResolver().query(uri, new String[]{"title","iconResource"}, "title=?", new String[]{appName.trim()}, null);
		}catch(Exception e){
			cursor = null;
			PlayeUtils.logError("hasShortcut:" + e.getMessage());
		}
		// A failed query leaves cursor null, so the result stays false; the cursor is closed
		// whenever it exists.
		if (cursor != null && cursor.getCount() > 0) {
			result = true;
		}
		if (cursor != null) {
			cursor.close();
		}
    	return result;
    }
        
    public static void createShortcut(Activity activity ){
    	// The broadcast is skipped when a matching favorites row already exists.
    	if ( !hasShortcut(activity)) {
    		Intent addShortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");  
    		//android.intent.extra.shortcut.NAME属性表示快捷方式名称  
    		//android.intent.extra.shortcut.ICON属性表示快捷方式图标  
    		//android.intent.extra.shortcut.INTENT属性表示快捷方式对应的Intent  

    		addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, com.ralrevik.playe.R.drawable.playe_icon));  
    		 
    		addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(R.string.app_name));  
    		addShortcutIntent.putExtra("duplicate", false);//表示不允许重复创建  
    		
    		Intent intent = new Intent();   
    		
    		intent.setAction("android.intent.action.MAIN");
    		intent.addCategory("android.intent.category.LAUNCHER");
    		// The launch intent names the calling activity's own class, so the shortcut opens
    		// exactly this activity.
    		intent.setComponent(new ComponentName( activity.getPackageName(), activity.getClass().getName())); 
    		addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);  
    		activity.sendBroadcast(addShortcutIntent);
		}
    	
    }
}
