/*
 * Stand-in for com.jrefinery.data.HighLowDataset of JCommon 0.6 / JFreeChart 0.7: XY items that
 * also carry high, low, open, close and volume values.
 */
package com.jrefinery.data;

public interface HighLowDataset extends XYDataset
{
	public Number getHighValue(int series, int item);

	public Number getLowValue(int series, int item);

	public Number getOpenValue(int series, int item);

	public Number getCloseValue(int series, int item);

	public Number getVolumeValue(int series, int item);
}
