/*
 * Stand-in for com.jrefinery.chart.HorizontalDateAxis of JFreeChart 0.7: a horizontal axis of
 * dates (values in milliseconds), drawn as an org.jfree DateAxis. Ticks fall in the time zone of
 * tickLabelFormatter; a formatter other than the initial one also writes the tick labels.
 */
package com.jrefinery.chart;

import java.text.SimpleDateFormat;

import org.jfree.chart.axis.DateAxis;

public class HorizontalDateAxis extends ValueAxis
{
	private final SimpleDateFormat initialFormatter = new SimpleDateFormat();
	protected SimpleDateFormat tickLabelFormatter = initialFormatter;

	public HorizontalDateAxis()
	{
		this(null);
	}

	public HorizontalDateAxis(String label)
	{
		super(label, false);
	}

	protected org.jfree.chart.axis.ValueAxis create()
	{
		DateAxis axis = new DateAxis();
		axis.setTimeZone(tickLabelFormatter.getTimeZone());
		if (tickLabelFormatter != initialFormatter)
			axis.setDateFormatOverride(tickLabelFormatter);
		return axis;
	}
}
