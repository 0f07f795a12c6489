/*
 * Stand-in for com.jrefinery.data.DefaultXYDataset of JCommon 0.6 / JFreeChart 0.7: series given
 * as arrays of {x, y} pairs, where x is a Date or a Number and y a Number.
 */
package com.jrefinery.data;

import java.util.Date;

public class DefaultXYDataset extends AbstractDataset implements XYDataset
{
	protected String[] seriesNames;
	protected Object[][][] data;

	public DefaultXYDataset(String[] seriesNames, Object[][][] data)
	{
		this.seriesNames = seriesNames;
		this.data = data;
	}

	public int getSeriesCount()
	{
		return data.length;
	}

	public String getSeriesName(int series)
	{
		return seriesNames[series];
	}

	public int getItemCount(int series)
	{
		return data[series].length;
	}

	public Number getXValue(int series, int item)
	{
		Object x = data[series][item][0];
		return (x instanceof Date) ? new Long(((Date)x).getTime()) : (Number)x;
	}

	public Number getYValue(int series, int item)
	{
		return (Number)data[series][item][1];
	}
}
