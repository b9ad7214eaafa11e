package com.elvalia.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elvalia.netipay.AppLog;
import com.elvalia.pattern.NetipayApp;

import java.io.File;

/**
 * Runs NetTasks one after another on a worker thread. Each answer is stored in dir under the
 * task's id, and the task is then executed on the main thread to read it. dir and cacheDir name
 * the same folder.
 */
public class PayConfig {
	public static String dir;
	public static String cacheDir;
	/** True once a folder for the answers exists. */
	public static boolean available = false;
	private static int nextTaskId = 1;

	private final boolean debug;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public PayConfig(Context context, boolean debug) {
		this.debug = debug;
		NetipayApp.getInstance().attach(context);
		File folder = new File(context.getApplicationContext().getCacheDir(), "netipay");
		available = folder.isDirectory() || folder.mkdirs();
		dir = folder.getAbsolutePath();
		cacheDir = dir;
	}

	public void addTask(final NetTask task) {
		final int taskId;
		synchronized (PayConfig.class) {
			taskId = nextTaskId++;
		}
		final Request.RequestTask request = new Request.RequestTask(task.getRequest(), new File(dir, String.valueOf(taskId)));
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean stored = request.run();
				if (debug) {
					AppLog.log("task " + taskId + " " + task.getRequest().url + " stored:" + stored);
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						task.execute(taskId);
					}
				});
			}
		}).start();
	}
}
