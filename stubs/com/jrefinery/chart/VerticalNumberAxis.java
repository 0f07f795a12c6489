/*
 * Stand-in for com.jrefinery.chart.VerticalNumberAxis of JFreeChart 0.7: a vertical numeric
 * axis, drawn as an org.jfree NumberAxis.
 */
package com.jrefinery.chart;

import org.jfree.chart.axis.NumberAxis;

public class VerticalNumberAxis extends ValueAxis
{
	public VerticalNumberAxis()
	{
		super(null, true);
	}

	protected org.jfree.chart.axis.ValueAxis create()
	{
		return new NumberAxis();
	}
}
