/*
 * Stand-in for com.jrefinery.chart.StackedVerticalBarRenderer3D of JFreeChart 0.7: draws the series
 * of a VerticalBarPlot as stacked 3D bars, through an org.jfree StackedBarRenderer3D.
 */
package com.jrefinery.chart;

import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;

public class StackedVerticalBarRenderer3D
{
	BarRenderer create()
	{
		return new StackedBarRenderer3D();
	}
}
