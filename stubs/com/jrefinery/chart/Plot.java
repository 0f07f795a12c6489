/*
 * Stand-in for com.jrefinery.chart.Plot of JFreeChart 0.7: holds the series paints and insets of a
 * plot and builds the org.jfree plot when its chart is drawn. getSeriesPaint, getSeriesStroke and
 * getShape are asked per series when drawing, so a subclass may override them.
 */
package com.jrefinery.chart;

import com.jrefinery.data.RangeInfo;

import java.awt.BasicStroke;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.ui.RectangleInsets;

public abstract class Plot
{
	protected static final Stroke DEFAULT_STROKE = new BasicStroke(1.0f);

	/**
	 * The chart this plot belongs to; it holds the dataset.
	 */
	protected JFreeChart chart;
	protected Paint[] seriesPaint = DefaultDrawingSupplier.DEFAULT_PAINT_SEQUENCE;
	protected Insets insets;

	public void setSeriesPaint(Paint[] paint)
	{
		seriesPaint = paint;
	}

	public void setInsets(Insets insets)
	{
		this.insets = insets;
	}

	public Paint getSeriesPaint(int series)
	{
		return seriesPaint[series % seriesPaint.length];
	}

	public Stroke getSeriesStroke(int series)
	{
		return DEFAULT_STROKE;
	}

	/**
	 * The marker of one item: a square of side scale centred on (x, y).
	 */
	public Shape getShape(int series, int item, double x, double y, double scale)
	{
		return new Rectangle2D.Double(x - scale / 2, y - scale / 2, scale, scale);
	}

	abstract org.jfree.chart.plot.Plot build();

	/**
	 * Settings every kind of plot shares: insets, the series paints and, from a dataset that
	 * states it, the range of the value axis.
	 */
	void finish(org.jfree.chart.plot.Plot plot, org.jfree.chart.axis.ValueAxis rangeAxis, AbstractRenderer renderer, int seriesCount)
	{
		if (insets != null)
			plot.setInsets(new RectangleInsets(insets.top, insets.left, insets.bottom, insets.right));
		for (int i = 0; i < seriesCount; i++)
			renderer.setSeriesPaint(i, getSeriesPaint(i));
		if (chart.dataset instanceof RangeInfo)
		{
			RangeInfo info = (RangeInfo)chart.dataset;
			rangeAxis.setRange(info.getMinimumRangeValue().doubleValue(), info.getMaximumRangeValue().doubleValue());
		}
	}
}
