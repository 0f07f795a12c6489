/*
 * Stand-in for com.jrefinery.chart.VerticalBarPlot of JFreeChart 0.7: vertical bars of a
 * CategoryDataset, one group per category, flat and side by side unless a stacked renderer is
 * set. When drawn it builds an org.jfree CategoryPlot.
 */
package com.jrefinery.chart;

import com.jrefinery.data.CategoryDataset;

import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.general.AbstractDataset;

public class VerticalBarPlot extends Plot
{
	protected CategoryAxis horizontalAxis;
	protected ValueAxis verticalAxis;
	protected StackedVerticalBarRenderer3D renderer;

	public VerticalBarPlot(CategoryAxis horizontalAxis, ValueAxis verticalAxis)
	{
		this.horizontalAxis = horizontalAxis;
		this.verticalAxis = verticalAxis;
	}

	public void setRenderer(StackedVerticalBarRenderer3D renderer)
	{
		this.renderer = renderer;
	}

	org.jfree.chart.plot.Plot build()
	{
		CategoryDataset data = (CategoryDataset)chart.dataset;
		BarRenderer bars = (renderer == null) ? new BarRenderer() : renderer.create();
		bars.setBarPainter(new StandardBarPainter());
		bars.setShadowVisible(false);
		CategoryPlot plot = new CategoryPlot(new Data(data), horizontalAxis.build(), verticalAxis.build(), bars);
		finish(plot, plot.getRangeAxis(), bars, data.getSeriesCount());
		return plot;
	}

	/**
	 * The old dataset as org.jfree reads it: series are rows, categories columns.
	 */
	static class Data extends AbstractDataset implements org.jfree.data.category.CategoryDataset
	{
		CategoryDataset data;
		List categories;

		Data(CategoryDataset data)
		{
			this.data = data;
			categories = data.getCategories();
		}

		public int getRowCount()
		{
			return data.getSeriesCount();
		}

		public int getColumnCount()
		{
			return categories.size();
		}

		public Comparable getRowKey(int row)
		{
			return data.getSeriesName(row);
		}

		public Comparable getColumnKey(int column)
		{
			return (Comparable)categories.get(column);
		}

		public int getRowIndex(Comparable key)
		{
			return getRowKeys().indexOf(key);
		}

		public int getColumnIndex(Comparable key)
		{
			return categories.indexOf(key);
		}

		public List getRowKeys()
		{
			List keys = new ArrayList();
			for (int i = 0; i < getRowCount(); i++)
				keys.add(getRowKey(i));
			return keys;
		}

		public List getColumnKeys()
		{
			return categories;
		}

		public Number getValue(int row, int column)
		{
			return data.getValue(row, categories.get(column));
		}

		public Number getValue(Comparable rowKey, Comparable columnKey)
		{
			return data.getValue(getRowIndex(rowKey), columnKey);
		}
	}
}
