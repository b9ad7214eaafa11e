package com.ralrevik.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ralrevik.playe.PlayeService;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.storage.SafeFileOutputFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;

/**
 * Queues download tasks and starts them from the handler, at most ten active at once. Both job
 * lists are guarded by lock, and finished tasks are reported through the handler.
 */
public class JobManager {

	private XmlHandler client;
	private ArrayList<DownloadTask> pendingJobs;
	private ArrayList<DownloadTask> activeJobs;
	private int runningCount = 0;
	/**
	 * Guards pendingJobs and activeJobs; hold it for every read or change of either list.
	 */
	public static final Object lock = new Object();
	/**
	 * Tasks without both a directory and a file name write to this directory under their fileId.
	 * The file is deleted once the task finishes.
	 */
	public static String cacheDir;
	/**
	 * Turns each client callback into a finishTask call for the same fileId.
	 */
	private JobListener callback = new JobListener() {

		@Override
		public void onComplete(boolean b, int fileId, long size) {
			if (b) {
				JobManager.this.finishTask(fileId, b, "", size);
			} else {
				JobManager.this.finishTask(fileId, b, "", size);
			}
		}
		private String joinPath(String dir, String name) {
			String path;
			File file = new File(dir, name);
			path = file.toString();
			return path;
		}
		
		@Override
		public void onResponse(XmlHandler.Response httpResponse, int fileId) {
			FileOutputStream stream = null;
			String lString = "";
			String lString2;
			boolean task = false;
			DownloadTask mTask = null;
			try {
				HttpResponse response = httpResponse.getResponse();

				// Only the lookup holds the lock; opening and writing the file happen outside it,
				// so a long body does not block the job lists.
				synchronized (lock) {
					for (int k = 0, size = JobManager.this.activeJobs.size(); k < size; k++) {
						DownloadTask task2 = (DownloadTask) JobManager.this.activeJobs
								.get(k);
						if (task2.fileId == fileId) {
							task = true;
							mTask = task2;
							break;
						}
					}
				}
				// Cookies are stored before the body is written, whether or not a task matched.
				MultipartUploadTask.storeCookies(response);
				if (task) {
					lString = mTask.directory;
					lString2 = mTask.fileName;
					mTask.totalSize=httpResponse.getContentLength();
					// Without both a directory and a file name, the body goes to
					// cacheDir/<fileId>. This is the same path the handler deletes after
					// completion.
					if(lString==null||lString.length()<1||lString2==null||lString2.length()<1){
						stream = new FileOutputStream(
								this.joinPath(cacheDir, String.valueOf(fileId)),
								false);
					}else{
						// A null stream from the factory is handled below as a failed task with
						// size 0.
						stream = new SafeFileOutputFactory(true).openOutputStream(
								this.joinPath(lString, lString2), false);
					}
				} else {
					stream = new FileOutputStream(
							this.joinPath(cacheDir, String.valueOf(fileId)),
							false);
				}

				if (stream == null) {
					try {
						httpResponse.close();
					} catch (IOException localIOException2) {
						localIOException2.printStackTrace();
					}
					JobManager.this.finishTask(fileId, false, "", 0l);
				} else {
					httpResponse.writeTo(new BufferedOutputStream(stream),
							true, fileId);
				}
			} catch (IOException localIOException) {
				// On an I/O failure the stream is closed here, and the task fails with size 0.
				if (stream != null)
					try {
						stream.close();
					} catch (IOException localIOException1) {
						localIOException1.printStackTrace();
					}
				try {
					httpResponse.close();
				} catch (IOException localIOException3) {
					localIOException3.printStackTrace();
				}
				JobManager.this.finishTask(fileId, false, "", 0l);
				localIOException.printStackTrace();
			}
		}

		// Closes the response and fails the task; the error text becomes the task's resourceId.
		@Override
		public void onError(XmlHandler.Response response, String error, int httpCode,
				int fileId) {
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			PlayeUtils.logError("net_responseerror error:" + error + " iTaskId:"
					+ fileId + " iStatusCode:" + httpCode);
			JobManager.this.finishTask(fileId, false, error, 0l);
		}
	};
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Message 1 means one task finished: report its status, then delete any cache file it
			// used. runningCount is kept at zero or above.
			if (msg.what == 1) {
				runningCount--;
				if (runningCount < 0)
					runningCount = 0;
				DownloadTask mTask = (DownloadTask) msg.obj;
				if (mTask != null) {
					if (mTask.listener != null)
						mTask.listener.onError(mTask.status, mTask.tag,
								mTask);
					String lString = mTask.directory;
					String lString2 = mTask.fileName;
					if (lString == null || lString.length() < 1
							|| lString2 == null || lString2.length() < 1) {
						File localFile = new File(cacheDir,
								String.valueOf(mTask.fileId));
						localFile.delete();
					}
				}
				return true;
			}

			// Message 2 is a progress tick every 500 ms. It stops rescheduling itself once
			// activeJobs is empty.
			if (msg.what == 2) {
				synchronized (lock) {

					if (activeJobs.size() < 1)
						return true;
					for (int i = 0; i < activeJobs.size(); i++) {
						DownloadTask task = activeJobs.get(i);
						if (task.getCancelled()) {
							if (task.listener != null)
								task.listener.onComplete(
										task.getProgress(), task.tag, task);
						}
					}
					handler.sendEmptyMessageDelayed(2, 500);
				}
			} else if (msg.what == 3) {
				synchronized (lock) {

					if (pendingJobs.size() < 1)
						return true;
					// Ten is the cap on concurrent downloads; when full, the task stays at the
					// head of pendingJobs.
					if (activeJobs.size() < 10) {
						DownloadTask task = pendingJobs.get(0);
						pendingJobs.remove(0);
						startJob(task);
					}
					handler.sendEmptyMessageDelayed(3, 100);
				}
			}
			return false;
		}
	});
	/**
	 * Last fileId handed out; ids start at 1 and wrap back to 1 before reaching Integer.MAX_VALUE.
	 */
	private int lastTaskId = 0;

	/**
	 * cacheDir is static, so the most recently built JobManager sets the directory used by all of
	 * them.
	 */
	public JobManager(Context appContext) {
		runningCount = 0;
		JobManager.cacheDir = appContext.getApplicationContext().getCacheDir()
				.toString();
		if (JobManager.cacheDir == null)
			JobManager.cacheDir = appContext.getApplicationContext()
					.getFilesDir().toString();
		pendingJobs = new ArrayList<DownloadTask>();
		activeJobs = new ArrayList<DownloadTask>();
		try {
			client = new XmlHandler();
			client.setCallback(callback);
		} catch (ClientProtocolException localClientProtocolException) {
			localClientProtocolException.printStackTrace();
		} catch (IOException localIOException) {
			localIOException.printStackTrace();
		} catch (KeyManagementException localKeyManagementException) {
			localKeyManagementException.printStackTrace();
		} catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
			localNoSuchAlgorithmException.printStackTrace();
		} catch (SecurityException localSecurityException) {
			localSecurityException.printStackTrace();
		} catch (NoSuchMethodException localNoSuchMethodException) {
			localNoSuchMethodException.printStackTrace();
		} catch (IllegalArgumentException localIllegalArgumentException) {
			localIllegalArgumentException.printStackTrace();
		} catch (InstantiationException localInstantiationException) {
			localInstantiationException.printStackTrace();
		} catch (IllegalAccessException localIllegalAccessException) {
			localIllegalAccessException.printStackTrace();
		} catch (InvocationTargetException localInvocationTargetException) {
			localInvocationTargetException.printStackTrace();
		}
	}

	/**
	 * Removes the task with this fileId from activeJobs and records size and result. Status is 0
	 * on success and 1 on failure. Listeners are then called by posting message 1. An unknown id
	 * only deletes cacheDir/<id>.
	 */
	private void finishTask(int id, boolean b, String result, long size) {
		int taskIndex = -1;synchronized (lock) {
		DownloadTask localDownloadTask = null;
		for (int i = 0, size2 = activeJobs.size(); i < size2; i++) {
			localDownloadTask = activeJobs.get(i);
			if (id == localDownloadTask.fileId) {
				taskIndex = i;
				break;
			}
		}
		if (taskIndex < 0) {
			File localFile = new File(cacheDir, String.valueOf(id));
			localFile.delete();
		}else{

		activeJobs.remove(taskIndex);
		if (localDownloadTask == null) {
			File localFile = new File(cacheDir, String.valueOf(id));
			localFile.delete();
		}else{

		localDownloadTask.downloadedSize = size;
		if (b)
			localDownloadTask.status = 0;
		else
			localDownloadTask.status = 1;
		localDownloadTask.resourceId = result;

		Message localMessage2 = new Message();
		localMessage2.what = 1;
		localMessage2.obj = localDownloadTask;
		handler.sendMessage(localMessage2);
		}
		}}
	}

	/**
	 * Adds the task to activeJobs and sets its fileId before calling the client, so callbacks for
	 * that id can find it.
	 */
	private void startJob(DownloadTask task) {

		try {
			runningCount += 1;

			if (lastTaskId >= Integer.MAX_VALUE - 1)
				lastTaskId = 0;

			lastTaskId += 1;
			synchronized (lock) {
				activeJobs.add(task);
			}
			task.fileId = lastTaskId;
			// Title and MIME type are passed only when both are non-empty.
			if (task.title != null && task.mimeType != null
					&& task.title.length() > 0 && task.mimeType.length() > 0) {
				client.download(task.getRequestBuilder(), lastTaskId,
						task.title, task.mimeType);
			} else {
				client.download(task.getRequestBuilder(), lastTaskId);
			}
			PlayeUtils.logError("mitjob url:" + task.url + " task=" + lastTaskId);
			handler.sendEmptyMessageDelayed(2, 500);
		} catch (ClientProtocolException localClientProtocolException) {
			finishTask(lastTaskId, false, "", 0l);
			localClientProtocolException.printStackTrace();
		} catch (IOException localIOException) {
			finishTask(lastTaskId, false, "", 0l);
			localIOException.printStackTrace();
		}
	}

	/**
	 * When not connected, the listener gets status 2 and nothing is queued. With start false, a
	 * URL already active or pending (compared ignoring case) is not added again, and a paused
	 * active match takes the new tag. With start true the duplicate check is skipped. Each queued
	 * task sends message 3.
	 */
	public void enqueue(DownloadTask task, boolean start) {
		if (!PlayeService.connected) {
			if (task.listener != null)
				task.listener.onError(2, task.tag, task);
			return;
		}
		synchronized (lock) {
			DownloadTask task2;
			if (!start) {
				Iterator<DownloadTask> iterator = this.activeJobs.iterator();
				do {
					if (!iterator.hasNext()) {
						Iterator<DownloadTask> iterator2 = this.pendingJobs
								.iterator();
						do {
							if (!iterator2.hasNext()) {
								this.pendingJobs.add(task);
								handler.sendEmptyMessageDelayed(3, 100);
								return;
							}

							task2 = iterator2.next();
						} while (!task2.url.equalsIgnoreCase(task.url));
						PlayeUtils.logError("mitjob job is exist");
						return;
					}

					task2 = iterator.next();
				} while (!task2.url.equalsIgnoreCase(task.url));
				if (task2.getPaused())
					task2.tag = task.tag;
				PlayeUtils.logError("mitjob job is exist");
				return;
			}
			pendingJobs.add(task);
		}
		this.handler.sendEmptyMessageDelayed(3, 100);
	}

	/**
	 * Always goes through the duplicate URL check.
	 */
	public void submit(DownloadTask task) {
		if(task!=null){
			PlayeUtils.logError("mitJob :" + task.url);
		}
		enqueue(task, false);
	}

	/**
	 * True if any active or pending task's URL starts with the prefix.
	 */
	public boolean hasJobWithPrefix(String prefix) {
		synchronized (lock) {
			Iterator<DownloadTask> iterator;
			DownloadTask task = null;
			for (iterator = activeJobs.iterator(); iterator.hasNext();) {
				task = iterator.next();
				if (task.url.startsWith(prefix))
					return true;
			}

			for (iterator = pendingJobs.iterator(); iterator.hasNext();) {
				task = iterator.next();
				if (task.url.startsWith(prefix))
					return true;
			}
			return false;
		}
	}
}
