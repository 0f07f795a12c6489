/*
 * Checked exception that wraps a data retrieval failure or carries a message.
 */
package com.cynovan.service.reporting.chart;

public class ChartException extends Exception 
{
  public ChartException( Throwable cause ) 
  {
    super( cause );
  }
  
  public ChartException( String msg ) 
  {
    super( msg );
  }
}
