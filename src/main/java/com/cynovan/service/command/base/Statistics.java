/*
 * Reports a command's name, average execution and queue times, and queue size.
 */
package com.cynovan.service.command.base;

public interface Statistics
{
	public String getName();

	public long getAvgExecTime();

	public long getAvgQueueTime();

	public int getQueueSize();

}
