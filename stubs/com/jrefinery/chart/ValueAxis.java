/*
 * Stand-in for com.jrefinery.chart.ValueAxis of JFreeChart 0.7: a numeric or date axis, either
 * horizontal or vertical. While a chart is drawn it turns data values into Java2D coordinates
 * through the org.jfree axis built for that drawing.
 */
package com.jrefinery.chart;

import java.awt.geom.Rectangle2D;

import org.jfree.ui.RectangleEdge;

public abstract class ValueAxis extends Axis
{
	protected boolean vertical;
	protected boolean crosshairVisible = false;
	protected boolean verticalTickLabels = false;

	/**
	 * The org.jfree axis of the drawing in progress (or the last one).
	 */
	org.jfree.chart.axis.ValueAxis drawn;

	protected ValueAxis(String label, boolean vertical)
	{
		super(label);
		this.vertical = vertical;
	}

	public void setCrosshairVisible(boolean flag)
	{
		crosshairVisible = flag;
	}

	public void setVerticalTickLabels(boolean flag)
	{
		verticalTickLabels = flag;
	}

	public double translateValueToJava2D(double value, Rectangle2D plotArea)
	{
		// Needs drawn, set by build; the library axis translates at any time.
		return drawn.valueToJava2D(value, plotArea, vertical ? RectangleEdge.LEFT : RectangleEdge.BOTTOM);
	}

	/**
	 * Makes the org.jfree axis of the right kind, with the settings only this kind has.
	 */
	protected abstract org.jfree.chart.axis.ValueAxis create();

	org.jfree.chart.axis.ValueAxis build()
	{
		drawn = create();
		apply(drawn);
		drawn.setVerticalTickLabels(verticalTickLabels);
		return drawn;
	}
}
