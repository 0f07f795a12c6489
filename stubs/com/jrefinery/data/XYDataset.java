/*
 * Stand-in for com.jrefinery.data.XYDataset of JCommon 0.6 / JFreeChart 0.7: series of (x, y)
 * items; dates are given as milliseconds.
 */
package com.jrefinery.data;

public interface XYDataset extends SeriesDataset
{
	public int getItemCount(int series);

	public Number getXValue(int series, int item);

	public Number getYValue(int series, int item);
}
