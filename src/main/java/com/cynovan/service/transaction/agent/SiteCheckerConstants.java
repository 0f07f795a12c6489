package com.cynovan.service.transaction.agent;

/**
 * This class holds the default values like number of threads to start, warning threashold, Connection threashold.
 * Used to set the number of child threads that need to be used by the parent/Site Checker thread.
 */
public class SiteCheckerConstants {
	/**Number of child threads.*/
	public static final int CHILD_THREAD_COUNT = 5;
	/**default warning threashold*/
	public static final int DEFAULT_WARN_THRESHOLD = 10 * 1000;
	/**Default connection time out.*/
	public static final int DEFAULT_CONN_THRESHOLD  = 20 * 1000;
}
