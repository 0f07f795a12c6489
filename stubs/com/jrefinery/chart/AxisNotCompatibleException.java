/*
 * Stand-in for com.jrefinery.chart.AxisNotCompatibleException of JFreeChart 0.7: an axis given to
 * a plot in the wrong place (a vertical axis as the horizontal one, or the reverse).
 */
package com.jrefinery.chart;

public class AxisNotCompatibleException extends Exception
{
	public AxisNotCompatibleException(String message)
	{
		super(message);
	}
}
