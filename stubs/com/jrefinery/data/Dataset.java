/*
 * Stand-in for com.jrefinery.data.Dataset of JCommon 0.6 / JFreeChart 0.7: the base of every
 * dataset a chart draws.
 */
package com.jrefinery.data;

public interface Dataset
{
	public void addChangeListener(DatasetChangeListener listener);

	public void removeChangeListener(DatasetChangeListener listener);
}
