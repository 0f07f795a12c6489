/*
 * Holds the bookkeeping for one queued unit of work: a name, a step count, an int status code, a
 * reference string, a queue date and a thread group named after the task, while subclasses supply
 * the work in execute. Status is set only from outside through setStatus, and getStatusDescription
 * turns it into readable text. Nothing here runs execute or moves the status on by itself.
 */
package com.cynovan.service.command.base;

import java.util.Date;

public abstract class WPTask {
	
	/**
	 * Status codes 0 to 4; getStatusDescription has a label for each and falls back to an error
	 * text for any other value.
	 */
	public static final int TASK_STATE_WAITING = 0;
	public static final int TASK_STATE_RUNNING = 1;
	public static final int TASK_STATE_ENDED = 2;
	public static final int TASK_STATE_KILLED = 3;
	public static final int TASK_STATE_ERROR = 4;
	
	private String mName = null;
	private String mThreadName = "Not Defined";
	private int mStepCount = 0;
	/**
	 * A new task reads as queued.
	 */
	private int mStatus = TASK_STATE_WAITING;
	private String mReference = null;
	private Date mDate = null;
	private ThreadGroup mThreadGroup = null;
	
	public WPTask(String name, int stepCount){
		mName = name;
		mStepCount = stepCount;
		// The thread group takes the name given here; a later setName does not rename the group.
		mThreadGroup = new ThreadGroup(name);
	}
	
	public ThreadGroup getThreadGroup(){
		return mThreadGroup;
	}
		
	public void setQueueDate( Date date ) {
		mDate = date;
	}
	
	public Date getQueueDate() {
		return mDate;
	}
	
	public void setName( String name ) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
	
	public void setThreadName( String name ) {
		mThreadName = name;
	}
	
	public String getThreadName() {
		return mThreadName;
	}
	
	public void setStepCount( int count ) {
		mStepCount = count;
	}
	
	public int getStepCount() {
		return mStepCount;
	}
	
	public void setReference( String reference ) {
		mReference = reference;
	}
	
	public String getReference() {
		return mReference;
	}
		
	public void setStatus( int status ) {
		mStatus = status;
	}
	
	public int getStatus() {
		return mStatus;
	}
	
	public String getStatusDescription() {
		// Kept as the answer for a status outside 0 to 4, for example after setStatus(7).
		String sResponse = "Error. Check program";
    	switch(mStatus) {
    		case TASK_STATE_WAITING:   sResponse = "Waiting in queue"; break;
			case TASK_STATE_RUNNING:  sResponse = "Running"; break;
			case TASK_STATE_ENDED: sResponse = "Ended"; break;
			case TASK_STATE_KILLED: sResponse = "Task killed"; break;
			case TASK_STATE_ERROR: sResponse = "Task error"; break;
		}
		return sResponse;
	}
		
	/**
	 * Does nothing unless a subclass overrides it.
	 */
	public void kill() {}
	
	abstract public void execute();
}
