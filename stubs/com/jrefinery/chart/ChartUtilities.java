/*
 * Stand-in for com.jrefinery.chart.ChartUtilities of JFreeChart 0.7: writes a chart as a JPEG
 * image, through org.jfree's ChartUtilities.
 */
package com.jrefinery.chart;

import java.io.IOException;
import java.io.OutputStream;

public class ChartUtilities
{
	public static void writeChartAsJPEG(OutputStream out, JFreeChart chart, int width, int height) throws IOException
	{
		org.jfree.chart.ChartUtilities.writeChartAsJPEG(out, chart.build(), width, height);
	}
}
