/*
 * Renders a small hourly series through WPChartServlet.createChart, first as a line chart and then
 * as category bar and stacked-bar charts. fill gives both dataset kinds the same main series and
 * error series, and chart passes the same fixed labels, UTC zone and HH:mm format each time. The
 * line chart is drawn to an image and scanned for reddish pixels. Each bar chart is encoded as
 * JPEG and decoded again to check its width.
 */
package com.cynovan.servlets;

import static org.junit.Assert.*;

import com.cynovan.service.reporting.chart.ViewCategoryDataset;
import com.cynovan.service.reporting.chart.ViewXYDataList;
import com.cynovan.service.reporting.chart.ViewXYDataPoint;
import com.cynovan.service.reporting.chart.ViewXYDataSeries;
import com.cynovan.service.reporting.chart.ViewXYDataset;
import com.jrefinery.chart.ChartUtilities;
import com.jrefinery.chart.JFreeChart;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.junit.Test;

public class WPChartServletTest
{
	/**
	 * Adds eight points one hour apart, at 0 to 7 hours. Points 0, 3 and 6 are ERROR in the main
	 * series and 0.0 in the error series; the others are the reverse, so the main series reads 3,
	 * 4, 6, 7 and 9 at 1, 2, 4, 5 and 7 hours.
	 */
	static ViewXYDataList fill(ViewXYDataList ds)
	{
		ViewXYDataSeries s = new ViewXYDataSeries("Home"), err = new ViewXYDataSeries("Error");
		err.setIsErrorSeries(true);
		for (int i = 0; i < 8; i++)
		{
			s.addData(new ViewXYDataPoint(i * 3600000L, i % 3 == 0 ? ViewXYDataPoint.ERROR : 2 + i));
			err.addData(new ViewXYDataPoint(i * 3600000L, i % 3 == 0 ? 0.0 : ViewXYDataPoint.ERROR));
		}
		ds.addSeries(s);
		ds.addSeries(err);
		return ds;
	}

	static JFreeChart chart(ViewXYDataList ds, String type)
	{
		TimeZone tz = TimeZone.getTimeZone("UTC");
		return new WPChartServlet().createChart((com.jrefinery.data.Dataset)ds, "View", "Resource", "Range", false, tz, new SimpleDateFormat("HH:mm"), type, false);
	}

	@Test
	public void lineChartDrawsErrorsRedAndBarChartsEncode() throws Exception
	{
		BufferedImage img = WPChartServlet.draw(chart(fill(new ViewXYDataset()), "line"), 400, 300);
		int red = 0;
		for (int x = 0; x < 400; x++)
			for (int y = 0; y < 300; y++)
				if ((img.getRGB(x, y) & 0x808080) == 0x800000)
					red++;
		assertTrue(red > 8);
		for (String type : new String[] {"bar", "stackedbar"})
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ChartUtilities.writeChartAsJPEG(out, chart(fill(new ViewCategoryDataset()), type), 300, 200);
			// ImageIO must decode the bytes back into an image 300 pixels wide, which shows the
			// JPEG stream is complete and readable.
			assertEquals(300, ImageIO.read(new ByteArrayInputStream(out.toByteArray())).getWidth());
		}
	}
}
