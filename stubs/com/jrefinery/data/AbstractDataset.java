/*
 * Stand-in for com.jrefinery.data.AbstractDataset of JCommon 0.6 / JFreeChart 0.7: keeps the
 * change listeners registered with a dataset.
 */
package com.jrefinery.data;

import java.util.Vector;

public abstract class AbstractDataset implements Dataset
{
	protected Vector listeners = new Vector();

	public void addChangeListener(DatasetChangeListener listener)
	{
		listeners.add(listener);
	}

	public void removeChangeListener(DatasetChangeListener listener)
	{
		listeners.remove(listener);
	}
}
