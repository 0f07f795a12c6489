/*
 * Prints one statistic of one series from the dataset loaded by the enclosing ChartData tag. The
 * name attribute picks the statistic and series picks the series index, while scale and format
 * shape the output. Numbers are formatted with DecimalFormat and times with SimpleDateFormat in
 * the session user's time zone. NaN or infinite values print a red Error marker, and a missing
 * series or an unknown name prints nothing.
 */
package com.cynovan.util.web.taglib.chart;

import com.cynovan.service.reporting.chart.ViewXYDataList;
import com.cynovan.service.reporting.chart.ViewXYDataSeries;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class ChartDataValue extends TagSupport
{
	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	public static final String DEFAULT_DECIMAL_FORMAT = "#,##0.000";
	public static final String ERROR_STRING = "<font color='red'>Error</font>";
	
	int series;
	String name;
	String date;
	/**
	 * An empty value selects the default pattern. The same attribute is read as a decimal pattern
	 * or as a date pattern, depending on the statistic chosen by name.
	 */
	String format;
	/**
	 * Multiplier applied to values before formatting; it defaults to 1.
	 */
	double scale;

	/** Creates a new instance of ChartDataValue */
	public ChartDataValue()
	{
		super();

		this.release();
	}

	/**
	 * Property series - get/set methods
	 */
	public void setSeries(int series)
	{
		this.series = series;
	}

	public int getSeries()
	{
		return this.series;
	}

	/**
	 * Property name - get/set methods
	 */
	public void setName(String name)
	{
		// Lowercased on entry; the comparisons in doStartTag ignore case in any event.
		this.name = name.toLowerCase();
	}

	public String getName()
	{
		return this.name;
	}

	/**
	 * Property date - get/set methods
	 */
	public void setDate(String date)
	{
		this.date = date;
	}

	public String getDate()
	{
		return this.date;
	}

	/**
	 * Property scale - get/set methods
	 */
	public void setScale(double scale)
	{
		this.scale = scale;
	}

	public double getScale()
	{
		return this.scale;
	}

	/**
	 * Property format - get/set methods
	 */
	public void setFormat(String format)
	{
		this.format = format;
	}

	public String getFormat()
	{
		return this.format;
	}
	
	/**
	 * Check if a value is an invalid double (NaN or infinite)
	 */
	public boolean isErrorValue(Number val)
	{
		// Only Double instances are tested, so other Number types never count as errors.
		if(val instanceof Double && (((Double)val).isNaN() || ((Double)val).isInfinite()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Get the double value
	 */
	public String getDoubleValue(Number val)
	{
		if(isErrorValue(val))
			return ERROR_STRING;
		
		DecimalFormat df;
		
		if(format.length() == 0)
		{
			df = new DecimalFormat(DEFAULT_DECIMAL_FORMAT);
		}
		else
		{
			df = new DecimalFormat(format);
		}
	
		// For example, 1.5 with scale 1000 and the default pattern prints "1,500.000".
		return df.format(val.doubleValue()*scale);
	}
	
	/**
	 * Get the long value
	 */
	public String getLongValue(long val)
	{
		DecimalFormat df;
		
		if(format.length() == 0)
		{
			df = new DecimalFormat(DEFAULT_DECIMAL_FORMAT);
		}
		else
		{
			df = new DecimalFormat(format);
		}
	
		// For example, 2048 with scale 0.5 prints "1,024.000".
		return df.format(val*scale);
	}
	
	/**
	 * Get the division of a long value by a double
	 * Basically this adds some error checking in addition to the division
	 */
	public String getDivDoubleValue(long val1, Number val2)
	{
		if(isErrorValue(val2))
			return ERROR_STRING;
		
		DecimalFormat df;
		
		if(format.length() == 0)
		{
			df = new DecimalFormat(DEFAULT_DECIMAL_FORMAT);
		}
		else
		{
			df = new DecimalFormat(format);
		}
		
		double dbl;
		
		// For example, a size of 5000 with average 2.0 and scale 1 prints "2,500.000". A zero
		// divisor returns the size unscaled, so 5000 prints "5,000.000".
		if(val2.doubleValue()!=0)
			dbl = val1 / (val2.doubleValue() * scale);
		else
			dbl = val1;
	
		return df.format(dbl);
	}

	public int doStartTag() throws JspException
	{
		try
		{
			JspWriter out = pageContext.getOut();
			HttpSession session = pageContext.getSession();

			// The tag must sit inside a ChartData tag. Otherwise data is null, and the resulting
			// exception surfaces as a JspException.
			ChartData data = (ChartData)TagSupport.findAncestorWithClass(this, ChartData.class);
			ViewXYDataList ds = data.getDataSource();
			// ser may be null; every branch below checks it and prints nothing in that case.
			ViewXYDataSeries ser = ds.getSeries(this.series);
			
			TimeZone tz =  TimeZone.getTimeZone(session.getAttribute("g_sUserTimeZone").toString());
			
			// The default name "value" matches none of these branches, so an unset name prints
			// nothing.
			if(name.equalsIgnoreCase("AverageValue"))
			{
				if(ser != null)
					out.print(this.getDoubleValue(ser.getAverage()));
			}
			
			else if(name.equalsIgnoreCase("DataSize"))
			{
				if(ser != null)
				{
					// A size of zero or less is shown as the error marker rather than a number.
					if(ser.getDataSize() <= 0)
						out.print(ERROR_STRING);
					else
						out.print(this.getLongValue(ser.getDataSize()));
				}
			}
			
			else if(name.equalsIgnoreCase("SizePerValue"))
			{
				if(ser != null)
				{
					out.print(this.getDivDoubleValue(ser.getDataSize(), ser.getAverage()));
				}
			}

			else if(name.equalsIgnoreCase("MinimumValue"))
			{
				if(ser != null)
					out.print(this.getDoubleValue(ser.getMinimumYValue()));
			}

			else if(name.equalsIgnoreCase("MinimumTime"))
			{
				if(ser != null)
				{
					// Validity is judged from the minimum Y value; the time of that value is
					// formatted only when the value itself is valid.
					if(isErrorValue(ser.getMinimumYValue()))
						out.print(ERROR_STRING);
					else
					{
						SimpleDateFormat df;
						
						if(format.length() == 0)
						{
							df = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
						}
						else
						{
							df = new SimpleDateFormat(format);
						}
						
						df.setTimeZone(tz);
						// The stored time is treated as epoch milliseconds.
						out.print(df.format(new Date(ser.getMinimumTime().longValue())));
					}
				}
			}

			else if(name.equalsIgnoreCase("MaximumValue"))
			{
				if(ser != null)
					out.print(this.getDoubleValue(ser.getMaximumYValue()));
			}

			else if(name.equalsIgnoreCase("MaximumTime"))
			{
				if(ser != null)
				{
					if(isErrorValue(ser.getMaximumYValue()))
						out.print(ERROR_STRING);
					else
					{
						SimpleDateFormat df;
						
						if(format.length() == 0)
						{
							df = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
						}
						else
						{
							df = new SimpleDateFormat(format);
						}

						df.setTimeZone(tz);
						out.print(df.format(new Date(ser.getMaximumTime().longValue())));
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// All failures reach the page as the same generic JspException.
			throw new JspException("I/O problem");
		} // end try...catch

		// Output comes only from the attributes, so any body is skipped.
		return SKIP_BODY;
	}
	
	public void release()
	{
		// The constructor calls this method, so a new instance starts from these defaults.
		this.series = 0;
		this.name = "value";
		this.date = "";
		this.scale = 1;
		this.format = "";
	}
}
