/*
 * Keeps an app directory on external storage present. ensurePlayeDir builds the path once, caches
 * it in a static field, and creates the directory whenever it is missing. Constructing
 * PlayeDirectory starts a DirObserver on that path. When the observer sees the directory gone, it
 * recreates the directory and starts a fresh observer.
 */
package com.ralrevik.storage;

import android.os.Environment;
import android.os.FileObserver;

import com.ralrevik.playe.PlayeApp;

public class PlayeDirectory {
	
	private DirObserver observer;
	/**
	 * Built on first use; every later call reuses the cached path.
	 */
	private static String playeDirPath;
	
	public PlayeDirectory() {
		observer = new DirObserver(ensurePlayeDir());
		observer.startWatching();
	}
	
	public static String ensurePlayeDir() {
		if (playeDirPath == null) {
			StringBuilder builder = PlayeApp.instance.getPathBuilder();
			builder.append(Environment.getExternalStorageDirectory().toString());
			builder.append("/").append("playe");
			playeDirPath = builder.toString();
		}
		
		ExternalStorageFile playeFile = new ExternalStorageFile(playeDirPath, true);
		// With permission checks on, exists reports false when read permission is missing, so
		// mkdirs is then attempted and still needs write permission.
		if (!playeFile.exists()) {
			playeFile.mkdirs();
		}
		
		return playeDirPath;
	}

	public class DirObserver extends FileObserver {

		public DirObserver(String path) {
			super(path, DELETE | DELETE_SELF);
		}

		@Override
		public void onEvent(int event, String path) {
			// DELETE also fires when files inside the directory are removed. The exists check
			// below limits recreation to cases where the directory itself is gone.
			if ((FileObserver.DELETE & event) > 0 || (FileObserver.DELETE_SELF & event) > 0) {
				ExternalStorageFile playeDir = new ExternalStorageFile(playeDirPath, true);
				if (!playeDir.exists()) {
					playeDir.mkdirs();
					// The replacement observer is stored in the outer field so it stays referenced
					// while it watches the recreated directory.
					observer = null;
					observer = new DirObserver(ensurePlayeDir());
					observer.startWatching();
				}
			}
		}
	}

}
