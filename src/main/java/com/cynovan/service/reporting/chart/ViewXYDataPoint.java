/*
 * Holds one time/value sample for a chart, where a negative, NaN or infinite value marks an error
 * and the plotted Y value is the value's magnitude. setValue stores both the signed value and its
 * absolute value; isError and isNaN judge the signed value, while getValue and getYValue return
 * the absolute one. The X value is the time in milliseconds, and getCategory turns it into a
 * DateCategory key in the point's time zone, cached until the time changes.
 */
package com.cynovan.service.reporting.chart;

import java.util.TimeZone;

public class ViewXYDataPoint implements Cloneable
{
  /**
   * NaN, so isNaN and isError both treat a point holding it as an error.
   */
  public static double ERROR = Double.NaN;
  
  /**
   * value keeps the sign given to setValue and drives the error tests; absValue is the magnitude
   * returned as the Y value.
   */
  protected Number value, absValue;
  protected Long time;
  
  private DateCategory dtCategory = null;
  private TimeZone timezone = TimeZone.getDefault();
  
  /// Constructors //////////////////////////////////////////////////
  public ViewXYDataPoint()
  {
    time = new Long(0);
    setValue(0.0);
  }

  public ViewXYDataPoint(long time, double value)
  {
    this.time = new Long(time);
    this.setValue(value);
  }
  
  public ViewXYDataPoint(long time, double value, TimeZone tz)
  {
    this(time,value);
    this.timezone = tz;
  }

  /**
   * Copies the time and both value references; the time zone and cached category are not copied.
   */
  public ViewXYDataPoint(ViewXYDataPoint other)
  {
    if(this != other)
    {
      this.time = other.time;
      this.value = other.value;
      this.absValue = other.absValue;
    }
  }
  
  // clone method
  public Object clone()
  {
    return new ViewXYDataPoint(this);
  }
  
  ////Get / set values /////////////////////////////////////////////////
  public boolean isNaN()
  {
    return isNaN(value);
  }
  public static boolean isNaN(Number value)
  {
    return (value instanceof java.lang.Double &&
        (  ((java.lang.Double)value).isInfinite () ||
           ((java.lang.Double)value).isNaN()  ));
  }
  public boolean isError()
  {
    return isError(value);
  }
  /**
   * Negative values count as errors even though their Y value is positive, so -3.0 is an error
   * plotted at 3.0.
   */
  public static boolean isError(Number value)
  {
    return ( ViewXYDataPoint.isNaN(value) || (value.doubleValue() < 0.0));
  }
  
  public TimeZone getTimeZone()
  {
    return timezone;
  }
  
  public void setTimeZone(TimeZone tz)
  {
    this.timezone = tz;
  }
  
  public Number getYValue()
  {
    return getValue();
  }
  public void setYValue(Number val)
  {
    setValue(val);
  }
  public Number getXValue()
  {
    return getTime();
  }
  public void setXValue(Number val)
  {
    setTime(val.longValue());
  }
  
  /**
   * The cached category is reused until setTime clears it; the time zone is set again on each
   * call, so a later setTimeZone still reaches it.
   */
  public Object getCategory()
  {
    if(dtCategory == null) dtCategory = new DateCategory(time.longValue());
    dtCategory.setTimeZone(this.timezone);
    return dtCategory;
  }
  public Long getTime()
  {
    return time;
  }
  public void setTime(long time)
  {
    this.time = new Long(time);
    this.dtCategory = null;
  }
  public void setTime(Long time)
  {
    this.time = time;
    this.dtCategory = null;
  }
  
  public Number getValue()
  {
    return absValue;
  }
  /**
   * For -3.5, value is -3.5 and absValue is 3.5; NaN is kept as is, and negative infinity becomes
   * positive infinity.
   */
  public void setValue(double value)
  {
    this.value = new Double(value);
    
    if( Double.isNaN(value) || ( value >= 0.0 ))
    {
      absValue = this.value;
    }
    else
    {
      this.absValue = new Double(value * -1.0);
    }
  }
  /**
   * Only a finite negative Double is flipped; any other Number type, such as an Integer of -5, is
   * stored unchanged as its own absolute value.
   */
  public void setValue(Number value)
  {
    this.value = value;
    
    if((value instanceof java.lang.Double) &&
       !((Double) value).isInfinite() &&
       !((Double) value).isNaN() &&
       value.doubleValue() < 0.0 )
    {
      this.absValue = new Double(value.doubleValue() * -1.0);
    }
    else
    {
      absValue = this.value;
    }
  }
  
  ///Display Methods
  public String toString()
  {
    String ret = null;
    
    ret = "time = " + time + "\n";
    ret += "value = " + value + "\n";
    ret += "absValue = " + absValue + "\n";
    
    return ret;
  }
}
