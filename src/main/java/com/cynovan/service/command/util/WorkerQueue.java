/*
 * Runs submitted WPTask jobs on a fixed set of background threads that share one list of pending
 * requests. addJob appends and insertJob prepends a request stamped with its enqueue time, after
 * registering the task with CommandServerInfo for a reference, then notifies the list. Each
 * WorkerThread removes the head under the list lock, runs it, records its status and updates
 * running averages of queue and execution time. The queue state and the list monitor are shared by
 * all workers, and every list access happens under that monitor. When a positive timeout is set, a
 * TimeoutThread on a shared pool interrupts a worker whose job runs too long.
 */
package com.cynovan.service.command.util;

import com.cynovan.service.command.CommandServerInfo;
import com.cynovan.service.command.base.WPTask;
import com.cynovan.util.thread.ThreadPool;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

public class WorkerQueue {
	/**
	 * One group holds the workers of every queue in the JVM, so killWorkerThread can search all of
	 * them by thread name.
	 */
	private static ThreadGroup mWorkerThreadGroup = null;
	/**
	 * Shared by all instances so each queue gets a distinct number in its thread names; it only
	 * changes through the synchronized getNextObjID.
	 */
	private static int m_nextObjID = 0;
	private int m_NextThreadID = 0;
	protected final static Category m_logCAT = Category.getInstance(WorkerQueue.class.getName() + ".GENERAL");

	private WorkerThread[] mWorkerThreads;
	private List mJobQueue = new ArrayList();

	/**
	 * The states are distinct bits and m_state is only ever assigned one of them, so each isX test
	 * below matches exactly the current state.
	 */
	public static final int STATE_STOPPED = 1;
	public static final int STATE_RUNNING = 2;
	public static final int STATE_PAUSED = 4;
	
	/**
	 * Shared by all queues; the timeout watcher of every job with a positive timeout is scheduled
	 * here.
	 */
	private static ThreadPool timeoutPool = null;

	static {
		try {
			mWorkerThreadGroup = new ThreadGroup("CSThreadGroup-" + InetAddress.getLocalHost().getHostName());
		}
		catch (Exception ex) {
			mWorkerThreadGroup = new ThreadGroup("CSThreadGroup");
		}
		timeoutPool = new ThreadPool();
	}
	
	public static ThreadGroup getThreadGroup() {
		return mWorkerThreadGroup;
	}

	/**
	 * Returns null, not an empty array, when the group has no active threads; activeCount is an
	 * estimate and threads can end between calls, so trailing entries may stay null.
	 */
	public static Thread[] getActiveWorkerThreads() {
		Thread[] threadList = null;
		ThreadGroup group ;
		group = getThreadGroup();
		if (group.activeCount() > 0) {
			threadList = new Thread[group.activeCount()];
			group.enumerate(threadList);
		}
		return threadList;
	}
	
	public static boolean killWorkerThread(String name) {
		return killWorkerThread(name, true);
	}
	
	/**
	 * Acts only on the first WorkerThread whose name matches exactly. With replaceThread, the
	 * result is true only if the owning queue also starts a replacement, which fails unless that
	 * queue is running; the thread is told to die either way.
	 */
	public static boolean killWorkerThread(String name, boolean replaceThread) {
		boolean killed = false;
		Thread[] threadList = getActiveWorkerThreads();
		if (threadList != null) {
			for (int x = 0; x < threadList.length; x++) {
				Thread thread = threadList[x];
				if (thread != null && thread instanceof WorkerThread && thread.getName().equals(name)) {
					WorkerThread workerThread = (WorkerThread)thread;
					workerThread.die();
					killed = true;
					if (replaceThread)
						killed = killed && workerThread.getWorkerQueue().replaceWorker(workerThread.getWorkerQueueIndex());
					break;
				}
			}
		}
		return killed;
	}

	private static void bruteForceIfNecessary(Thread thread) {
		if (thread.isAlive())
			thread.stop();
	}
	private int m_state = STATE_RUNNING;
	/**
	 * Any value of zero or less disables the per-job timeout; only a positive value schedules a
	 * TimeoutThread.
	 */
	private long m_timeout = -1;
	/**
	 * Lets a worker that already holds a job keep running after stop.
	 */
	private boolean m_finishJobs = true;

	private int m_objID = WorkerQueue.getNextObjID();

	protected String mDescription = "none";
	
	/**
	 * The timeout is set after the workers have started; each worker reads it afresh for every
	 * job.
	 */
	public WorkerQueue(int numThreads, String description, long timeout) {
		this(numThreads, description);
		m_timeout = timeout;
	}
	
	/**
	 * Workers start before the constructor returns. Names take the form
	 * wq-<description>-<objID>.<threadID>, e.g. wq-cmd-3.1 to wq-cmd-3.4 for four threads of the
	 * third queue.
	 */
	public WorkerQueue(int numThreads, String description) {
		mDescription = description;
		mWorkerThreads = new WorkerThread[numThreads];

		for (int x = 0; x < numThreads; x++) {
			mWorkerThreads[x] = new WorkerThread(this,
				"wq-" + mDescription + "-" + m_objID + "." + getNextThreadID(), x, this);
			mWorkerThreads[x].start();
		}
	}
	
	public void setDescription(String desc) {
		mDescription = desc;
	}
	
	public String getDescription() {
		return mDescription;
	}

	private static synchronized int getNextObjID() {
		return ++m_nextObjID;
	}

	private synchronized int getNextThreadID() {
		return ++m_NextThreadID;
	}

	/**
	 * The fetch at the end of each worker pass ignores the stopped state, so workers keep taking
	 * and running queued requests; a worker leaves its loop only once it holds no job.
	 */
	public void stop() {
		synchronized (mJobQueue) {
			m_state = STATE_STOPPED;
			m_finishJobs = true;
			m_logCAT.debug("Stopped the worker queue (" + m_objID + "): queuesize=" + mJobQueue.size());
		}
	}

	/**
	 * Paused workers stay alive and wake every 5 seconds but take no new request; a job already
	 * running completes.
	 */
	public void pause() {
		synchronized (mJobQueue) {
			m_state = STATE_PAUSED;
			m_finishJobs = true;
			m_logCAT.debug("Paused the worker queue (" + m_objID + "): queuesize=" + mJobQueue.size());
		}
	}

	/**
	 * The state is set before the restart so new threads do not exit at once. Threads that ended
	 * after a stop are recreated at the same index with fresh names; no notify is sent, so live
	 * idle workers find queued jobs on their next 5 second wakeup.
	 */
	public void resume() {
		synchronized (mJobQueue) {
			m_state = STATE_RUNNING;
			m_finishJobs = true;
			m_logCAT.debug("Resuming the worker queue (" + m_objID + "): queuesize=" + mJobQueue.size());			
		}

		for (int x = 0; x < mWorkerThreads.length; x++) {
			if (!mWorkerThreads[x].isAlive()) {
				mWorkerThreads[x] = new WorkerThread(this, "wq-" + mDescription + "-" + m_objID + "." + getNextThreadID(), x, this);
				mWorkerThreads[x].start();					
			}
		}
	}

	public boolean isStopped() {
		return (m_state & STATE_STOPPED) != 0;
	}

	public boolean isPaused() {
		return (m_state & STATE_PAUSED) != 0;
	}

	public boolean isRunning() {
		return (m_state & STATE_RUNNING) != 0;
	}

	/**
	 * notifyAll wakes every waiting worker; those that find the list already emptied by another
	 * worker go back to waiting.
	 */
	public boolean addJob(WPTask task) {
		boolean bsuccess = false;

		synchronized (mJobQueue) {
			task.setReference(CommandServerInfo.addToTaskList(task));
			m_logCAT.debug("Adding Job "+task.getName()+" with reference "+task.getReference());
			bsuccess = mJobQueue.add(new WorkerQueueJobRequest(task, System.currentTimeMillis()));
			if (bsuccess)
				m_logCAT.debug("Added a new job (" + m_objID + "): queuesize=" + mJobQueue.size());
			else
				m_logCAT.error("Error adding job to WorkerQueue: " + m_objID);
			mJobQueue.notifyAll();
		}
		return bsuccess;
	}

	/**
	 * Only a running queue replaces; an index outside the array throws. The old thread is renamed
	 * rather than stopped, so it can finish unwinding while lookups by its former name no longer
	 * find it.
	 */
	public boolean replaceWorker(int index) {
		boolean replaced = false;
		
		if (isRunning()) {
			WorkerThread thread = mWorkerThreads[index];
			if (thread != null && thread.getWorkerQueueIndex() == index) {
				mWorkerThreads[index] = new WorkerThread(this, "wq-" + mDescription + "-" + m_objID + "." + getNextThreadID(), index, this);
				mWorkerThreads[index].start();
				thread.setName("Dead Thread Walking (aka " + thread.getName() + ")");
				replaced = true;
			} else {
				m_logCAT.error("Unable to replace worker thread " + index + ".");
			}
		}

		return replaced;
	}
	
	/**
	 * Like addJob, but the request goes to the head, so the next free worker takes it ahead of
	 * older requests.
	 */
	public void insertJob(WPTask task) {
		synchronized (mJobQueue) {
			task.setReference(CommandServerInfo.addToTaskList(task));
			m_logCAT.debug("Inserting Job "+task.getName()+" with reference "+task.getReference());
			mJobQueue.add(0, new WorkerQueueJobRequest(task, System.currentTimeMillis()));
			m_logCAT.debug("Inserted a new job (" + m_objID + "): queuesize=" + mJobQueue.size());
			mJobQueue.notifyAll();

		}
	}

	private long m_avgQueueTime = 0;

	/**
	 * Moves halfway toward each sample instead of averaging all samples, so recent times weigh
	 * most: from 100 ms, a 300 ms sample gives 200; the first sample is halved against the initial
	 * 0, 80 giving 40.
	 */
	protected synchronized void updateAverageQueueTime(long time) {
		m_avgQueueTime = (m_avgQueueTime + time) / 2;
	}

	private long m_avgExecTime = 0;

	protected synchronized void updateAvgExecTime(long time) {
		m_avgExecTime = (m_avgExecTime + time) / 2;
	}

	public long getAvgExecTime() {
		return (m_avgExecTime);
	}

	public long getAvgQueueTime() {
		return (m_avgQueueTime);
	}

	public int getQueueSize() {
		synchronized (mJobQueue) {
			return mJobQueue.size();
		}
	}

	/**
	 * In every construction shown, owner and workerQueue are the same queue; owner drives the
	 * loop, and getWorkerQueue is what killWorkerThread uses to request a replacement.
	 */
	public static class WorkerThread extends Thread {
		private boolean mKillMeNow;
		private boolean mIsDead;
		private WorkerQueue mWorkerQueue ;
		private int mQueueIndex;
		private long mStart;
		private String mThreadName;
		private WorkerQueueJobRequest mCurrentJobRequest;
		private final WorkerQueue owner;
		
		public WorkerThread(WorkerQueue owner, String threadName, int queueIndex, WorkerQueue workerQueue) {
			super(WorkerQueue.getThreadGroup(),threadName);
			this.owner = owner;
			mKillMeNow = false;
			mIsDead = false;
			mWorkerQueue = null;
			mQueueIndex = 0;
			mStart = 0;
			mThreadName = null;
			mCurrentJobRequest = null;
			mThreadName = threadName;
			mWorkerQueue = workerQueue;
			mQueueIndex = queueIndex;
			mStart = System.currentTimeMillis();
		}
		
		public WorkerQueue getWorkerQueue() {
			return mWorkerQueue;
		}
		
		/**
		 * Whole seconds since the thread was constructed, not since its current job began.
		 */
		public long getRunningTime() {
			return (System.currentTimeMillis() - mStart) / 1000;
		}
		
		public int getWorkerQueueIndex() {
			return mQueueIndex;
		}
		
		/**
		 * The flag is set before the interrupt so the loop exits whether the thread is waiting on
		 * the list or running a job. Reading the request once into a local means a concurrent
		 * fetch cannot turn it null between the check and the kill call.
		 */
		public void die() {
			mKillMeNow = true;
			WorkerQueueJobRequest current = mCurrentJobRequest;
			if (current != null)
				current.getJob().kill();
			super.interrupt();
		}
		
		public boolean isDead() {
			return mIsDead;
		}
		
		public boolean assassinationAttempt() {
			return mKillMeNow;
		}
		
	    /**
	     * This is the method that runs in each worker thread.  If the worker
	     * queue has a job in it, the first job is shifted from the queue,
	     * and then executed.  If the worker queue has no job and is
	     * still running, it waits on the job queue.  While waiting, it wakes up
	     * every 5 seconds to check if it is supposed to be stopped by the
	     * call to its die() method.
	     */		
		public void run() {
			
			// Taking a request before the loop lets a worker started on a non-empty queue begin
			// without waiting first.
			synchronized (owner.mJobQueue) {
				mCurrentJobRequest =
				(owner.mJobQueue.isEmpty() || owner.isPaused() ? null : (WorkerQueueJobRequest) owner.mJobQueue.remove(0));				
			}
			
			
			while (!mKillMeNow && (!owner.isStopped()
				|| (mCurrentJobRequest != null && owner.m_finishJobs))) {
				try {
					if (mCurrentJobRequest == null) {
						synchronized (owner.mJobQueue) {
							try {
								// The 5 second limit lets an idle worker notice state changes
								// without a notify; an interrupt with no die request just leads to
								// the next fetch.
								owner.mJobQueue.wait(5000);
							} catch (InterruptedException ie) {
								/* just continue */
								if (mKillMeNow) {
									break;
								}
							}
						}
					} else {
						Thread childThread = null;
						// The watcher is created for every job but scheduled only for a positive
						// timeout, and it holds this worker thread as the one to interrupt.
						TimeoutThread timeoutThread = owner.new TimeoutThread
							(owner.m_timeout, Thread.currentThread());
						if (owner.m_timeout > 0) {
							childThread = timeoutPool.addTask(timeoutThread);
						}
	
						long aqt = System.currentTimeMillis() - mCurrentJobRequest.getTime();
						owner.updateAverageQueueTime(aqt);
						m_logCAT.debug("Starting job (" + owner.m_objID + "): queueTime="
							+ aqt);
	
						long start = System.currentTimeMillis();
						try {
							mCurrentJobRequest.getJob().setThreadName(mThreadName);
							CommandServerInfo.setStatus(mCurrentJobRequest.getJob().getReference(),WPTask.TASK_STATE_RUNNING);
							mCurrentJobRequest.getJob().execute();
							// The task is dropped from CommandServerInfo only on success; a failed
							// or killed task stays listed with its ERROR or KILLED status.
							CommandServerInfo.setStatus(mCurrentJobRequest.getJob().getReference(),WPTask.TASK_STATE_ENDED);
							
							//Remove task
							CommandServerInfo.removeTaskFromList(mCurrentJobRequest.getJob().getReference());
						} catch (Exception ex) {
							// An interrupt comes either from die() or from the TimeoutThread; the
							// job is marked as killed and the exception is rethrown so the
							// outer handler can decide whether to leave the loop.
							if (ex instanceof InterruptedException) {
								CommandServerInfo.setStatus(mCurrentJobRequest.getJob().getReference(),WPTask.TASK_STATE_KILLED);
								throw ex;
							} else {
								m_logCAT.error("Job "
									+ mCurrentJobRequest.getJob().getName() + " failed", ex);
								CommandServerInfo.setStatus(mCurrentJobRequest.getJob().getReference(),WPTask.TASK_STATE_ERROR);
							}
						} finally {
							aqt = System.currentTimeMillis() - start;
							owner.updateAvgExecTime(aqt);
							m_logCAT.debug("Finished job (" + owner.m_objID + "): jobTime="
								+ aqt);
							// Marking the watcher done before the notify keeps a watcher that
							// wakes afterward from interrupting the worker. The notify targets the
							// thread returned by addTask, and wakes the watcher only if that is
							// the thread its run method waits on.
							if (owner.m_timeout > 0) {
								// job finished - the timeout thread
								// does not have to wait any longer
								timeoutThread.setStatus(true);
								synchronized (childThread) {
									childThread.notify();
								}
							}
							m_logCAT.debug("Removing Job "+mCurrentJobRequest.getJob().getName()+" with reference "+mCurrentJobRequest.getJob().getReference());
						}
					}
				} catch (Exception e) {
					// A timeout interrupt arrives here with mKillMeNow false, so the worker goes
					// on to its next job; only an interrupt from die ends the loop.
					if (!(e instanceof InterruptedException)) {
						m_logCAT.error("Error executing job "
							+ mCurrentJobRequest.getJob().getName(), e);
					} else {
						if (mKillMeNow)
							break;
					}
				}
				// Taking the next job under the queue lock keeps two workers from removing the
				// same request; a paused queue yields null, so the worker falls back to the 5
				// second wait. A worker told to die takes no job, so the job stays queued for the
				// others.
				synchronized (owner.mJobQueue) {
					mCurrentJobRequest =
						(mKillMeNow || owner.mJobQueue.isEmpty() || owner.isPaused() ? null : (WorkerQueueJobRequest) owner.mJobQueue.remove(0));
				}
			}
			synchronized(owner.mJobQueue) {
				m_logCAT.debug("Worker Queue Done (" + owner.m_objID + "): queuesize=" + owner.mJobQueue.size());
			}
			// Set last, so isDead turns true only after the loop and the final log are done.
			mIsDead = true;
		}
	}

	/**
	 * Runs on a pool thread and waits on its own Thread object for up to mTimeout milliseconds; if
	 * the worker has not marked the job done by then, it interrupts the worker. An interrupt of
	 * the watcher itself ends it quietly.
	 */
	class TimeoutThread implements Runnable {
		protected Category m_logCAT = Category.getInstance(WorkerQueue.class.getName() + ".TIMEOUT");
		private long mTimeout;
		private Thread mWorkerThread;
		protected boolean itsOK = false;
		public TimeoutThread(long time, Thread workerThread) {
			this.mTimeout = time;
			this.mWorkerThread = workerThread;
		}
		public void setStatus(boolean status) {
			itsOK = status;
		}
		public boolean getStatus() {
			return itsOK;
		}
		public void run() {
			Thread th = Thread.currentThread();
			try {
				synchronized(th) {
					th.wait(mTimeout);
				}
				// Checked after an early notify as well, so a wakeup for a finished job causes no
				// interrupt.
				if (!itsOK) {
					m_logCAT.error("Worker queue command exceeded execution limit.");
					mWorkerThread.interrupt();
				}
			} catch(InterruptedException ie) {}
		}
	}

	/**
	 * Pairs a task with the time it was queued, from which the worker computes queue time.
	 */
	class WorkerQueueJobRequest {
		private long mTime = 0;
		private WPTask mJob = null;

		public WorkerQueueJobRequest(WPTask job, long time) {
			mTime = time;
			mJob = job;
		}

		public WPTask getJob() {
			return mJob;
		}

		public long getTime() {
			return mTime;
		}	
		
		public void kill() {
			mJob.kill();
		}
		
	}
}
