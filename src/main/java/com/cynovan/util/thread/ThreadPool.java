package com.cynovan.util.thread;

import org.apache.log4j.Category;

/**
 * Runs each task at once on a thread of its own and hands that thread back, so a caller can
 * wait on or notify the thread running its task. A thread is never reused for another task.
 */
public class ThreadPool {
	private static final Category m_logCAT = Category.getInstance(ThreadPool.class.getName() + ".GENERAL");

	private int mTaskCount = 0;

	public ThreadPool() {
	}

	/**
	 * Starts the task on a new daemon thread.
	 * @param task the task to run
	 * @return the thread running the task
	 */
	public synchronized Thread addTask(Runnable task) {
		// The count only tells this pool's threads apart by name; the identity hash tells one
		// pool's threads from another's.
		mTaskCount++;
		Thread thread = new Thread(task, "ThreadPool-" + System.identityHashCode(this) + "." + mTaskCount);
		// A daemon thread still running its task does not keep the JVM from exiting.
		thread.setDaemon(true);
		thread.start();
		m_logCAT.debug("Started task " + thread.getName());
		return thread;
	}
}
