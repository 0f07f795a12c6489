/*
 * Builds report charts with a fixed background colour and provides shared UTC date parsing and
 * formatting. One SimpleDateFormat with millisecond precision serves both helpers, and each helper
 * locks on it because the class is not thread safe. createReportChart puts a date axis in the
 * caller's time zone together with a numeric axis into a plain XYPlot.
 */
package com.cynovan.service.reporting.chart;

import com.jrefinery.chart.JFreeChart;
import com.jrefinery.chart.Plot;
import com.jrefinery.chart.ValueAxis;
import com.jrefinery.chart.VerticalNumberAxis;
import com.jrefinery.chart.XYPlot;
import com.jrefinery.data.Dataset;
import com.jrefinery.data.XYDataset;

import java.awt.Color;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Chart with a custom background colour and a time series factory.
 */
public class WPChart extends JFreeChart
{

	/**
	 * Set to UTC in the static block below, so both helpers read and write UTC times whatever the
	 * caller's zone.
	 */
	protected static SimpleDateFormat m_dateFormat
	  =   new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");
	  static
	  {
	    m_dateFormat.setTimeZone (TimeZone.getTimeZone("UTC"));
	  }

	  /**
	   * Any parse failure, including text that does not match the pattern, gives null instead of
	   * an exception.
	   */
	  public static synchronized Date parseDateString (String dateText)
	  {
	    synchronized (m_dateFormat)
	    {
	      try
	      {
	        return m_dateFormat.parse (dateText);
	      }
	      catch (Exception e)
	      {
	        return null;
	      }
	    }
	  }

	  public static String convertDateToGMTString (Date date)
	  {
	    synchronized (m_dateFormat)
	    {
	      return m_dateFormat.format (date);
	    }
	  }

  public WPChart( String title, Font titleFont, Dataset data, Plot plot )
  {
    super(data, plot, title, titleFont, true);
    Color wpOrange = new Color(255,255,204);
    setBackgroundPaint( wpOrange );
  }
	  
	/**
	 * Returns null if plot creation throws, so callers must check the result.
	 */
	public static WPChart createReportChart(XYDataset data, TimeZone tz)
    {
	  ValueAxis xAxis = new WPHorizontalDateAxis(tz);
      ValueAxis yAxis = new VerticalNumberAxis();
      
      try
      {
        Plot plot = new XYPlot(xAxis, yAxis);
        
        return new WPChart("Time Series", new Font("Arial", Font.BOLD, 14), data, plot);
        
      }
      catch( Exception e )
      {
        return null;
      }
    }
}
