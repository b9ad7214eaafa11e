package com.ralrevik.download;

import android.os.Handler;

import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs Runnables on up to 50 daemon threads and tracks futures by owner and id. When more than 45
 * threads are busy, tasks wait in pendingTasks.
 */
public class TaskExecutor {
	/**
	 * Handler on which deferred tasks are re-posted.
	 */
	public static final Handler mainHandler = new Handler();

	private final ConcurrentLinkedQueue<TaskWrapper> pendingTasks;
	private ThreadPoolExecutor executor;

	/**
	 * Maps owners to their futures, keyed by task id.
	 */
	private final WeakHashMap<Object, ConcurrentHashMap<Integer, Future<?>>> futuresByOwner;

	public TaskExecutor() {
		pendingTasks = new ConcurrentLinkedQueue<TaskExecutor.TaskWrapper>();
		// No core threads and a SynchronousQueue, so each submit needs an idle or new thread. Idle
		// threads end after 60 s, and a 51st concurrent submit is rejected.
		executor = new ThreadPoolExecutor(0, 50, 60, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>()) {

			@Override
			protected void afterExecute(Runnable r, Throwable ignored) {
				for (int i = 0; i < 1; i++) {
					TaskWrapper wrapper = pendingTasks.poll();
					if (wrapper != null) {
						TaskExecutor.mainHandler.post(wrapper);
					}
				}
			}

		};
		executor.setThreadFactory(new DaemonThreadFactory());
		futuresByOwner = new WeakHashMap<Object, ConcurrentHashMap<Integer, Future<?>>>();
	}

	/**
	 * Schedule a task to be executed in the associated thread pool. When the
	 * pool is nearly full, the task is queued until a running one finishes.
	 * 
	 * @param task
	 *            the Runnable to run.
	 * @param owner
	 *            the owner to attach the task to.
	 * @param id
	 *            the id of the task.
	 */
	public void execute(Runnable task, Object owner, int id) {
		// 50 - 5 = 45: above 45 active threads the task is deferred, so bursts do not reach
		// rejection.
		if (executor.getActiveCount() > executor.getMaximumPoolSize() - 5) {
			pendingTasks.add(new TaskWrapper(task, owner, id));

		} else {
			submitTask(task, owner, id);
		}

	}

	private void submitTask(Runnable task, Object owner, int id) {
		Future<?> future = null;

		try {
			future = executor.submit(task);
		} catch (RejectedExecutionException e) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			submitTask(task, owner, id);
			return;
		}

		ConcurrentHashMap<Integer, Future<?>> map;
		// WeakHashMap is not thread-safe, so get and put are synchronized on it. An owner's
		// futures drop out once the owner is no longer referenced elsewhere.
		synchronized (futuresByOwner) {
			map = futuresByOwner.get(owner);
			if (map == null) {
				map = new ConcurrentHashMap<Integer, Future<?>>();
				futuresByOwner.put(owner, map);
			}
		}
		// Finished futures are pruned on each submit; a reused id replaces the earlier future.
		Iterator<Future<?>> iterator = map.values().iterator();
		while (iterator.hasNext()) {
			Future<?> f = iterator.next();
			if (f.isDone()) {
				iterator.remove();
			}
		}		
		map.put(id, future);
	}

	/**
	 * Check if a task is currently running.
	 * 
	 * @param owner
	 *            the owner the task was attached to.
	 * @param id
	 *            the id of the task to check.
	 * @return true if the task is still running.
	 */
	public boolean isRunning(Object owner, int id) {
		ConcurrentHashMap<Integer, Future<?>> map;
		synchronized (futuresByOwner) {
			map = futuresByOwner.get(owner);
		}
		if (map != null) {
			Future<?> f = map.get(id);
			if (f != null) {
				return !f.isDone();
			}
		}
		return false;
	}

	class TaskWrapper implements Runnable {
		final Runnable task;
		final Object owner;
		final int taskId;

		public TaskWrapper(Runnable task, Object owner, int taskId) {
			super();
			this.task = task;
			this.owner = owner;
			this.taskId = taskId;
		}

		public void run() {
			// Still above 45 active threads, so retry on mainHandler after 50 ms.
			if (executor.getActiveCount() > executor.getMaximumPoolSize() - 5) {
				mainHandler.postDelayed(this, 50);
			} else {
				submitTask(task, owner, taskId);
			}
		}

	}

	/**
	 * Daemon threads, so pool threads never keep the process from exiting.
	 */
	private static class DaemonThreadFactory implements ThreadFactory {
		private final ThreadFactory defaultFactory = Executors
				.defaultThreadFactory();

		public Thread newThread(Runnable r) {
			Thread thread = defaultFactory.newThread(r);
			thread.setDaemon(true);
			return thread;
		}
	}
}
