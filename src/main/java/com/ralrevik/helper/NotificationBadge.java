/*
 * Sets a message count on a Notification by reflection. It first calls setMessageCount on the
 * object in its extraNotification field. If any step throws, it builds an
 * android.app.MiuiNotification, sets its messageCount and stores it in that field, silently
 * ignoring failures.
 */
package com.ralrevik.helper;

import android.app.Notification;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class NotificationBadge {
	public static void setBadgeCount(Notification note, int count) {
		Object obj = null;
		try {
			Field field = note.getClass().getDeclaredField("extraNotification");
			obj = field.get(note);
			Method method = obj.getClass().getDeclaredMethod("setMessageCount",Integer.TYPE);
			method.invoke(obj, count);
		} catch (Exception e1) {
			try {				
				// fallback: MiuiNotification
				Class<?> mn = Class.forName("android.app.MiuiNotification");
		        obj = mn.newInstance();
		        Field f1 = obj.getClass().getDeclaredField("messageCount");
		        f1.setAccessible(true);
		        try {
					f1.set(obj, count);
				} catch (Exception e) {
					// If the field rejects an int, the count is stored as its decimal text, so 5
					// becomes "5".
					f1.set(obj, count+"");
				}
		        
		        Field f2 = note.getClass().getField("extraNotification");
		        f2.setAccessible(true);
		        f2.set(note, obj);
			} catch (Exception e2) {
				
			}			
		}
	}
}
