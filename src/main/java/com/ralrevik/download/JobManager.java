/*
 * Queues DownloadTask objects, runs up to 10 at once through an XmlHandler client, writes each
 * response body to a file, and reports each outcome to the task's listener. enqueue or submit
 * appends to pendingJobs and posts message 3. Each message 3 moves one task into activeJobs
 * through startJob, which gives it a fileId and starts the request. The client answers through
 * callback, whose methods end in finishTask; finishTask removes the task and posts message 1,
 * which notifies the listener on the handler's thread. Both lists are only touched while holding
 * the static lock.
 */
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
 * Must be constructed on a thread that has a Looper, because the handler field is built with the
 * no-Looper Handler constructor during construction.
 */
public class JobManager {

	/**
	 * Stays null if XmlHandler's constructor throws, since the constructor only prints those
	 * exceptions.
	 */
	private XmlHandler client;
	/**
	 * Tasks waiting for one of the 10 active slots, in arrival order; message 3 always takes index
	 * 0.
	 */
	private ArrayList<DownloadTask> pendingJobs;
	/**
	 * Tasks with a request in flight, searched by fileId by the callback and finishTask.
	 */
	private ArrayList<DownloadTask> activeJobs;
	/**
	 * Raised in startJob and lowered by each message 1, with 0 as the floor.
	 */
	private int runningCount = 0;
	/**
	 * Static, so one lock guards the lists of every JobManager instance.
	 */
	public static final Object lock = new Object();
	/**
	 * Static and overwritten by each constructor; it holds the output of tasks with no directory
	 * or file name, one file per fileId.
	 */
	public static String cacheDir;
	private JobListener callback = new JobListener() {

		@Override
		public void onComplete(boolean success, int fileId, long size) {
			if (success) {
				JobManager.this.finishTask(fileId, success, "", size);
			} else {
				JobManager.this.finishTask(fileId, success, "", size);
			}
		}
		private String joinPath(String dir, String name) {
			return new File(dir, name).toString();
		}
		
		@Override
		public void onResponse(XmlHandler.Response httpResponse, int fileId) {
			FileOutputStream stream = null;
			String directory = "";
			String fileName;
			boolean matched = false;
			DownloadTask task = null;
			try {
				HttpResponse response = httpResponse.getResponse();

				// The lists are also changed by enqueue and by handler messages, so the search
				// holds the lock.
				synchronized (lock) {
					for (int k = 0, size = JobManager.this.activeJobs.size(); k < size; k++) {
						DownloadTask candidate = JobManager.this.activeJobs
								.get(k);
						if (candidate.fileId == fileId) {
							matched = true;
							task = candidate;
							break;
						}
					}
				}
				// Runs before the match check, so cookies are stored even for a response whose
				// task is no longer active.
				MultipartUploadTask.storeCookies(response);
				if (matched) {
					directory = task.directory;
					fileName = task.fileName;
					task.totalSize=httpResponse.getContentLength();
					// A missing or empty directory or file name sends the body to the cache file,
					// e.g. fileId 7 writes to cacheDir/7.
					if(directory==null||directory.length()<1||fileName==null||fileName.length()<1){
						stream = new FileOutputStream(
								this.joinPath(cacheDir, String.valueOf(fileId)),
								false);
					}else{
						stream = new SafeFileOutputFactory(true).openOutputStream(
								this.joinPath(directory, fileName), false);
					}
				} else {
					// A response with no active task still gets a cache file; finishTask later
					// deletes it because the id is not found.
					stream = new FileOutputStream(
							this.joinPath(cacheDir, String.valueOf(fileId)),
							false);
				}

				// A null stream closes the response and reports failure with size 0, so the task
				// still leaves activeJobs.
				if (stream == null) {
					try {
						httpResponse.close();
					} catch (IOException closeError) {
						closeError.printStackTrace();
					}
					JobManager.this.finishTask(fileId, false, "", 0l);
				} else {
					httpResponse.writeTo(new BufferedOutputStream(stream),
							true, fileId);
				}
			} catch (IOException e) {
				if (stream != null)
					try {
						stream.close();
					} catch (IOException closeError) {
						closeError.printStackTrace();
					}
				try {
					httpResponse.close();
				} catch (IOException closeError) {
					closeError.printStackTrace();
				}
				JobManager.this.finishTask(fileId, false, "", 0l);
				e.printStackTrace();
			}
		}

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
			// Posted by finishTask with the finished task; the listener gets its status (0
			// success, 1 failure) and tag on this handler's thread.
			if (msg.what == 1) {
				runningCount--;
				if (runningCount < 0)
					runningCount = 0;
				DownloadTask task = (DownloadTask) msg.obj;
				if (task != null) {
					if (task.listener != null)
						task.listener.onError(task.status, task.tag,
								task);
					String directory = task.directory;
					String fileName = task.fileName;
					// Cache-backed output is deleted after the listener has been notified, whether
					// the download succeeded or not.
					if (directory == null || directory.length() < 1
							|| fileName == null || fileName.length() < 1) {
						File cacheFile = new File(cacheDir,
								String.valueOf(task.fileId));
						cacheFile.delete();
					}
				}
				return true;
			}

			// A poll loop that repeats every 500 ms and stops once activeJobs is empty; each
			// startJob posts one more, so several loops can run at once.
			if (msg.what == 2) {
				synchronized (lock) {

					if (activeJobs.size() < 1)
						return true;
					for (int i = 0; i < activeJobs.size(); i++) {
						DownloadTask task = activeJobs.get(i);
						// Only tasks that report being cancelled get onComplete with their current
						// progress on each tick.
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
					// Starts at most one task per tick. Example: 12 queued and none active gives
					// one start per 100 ms until 10 are active, then ticks pass until finishTask
					// frees a slot.
					if (activeJobs.size() < 10) {
						DownloadTask task = pendingJobs.get(0);
						pendingJobs.remove(0);
						startJob(task);
					}
					handler.sendEmptyMessageDelayed(3, 100);
				}
			}
			// Returning false for messages 2 and 3, and for unknown ones, lets the Handler's own
			// handleMessage run as well.
			return false;
		}
	});
	/**
	 * Counts up from 1 and wraps back to 1 after reaching Integer.MAX_VALUE - 1, so ids stay
	 * positive.
	 */
	private int lastTaskId = 0;

	public JobManager(Context appContext) {
		runningCount = 0;
		JobManager.cacheDir = appContext.getApplicationContext().getCacheDir()
				.toString();
		// Falls back to the files directory when no cache path is returned.
		if (JobManager.cacheDir == null)
			JobManager.cacheDir = appContext.getApplicationContext()
					.getFilesDir().toString();
		pendingJobs = new ArrayList<DownloadTask>();
		activeJobs = new ArrayList<DownloadTask>();
		try {
			client = new XmlHandler();
			client.setCallback(callback);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks the task up by id. Not found: only the cache file named by the id is deleted. Found:
	 * the task is removed, its size, status and result are set, and message 1 is posted so the
	 * listener runs later on the handler's thread.
	 */
	private void finishTask(int id, boolean success, String result, long size) {
		int taskIndex = -1;synchronized (lock) {
		DownloadTask task = null;
		for (int i = 0, count = activeJobs.size(); i < count; i++) {
			task = activeJobs.get(i);
			if (id == task.fileId) {
				taskIndex = i;
				break;
			}
		}
		if (taskIndex < 0) {
			File cacheFile = new File(cacheDir, String.valueOf(id));
			cacheFile.delete();
		}else{

		activeJobs.remove(taskIndex);
		if (task == null) {
			File cacheFile = new File(cacheDir, String.valueOf(id));
			cacheFile.delete();
		}else{

		task.downloadedSize = size;
		if (success)
			task.status = 0;
		else
			task.status = 1;
		task.resourceId = result;

		Message message = new Message();
		message.what = 1;
		message.obj = task;
		handler.sendMessage(message);
		}
		}}
	}

	/**
	 * Called from message 3 while lock is held; the lock is reentrant, so the nested synchronized
	 * block does not block.
	 */
	private void startJob(DownloadTask task) {

		try {
			runningCount += 1;

			if (lastTaskId >= Integer.MAX_VALUE - 1)
				lastTaskId = 0;

			lastTaskId += 1;
			// The task joins activeJobs and gets its fileId before client.download, so callbacks
			// for this id can find it.
			synchronized (lock) {
				activeJobs.add(task);
			}
			task.fileId = lastTaskId;
			// The title and MIME type are passed to the client only when both are non-empty.
			if (task.title != null && task.mimeType != null
					&& task.title.length() > 0 && task.mimeType.length() > 0) {
				client.download(task.getRequestBuilder(), lastTaskId,
						task.title, task.mimeType);
			} else {
				client.download(task.getRequestBuilder(), lastTaskId);
			}
			PlayeUtils.logError("mitjob url:" + task.url + " task=" + lastTaskId);
			handler.sendEmptyMessageDelayed(2, 500);
		} catch (ClientProtocolException e) {
			finishTask(lastTaskId, false, "", 0l);
			e.printStackTrace();
		} catch (IOException e) {
			finishTask(lastTaskId, false, "", 0l);
			e.printStackTrace();
		}
	}

	/**
	 * When PlayeService is not connected, the listener gets status 2 at once and nothing is
	 * queued. With start false, a task whose URL equals, ignoring case, that of an active or
	 * pending one is dropped. With start true it is appended with no check.
	 */
	public void enqueue(DownloadTask task, boolean start) {
		if (!PlayeService.connected) {
			if (task.listener != null)
				task.listener.onError(2, task.tag, task);
			return;
		}
		synchronized (lock) {
			DownloadTask existing;
			if (!start) {
				Iterator<DownloadTask> activeIterator = this.activeJobs.iterator();
				// The nested do-while loops scan activeJobs and then pendingJobs, leaving as soon
				// as a URL matches; only a task with no match in either list is appended.
				do {
					if (!activeIterator.hasNext()) {
						Iterator<DownloadTask> pendingIterator = this.pendingJobs
								.iterator();
						do {
							if (!pendingIterator.hasNext()) {
								this.pendingJobs.add(task);
								handler.sendEmptyMessageDelayed(3, 100);
								return;
							}

							existing = pendingIterator.next();
						} while (!existing.url.equalsIgnoreCase(task.url));
						PlayeUtils.logError("mitjob job is exist");
						return;
					}

					existing = activeIterator.next();
				} while (!existing.url.equalsIgnoreCase(task.url));
				// A paused duplicate takes over the new task's tag, so later reports about it
				// carry that tag.
				if (existing.getPaused())
					existing.tag = task.tag;
				PlayeUtils.logError("mitjob job is exist");
				return;
			}
			pendingJobs.add(task);
		}
		this.handler.sendEmptyMessageDelayed(3, 100);
	}

	/**
	 * Same as enqueue with start false, so duplicate URLs are dropped.
	 */
	public void submit(DownloadTask task) {
		if(task!=null){
			PlayeUtils.logError("mitJob :" + task.url);
		}
		enqueue(task, false);
	}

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
