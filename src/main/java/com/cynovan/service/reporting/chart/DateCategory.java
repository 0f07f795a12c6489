/*
 * Date used as a chart category that prints as "MM/dd hh:mm aa" in its own time zone. Every
 * constructor and setter reapplies the held zone to the held format, so toString always formats in
 * the current zone. Equality and ordering use only the millisecond value, never the zone or the
 * format.
 */
package com.cynovan.service.reporting.chart;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateCategory extends Date
{
  DateFormat dateFormat;
  TimeZone timeZone;
  
  public DateCategory()
  {
    super();
    timeZone = TimeZone.getDefault();
    dateFormat = new SimpleDateFormat( "MM/dd hh:mm aa"  );
    dateFormat.setTimeZone( timeZone );
  }
  
  public DateCategory( long time )
  {
    // With no zone given, the JVM default zone applies.
    this( time, TimeZone.getDefault(), new SimpleDateFormat( "MM/dd hh:mm aa"  ) );
  }
  
  public DateCategory( long time, TimeZone timeZone  )
  {
    this( time, timeZone, new SimpleDateFormat( "MM/dd hh:mm aa"  ) );
    dateFormat.setTimeZone( timeZone );
  }
  
  public DateCategory( long time, TimeZone timeZone, DateFormat dateFormat )
  {
    super( time );
    this.timeZone = timeZone;
    this.dateFormat = dateFormat;
    this.dateFormat.setTimeZone( timeZone );
  }
  
  /**
   * The passed-in format object itself has its zone changed, so a DateFormat shared with other
   * code takes on this category's zone.
   */
  public void setDateFormat( DateFormat dateFormat )
  {
    this.dateFormat = dateFormat;
    this.dateFormat.setTimeZone( timeZone );
  }
    
  public DateFormat getDateFormat()
  {
    return dateFormat;
  }
    
  public void setTimeZone( TimeZone timeZone )
  {
    this.timeZone = timeZone;
    dateFormat.setTimeZone( timeZone );
  }
  
  public TimeZone getTimeZone()
  {
    return timeZone;
  }
    
	public String toString() 
	{
		return dateFormat.format(this);
	}	
	
  /**
   * Also matches a Number with the same millisecond value, for example new Long(getTime()). The
   * hashCode inherited from Date is based on the time, so equal DateCategory objects hash alike.
   */
  public boolean equals( Object obj )
  {
  	if( obj instanceof DateCategory )
  		return getTime() == ((DateCategory)obj).getTime();
    else if( obj instanceof Number )
    	return getTime() == ((Number)obj).longValue();
    return false;
  }
  
  /**
   * Delegates to Date, ordering by milliseconds whatever the zone or format.
   */
  public int compareTo( DateCategory dc )
  {
  	return super.compareTo( dc );
  }
}
