/*
 * Stand-in for com.jrefinery.chart.Axis of JFreeChart 0.7: holds the label and tick settings of an
 * axis and copies them onto the org.jfree axis built when the chart is drawn.
 */
package com.jrefinery.chart;

import java.awt.Font;

public abstract class Axis
{
	protected String label;
	protected Font labelFont;
	protected Font tickLabelFont;
	protected boolean tickMarksVisible = true;

	protected Axis(String label)
	{
		this.label = label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public void setLabelFont(Font font)
	{
		labelFont = font;
	}

	public void setTickLabelFont(Font font)
	{
		tickLabelFont = font;
	}

	public void setTickMarksVisible(boolean flag)
	{
		tickMarksVisible = flag;
	}

	void apply(org.jfree.chart.axis.Axis axis)
	{
		axis.setLabel(label);
		if (labelFont != null)
			axis.setLabelFont(labelFont);
		if (tickLabelFont != null)
			axis.setTickLabelFont(tickLabelFont);
		axis.setTickMarksVisible(tickMarksVisible);
	}
}
