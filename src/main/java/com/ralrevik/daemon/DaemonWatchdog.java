package com.ralrevik.daemon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Keeps a service alive: an alarm starts it again every interval, so a service the system
 * stopped comes back at the next alarm.
 */
public class DaemonWatchdog {

	/** Starts serviceClass every intervalSeconds from now on; a second call replaces the first. */
	public static void schedule(Context context, Class<?> serviceClass, int intervalSeconds) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager == null) {
			return;
		}
		Intent intent = new Intent(context, serviceClass);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		long interval = intervalSeconds * 1000L;
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + interval, interval, pendingIntent);
	}
}
