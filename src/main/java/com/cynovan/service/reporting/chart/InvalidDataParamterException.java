/*
 * Checked exception that ChartDataCache throws when the requested UIViewID has no view row.
 */
package com.cynovan.service.reporting.chart;

public class InvalidDataParamterException extends Exception 
{
  public InvalidDataParamterException( String msg ) 
  {
    super( msg );
  }
}
