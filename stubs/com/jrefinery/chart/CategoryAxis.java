/*
 * Stand-in for com.jrefinery.chart.CategoryAxis of JFreeChart 0.7: the base of axes that show
 * the categories of a CategoryDataset.
 */
package com.jrefinery.chart;

public abstract class CategoryAxis extends Axis
{
	protected CategoryAxis(String label)
	{
		super(label);
	}

	abstract org.jfree.chart.axis.CategoryAxis build();
}
