/*
 * Stand-in for com.jrefinery.chart.VerticalNumberAxis3D of JFreeChart 0.7: a vertical numeric
 * axis for 3D bars, drawn as an org.jfree NumberAxis3D.
 */
package com.jrefinery.chart;

import org.jfree.chart.axis.NumberAxis3D;

public class VerticalNumberAxis3D extends VerticalNumberAxis
{
	protected org.jfree.chart.axis.ValueAxis create()
	{
		return new NumberAxis3D();
	}
}
