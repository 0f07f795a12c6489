/*
 * Stand-in for com.jrefinery.chart.TextTitle of JFreeChart 0.7: a line of text drawn above the
 * plot, as an org.jfree TextTitle.
 */
package com.jrefinery.chart;

import java.awt.Font;

public class TextTitle
{
	protected String text;
	protected Font font;

	public TextTitle(String text, Font font)
	{
		this.text = text;
		this.font = font;
	}

	org.jfree.chart.title.TextTitle build()
	{
		return new org.jfree.chart.title.TextTitle(text, font);
	}
}
