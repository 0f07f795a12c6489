/*
 * Stand-in for com.jrefinery.chart.JFreeChart of JFreeChart 0.7: a chart holding its dataset, plot,
 * title, subtitles, legend flag and background. Each drawing builds an org.jfree JFreeChart from
 * these settings and lets it draw.
 */
package com.jrefinery.chart;

import com.jrefinery.data.Dataset;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.Vector;

public class JFreeChart
{
	protected Dataset dataset;
	protected Plot plot;
	protected String title;
	protected Font titleFont;
	protected boolean legend;
	protected Vector titles = new Vector();
	protected Paint backgroundPaint = Color.white;

	public JFreeChart(Dataset data, Plot plot, String title, Font titleFont, boolean createLegend)
	{
		this.dataset = data;
		this.plot = plot;
		this.title = title;
		this.titleFont = titleFont;
		this.legend = createLegend;
		plot.chart = this;
	}

	public void addTitle(TextTitle title)
	{
		titles.add(title);
	}

	public void setBackgroundPaint(Paint paint)
	{
		backgroundPaint = paint;
	}

	public void draw(Graphics2D g2, Rectangle2D chartArea, DrawInfo info)
	{
		// info is ignored; the library's draw records rendering details into it when it is not
		// null.
		build().draw(g2, chartArea);
	}

	/**
	 * Subtitles without text are left out.
	 */
	org.jfree.chart.JFreeChart build()
	{
		org.jfree.chart.JFreeChart chart = new org.jfree.chart.JFreeChart(title, titleFont, plot.build(), legend);
		for (Iterator i = titles.iterator(); i.hasNext();)
		{
			TextTitle t = (TextTitle)i.next();
			if (t.text != null)
				chart.addSubtitle(t.build());
		}
		chart.setBackgroundPaint(backgroundPaint);
		return chart;
	}
}
