/*
 * Stand-in for com.jrefinery.chart.HorizontalCategoryAxis of JFreeChart 0.7: a horizontal
 * category axis, drawn as an org.jfree CategoryAxis; its labels wrap onto two lines or may be
 * turned upright.
 */
package com.jrefinery.chart;

import org.jfree.chart.axis.CategoryLabelPositions;

public class HorizontalCategoryAxis extends CategoryAxis
{
	protected boolean verticalCategoryLabels = false;

	public HorizontalCategoryAxis(String label)
	{
		super(label);
	}

	public void setVerticalCategoryLabels(boolean flag)
	{
		verticalCategoryLabels = flag;
	}

	org.jfree.chart.axis.CategoryAxis build()
	{
		org.jfree.chart.axis.CategoryAxis axis = new org.jfree.chart.axis.CategoryAxis();
		apply(axis);
		axis.setMaximumCategoryLabelLines(2);
		if (verticalCategoryLabels)
			axis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 2));
		return axis;
	}
}
