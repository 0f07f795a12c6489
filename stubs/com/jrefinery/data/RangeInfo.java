/*
 * Stand-in for com.jrefinery.data.RangeInfo of JCommon 0.6 / JFreeChart 0.7: a dataset that
 * states the bounds of its range (y) axis.
 */
package com.jrefinery.data;

public interface RangeInfo
{
	public Number getMinimumRangeValue();

	public Number getMaximumRangeValue();
}
