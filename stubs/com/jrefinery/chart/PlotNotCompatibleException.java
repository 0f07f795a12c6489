/*
 * Stand-in for com.jrefinery.chart.PlotNotCompatibleException of JFreeChart 0.7, named in the
 * throws clause of plot constructors.
 */
package com.jrefinery.chart;

public class PlotNotCompatibleException extends Exception
{
	public PlotNotCompatibleException(String message)
	{
		super(message);
	}
}
