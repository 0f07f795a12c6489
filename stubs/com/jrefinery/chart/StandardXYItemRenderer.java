/*
 * Stand-in for com.jrefinery.chart.StandardXYItemRenderer of JFreeChart 0.7: draws one XY item as
 * a marker and/or a line from the item before it. Type 1 draws lines, 2 shapes, 3 both. XYPlot
 * calls drawItem for each item while org.jfree draws the plot, so a subclass decides what each
 * item draws.
 */
package com.jrefinery.chart;

import com.jrefinery.data.XYDataset;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

public class StandardXYItemRenderer
{
	protected double shapeScale = 6.0;
	protected boolean plotShapes;
	protected boolean plotLines;

	public StandardXYItemRenderer()
	{
		this(1);
	}

	public StandardXYItemRenderer(int type)
	{
		plotLines = (type & 1) != 0;
		plotShapes = (type & 2) != 0;
	}

	/**
	 * Returns the item's marker, or null when the item has no value.
	 */
	public Shape drawItem(Graphics2D g2, Rectangle2D plotArea, DrawInfo info, XYPlot plot,
			ValueAxis horizontalAxis, ValueAxis verticalAxis, XYDataset data, int series, int item,
			double translatedRangeZero, CrosshairInfo crosshairInfo)
	{
		Number x1 = data.getXValue(series, item);
		Number y1 = data.getYValue(series, item);
		if (x1 == null || y1 == null)
			return null;
		g2.setPaint(plot.getSeriesPaint(series));
		g2.setStroke(plot.getSeriesStroke(series));
		double transX1 = horizontalAxis.translateValueToJava2D(x1.doubleValue(), plotArea);
		double transY1 = verticalAxis.translateValueToJava2D(y1.doubleValue(), plotArea);
		Shape shape = plot.getShape(series, item, transX1, transY1, shapeScale);
		if (plotShapes)
			g2.fill(shape);
		if (plotLines && item > 0)
		{
			Number x0 = data.getXValue(series, item - 1);
			Number y0 = data.getYValue(series, item - 1);
			if (x0 != null && y0 != null)
				g2.draw(new Line2D.Double(horizontalAxis.translateValueToJava2D(x0.doubleValue(), plotArea),
						verticalAxis.translateValueToJava2D(y0.doubleValue(), plotArea), transX1, transY1));
		}
		return shape;
	}
}
