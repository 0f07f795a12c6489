/*
 * Stand-in for com.jrefinery.data.SeriesDataset of JCommon 0.6 / JFreeChart 0.7: a dataset of
 * named series.
 */
package com.jrefinery.data;

public interface SeriesDataset extends Dataset
{
	public int getSeriesCount();

	public String getSeriesName(int series);
}
