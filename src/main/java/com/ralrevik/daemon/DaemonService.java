/*
 * Keeps a background service running: each time it is created it registers itself with
 * DaemonWatchdog, and each start request launches PlayeService if external storage can be read. It
 * returns no binder, so clients can start it but cannot bind to it.
 */
package com.ralrevik.daemon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralrevik.playe.PlayeService;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.storage.ExternalStorageFile;

public class DaemonService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		DaemonWatchdog.schedule(this, DaemonService.class, 60);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		PlayeUtils.logError("DaemonService onStartCommand");
		// PlayeService is started only when storage is mounted read-write or read-only. Otherwise
		// this start request only logs.
		if (ExternalStorageFile.isStorageReadable()) {
			Intent playeService = new Intent(this, PlayeService.class);
			startService(playeService);
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
