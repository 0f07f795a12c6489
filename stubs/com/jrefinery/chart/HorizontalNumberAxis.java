/*
 * Stand-in for com.jrefinery.chart.HorizontalNumberAxis of JFreeChart 0.7: a horizontal numeric
 * axis, drawn as an org.jfree NumberAxis.
 */
package com.jrefinery.chart;

import org.jfree.chart.axis.NumberAxis;

public class HorizontalNumberAxis extends ValueAxis
{
	public HorizontalNumberAxis(String label)
	{
		super(label, false);
	}

	protected org.jfree.chart.axis.ValueAxis create()
	{
		return new NumberAxis();
	}
}
