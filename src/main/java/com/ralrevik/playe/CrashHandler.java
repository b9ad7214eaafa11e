/*
 * Catches any exception that escapes a thread, records it, and restarts the app. A single shared
 * instance installs itself in init as the default uncaught-exception handler and keeps the handler
 * it replaced. On a crash it shows a toast from a helper thread and gathers package and Build
 * fields into a map. It writes the report to logcat and to two files in a crash folder on external
 * storage, then pauses, opens MainPageActivity in a new task and kills the process. init must run
 * before any crash, because appContext and pathBuilder are only set there.
 */
package com.ralrevik.playe;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.ralrevik.activity.MainPageActivity;
import com.ralrevik.storage.ExternalStorageFile;
import com.ralrevik.storage.SafeFileOutputFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance = new CrashHandler();
	private Context appContext;
	/**
	 * The handler that was installed before init. It receives the crash only when handleException
	 * returns false, which happens only for a null throwable.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	/**
	 * Kept across calls, so each collectDeviceInfo call overwrites keys that are already there
	 * rather than starting from empty.
	 */
	private Map<String, String> deviceInfo = new HashMap<String, String>();
	/**
	 * Gives dash-separated fields, so the formatted time can go into a file name with no spaces or
	 * colons.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	private boolean enabled = false;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	/**
	 * Resets enabled to false on every call, and takes over uncaught exceptions (the previous
	 * handler is kept as the default).
	 */
	public void init(Context ctx) {
		appContext = ctx;
		pathBuilder = new StringBuilder();
		enabled = false;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// If the throwable is null and there was no earlier handler, the code still takes the
		// restart branch below.
		if (!handleException(ex) && defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				// The pause lets the toast show before the process is killed.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent();
			intent.setClass(appContext, MainPageActivity.class);
			// NEW_TASK is needed because appContext is not an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appContext.startActivity(intent);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	private boolean handleException(Throwable ex) {
		if (ex == null) {
			return false;
		}
		// A Toast needs a thread with a Looper. The crashing thread may be one whose loop will
		// never run again, so a fresh thread prepares its own looper and loops.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Toast.makeText(appContext, R.string.STR_ABNORMAL_EIXT,
						Toast.LENGTH_LONG).show();
				Looper.loop();
			}
		}.start();
		// Order matters: saveCrashLog reads deviceInfo, so the map must be filled first.
		collectDeviceInfo(appContext);
		saveCrashLog(ex);
		return true;
	}

	public void collectDeviceInfo(Context ctx) {
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				String versionName = pi.versionName == null ? "null"
						: pi.versionName;
				String versionCode = pi.versionCode + "";
				deviceInfo.put("versionName", versionName);
				deviceInfo.put("versionCode", versionCode);
				deviceInfo.put("sdk_ver",
						String.valueOf(android.os.Build.VERSION.SDK_INT));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Build's static fields are read through reflection with a null receiver. A field whose
		// value is null throws on toString, and that field alone is skipped. Nested classes such
		// as VERSION are not fields, which is why the SDK level is added separately above.
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				deviceInfo.put(field.getName(), field.get(null).toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shared by saveCrashLog and getLogFilePath and reset before each use. It stays null until
	 * init runs.
	 */
	StringBuilder pathBuilder = null;

	/**
	 * Returns the new file name after both writes. It returns the same name even when storage is
	 * not mounted and nothing was written. It returns null when a stream cannot be opened or any
	 * step throws.
	 */
	private String saveCrashLog(Throwable ex) {
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
			sb.append(entry.getKey() + "=" + entry.getValue() + "\n");
		}

		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		// printStackTrace already includes the cause chain, so each cause trace appears again
		// after the top trace.
		Throwable tCause = ex.getCause();
		while (tCause != null) {
			tCause.printStackTrace(printWriter);
			tCause = tCause.getCause();
		}
		printWriter.close();
		sb.append(writer.toString());
		Log.e("B4A", sb.toString());

		FileOutputStream fos = null;
		try {
			long timestap = System.currentTimeMillis();
			String time = dateFormat.format(new Date());
			String filename = "crash-" + time + "-" + timestap + ".log";

			pathBuilder.setLength(0);
			pathBuilder.append(Environment.getExternalStorageDirectory()
					.toString()).append("/").append("crash/");

			String state = Environment.getExternalStorageState();
			if (!state.equals(Environment.MEDIA_MOUNTED)) {
				return filename;
			}
			String prefix = pathBuilder.toString();
			ExternalStorageFile extFile = new ExternalStorageFile(prefix, true);
			if (!extFile.exists()) {
				extFile.mkdirs();
			}
			SafeFileOutputFactory safeOutputFactory = new SafeFileOutputFactory(
					true);
			fos = safeOutputFactory.openOutputStream(prefix + filename);
			if (fos == null) {
				return null;
			}

			fos.write(sb.toString().getBytes());
			fos.close();

			// The same report also goes to a fixed-name file, the path that getLogFilePath
			// returns.
			fos = new SafeFileOutputFactory(true).openOutputStream(prefix + "crash-playe.log");
			if (fos == null) {
				return null;
			}
			fos.write(sb.toString().getBytes());
			fos.close();
			return filename;
		} catch (Exception e) {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			e.printStackTrace();
		}
		return null;
	}

	public String getLogFilePath() {
		pathBuilder.setLength(0);
		pathBuilder.append(Environment.getExternalStorageDirectory().toString())
				.append("/").append("crash/").append("crash-playe.log");
		return pathBuilder.toString();
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
