/*
 * A horizontal date axis whose tick labels are formatted in a chosen time zone. The zone is kept
 * in a field and pushed into the tick label formatter at construction, whenever it is set, and
 * onto any formatter installed later.
 */
package com.cynovan.service.reporting.chart;

import com.jrefinery.chart.HorizontalDateAxis;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class WPHorizontalDateAxis extends HorizontalDateAxis
{
  TimeZone tz = TimeZone.getDefault();
  
  public WPHorizontalDateAxis()
  {
    super();
  }
  public WPHorizontalDateAxis(TimeZone tz)
  {
    super();
    this.tz = tz;
    // Constructors without a zone leave the formatter's own zone untouched.
    tickLabelFormatter.setTimeZone(tz);
  }
  public WPHorizontalDateAxis(String label)
  {
    super(label);
  }
  
  public WPHorizontalDateAxis(String label, TimeZone tz)
  {
    super(label);
    this.tz = tz;
    tickLabelFormatter.setTimeZone(tz);
  }
  /**
   * Changes the zone of the caller's formatter object before keeping it.
   */
  public void setTickLabelFormatter(SimpleDateFormat df)
  {
    df.setTimeZone(tz);
    tickLabelFormatter = df;
  }
  
  public void setTimeZone(TimeZone tz)
  {
    this.tz = tz;
    tickLabelFormatter.setTimeZone(tz);
  }
  
  public TimeZone getTimeZone()
  {
    return tz;
  }
}
