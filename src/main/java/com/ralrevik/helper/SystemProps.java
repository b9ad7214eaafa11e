package com.ralrevik.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.ralrevik.playe.PlayeUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * 获取系统属性
 *
 */
public class SystemProps {

// 系统属性：
// ro.miui.ui.version.name(MIUI版本)
	/**
	 * Reads a single system property via getprop.
	 * 
	 * @param prop - The system property to retrieve.
	 * @return A string corresponding to the given property value, Return null if the system property was not defined.
	 */
	public static String getSystemProperty(final String prop) {
		java.lang.Process process = null;
		BufferedReader reader = null;
		try {
			// Runs getprop as a child process and reads only the first output line.
			process = Runtime.getRuntime().exec("getprop " + prop);
			reader = new BufferedReader(
					new InputStreamReader(process.getInputStream()), 1024);
			final String line = reader.readLine();
			// Closed again in finally; closing a closed BufferedReader has no effect.
			reader.close();
			return line;
		} catch (IOException e) {
			PlayeUtils.logError("Unable to read sysprop " + prop);
			PlayeUtils.logError("getSystemProperty " + e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					PlayeUtils.logError("Exception while closing InputStream :" + e);
				}
			}
			if (process != null) {
				process.destroy();
			}
		}
		// Reached only after an IOException; readLine itself gives null when getprop prints
		// nothing.
		return null;
	}
	
	//查询是否是MIUI V6系统
	public static boolean isMiui(){
		String miui = getSystemProperty("ro.miui.ui.version.name");
		if ( miui != null && miui.equalsIgnoreCase("V6")){
			return true;
		}
		return false;
	}
	
    /**
     * Compares the top activity's package of the most recent task with this app's package. No task
     * returned counts as not in foreground.
     */
    public static boolean isAppInForeground(Context context){
    	ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
        if (runningTasks.isEmpty()) return false;
        String packageName = runningTasks.get(0).topActivity.getPackageName();
        return !TextUtils.isEmpty(packageName) && packageName.equals(context.getPackageName());
    }
    		
}
