/*
 * Stand-in for com.jrefinery.chart.XYPlot of JFreeChart 0.7: a plot of an XYDataset against a
 * horizontal and a vertical value axis. When drawn it builds an org.jfree XYPlot whose renderer
 * hands every item to this plot's StandardXYItemRenderer, so this plot's getSeriesPaint, getShape
 * and the renderer's drawItem decide what is drawn.
 */
package com.jrefinery.chart;

import com.jrefinery.data.XYDataset;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.SeriesRenderingOrder;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.AbstractXYDataset;

public class XYPlot extends Plot
{
	protected ValueAxis horizontalAxis;
	protected ValueAxis verticalAxis;
	protected StandardXYItemRenderer renderer = new StandardXYItemRenderer();

	public XYPlot(ValueAxis horizontalAxis, ValueAxis verticalAxis) throws AxisNotCompatibleException, PlotNotCompatibleException
	{
		if (horizontalAxis.vertical || !verticalAxis.vertical)
			throw new AxisNotCompatibleException("XYPlot needs a horizontal and a vertical axis");
		this.horizontalAxis = horizontalAxis;
		this.verticalAxis = verticalAxis;
	}

	public void setXYItemRenderer(StandardXYItemRenderer renderer)
	{
		this.renderer = renderer;
	}

	public XYDataset getDataset()
	{
		return (XYDataset)chart.dataset;
	}

	org.jfree.chart.plot.Plot build()
	{
		final XYDataset data = getDataset();
		AbstractXYItemRenderer items = new AbstractXYItemRenderer()
		{
			public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea,
					PlotRenderingInfo info, org.jfree.chart.plot.XYPlot plot,
					org.jfree.chart.axis.ValueAxis domainAxis, org.jfree.chart.axis.ValueAxis rangeAxis,
					org.jfree.data.xy.XYDataset dataset, int series, int item,
					CrosshairState crosshairState, int pass)
			{
				Shape shape = renderer.drawItem(g2, dataArea, null, XYPlot.this, horizontalAxis, verticalAxis,
						data, series, item, verticalAxis.translateValueToJava2D(0.0, dataArea), null);
				if (shape != null)
				{
					double x = data.getXValue(series, item).doubleValue();
					double y = data.getYValue(series, item).doubleValue();
					updateCrosshairValues(crosshairState, x, y, 0, 0, horizontalAxis.translateValueToJava2D(x, dataArea),
							verticalAxis.translateValueToJava2D(y, dataArea), PlotOrientation.VERTICAL);
				}
			}
		};
		org.jfree.chart.plot.XYPlot plot = new org.jfree.chart.plot.XYPlot(new Data(data),
				horizontalAxis.build(), verticalAxis.build(), items);
		plot.setSeriesRenderingOrder(SeriesRenderingOrder.FORWARD);
		plot.setDomainCrosshairVisible(horizontalAxis.crosshairVisible);
		plot.setRangeCrosshairVisible(verticalAxis.crosshairVisible);
		finish(plot, plot.getRangeAxis(), items, data.getSeriesCount());
		return plot;
	}

	/**
	 * The old dataset as org.jfree reads it, for axis ranges and the legend.
	 */
	static class Data extends AbstractXYDataset
	{
		XYDataset data;

		Data(XYDataset data)
		{
			this.data = data;
		}

		public int getSeriesCount()
		{
			return data.getSeriesCount();
		}

		public Comparable getSeriesKey(int series)
		{
			return data.getSeriesName(series);
		}

		public int getItemCount(int series)
		{
			return data.getItemCount(series);
		}

		public Number getX(int series, int item)
		{
			return data.getXValue(series, item);
		}

		public Number getY(int series, int item)
		{
			return data.getYValue(series, item);
		}
	}
}
