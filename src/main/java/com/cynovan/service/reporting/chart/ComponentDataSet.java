/*
 * Chart dataset of percent-component-download over time for a view, filled from one of four stored
 * procedures chosen by the stress and full-report flags. ChartDataCache.getComponentDataset
 * creates it, sets the view id and the GMT range, then calls load. Each change of UIViewID in the
 * rows starts a new named series. A missing or non-positive value becomes an error marker in that
 * series and also a zero point in one shared "Error" series, which is appended last. The maximum
 * range value is fixed at 100.
 */
package com.cynovan.service.reporting.chart;

import com.cynovan.util.db.DBConnectionPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.log4j.Category;

public class ComponentDataSet extends ViewXYDataset
{
  /**
   * Logging category for SQL
   */
  protected final static Category m_logCAT_SQL = Category.getInstance( ComponentDataSet.class.getName() + ".SQL" );

  /**
   * Max value
   */
  protected static Double maxRangeVal = new Double( 100.0 );
 
  protected boolean m_isFullReport;

  protected boolean m_isStressReport;

  public ComponentDataSet( boolean isFullReport, boolean isStressReport )
  {
    super();
    m_isFullReport = isFullReport;
    m_isStressReport = isStressReport;
  }
  
  /**
   * Whatever vector getComponentData returns goes to addSeries, including an empty or partly
   * filled one after a query failure.
   */
  public void load( TimeZone tz, int breakdown )
  {
     addSeries( getComponentData(tz, breakdown) );
  }
  
  /**
   * Every procedure gets the same arguments: view id, GMT start, GMT end, the zone offset in
   * milliseconds at the start date, and the breakdown word. For example, a zone at UTC+2 with no
   * daylight time at the start gives 7200000, and breakdown 2 gives 'hour'. The offset is taken
   * once, for the start date only.
   */
  protected Vector getComponentData( TimeZone tz, int breakdown )
  {
    Vector data = new Vector();
    String sSQL;
    
    if( m_isStressReport ) {
      if( m_isFullReport ) {
        sSQL = 	"usp_get_stress_componentdata " +
              getUIViewID() + ", " +
              "'" + WPChart.convertDateToGMTString( getGmtStartDate() ) + "', " +
              "'" + WPChart.convertDateToGMTString( getGmtEndDate() ) + "', " +
              tz.getOffset(getGmtStartDate().getTime()) + ", '" +
              ChartDataCache.getDBBreakDown( breakdown ) + "'";
      }
      else {
      sSQL = 	"usp_get_stress_componentdata_single_step " +
              getUIViewID() + ", " + 
              "'" + 
              WPChart.convertDateToGMTString( getGmtStartDate() ) + "', '" +
              WPChart.convertDateToGMTString( getGmtEndDate() ) + "', " +
              tz.getOffset(getGmtStartDate().getTime()) + ", '" +
              ChartDataCache.getDBBreakDown( breakdown ) + "'";
      }    
    }
    else if( m_isFullReport ) {
      sSQL = 	"usp_get_componentdata " +
            getUIViewID() + ", '" + 
            WPChart.convertDateToGMTString( getGmtStartDate() ) + "', '" +
            WPChart.convertDateToGMTString( getGmtEndDate() ) + "', " +
            tz.getOffset(getGmtStartDate().getTime()) + ", '" +
            ChartDataCache.getDBBreakDown( breakdown ) + "'";
    }
    else {
      sSQL = 	"usp_get_componentdata_single_step " +
            getUIViewID() + ", " +
            "'" + WPChart.convertDateToGMTString( getGmtStartDate() ) + "', " +
            "'" + WPChart.convertDateToGMTString( getGmtEndDate() ) + "', " +
            tz.getOffset(getGmtStartDate().getTime()) + ", '" +
            ChartDataCache.getDBBreakDown( breakdown ) + "'";
    }
    
    Connection connection = DBConnectionPool.getConnection();

    try {
      long startTime = Long.MAX_VALUE;
      long endTime = Long.MIN_VALUE;
      // Rows for one view are expected to arrive together. A view id that reappears after another
      // view's rows gets a second series.
      int curViewID = 0;
      ViewXYDataSeries series = null;

      Statement statement = connection.createStatement();

      m_logCAT_SQL.debug(sSQL);

      ResultSet rs = statement.executeQuery(sSQL);

      if (rs != null) {
        ViewXYDataSeries errorSeries = new ViewXYDataSeries("Error");
        errorSeries.setIsErrorSeries(true);
        while (rs.next()) {

          int viewID = rs.getInt("UIViewID");
          if (viewID != curViewID) {
             curViewID = viewID;
             series = new ViewXYDataSeries(rs.getString("UIViewName"));
             series.setUIViewID(viewID);
             data.add(series);
          }
          long time = (WPChart.parseDateString(rs.getString("ScheduleTime"))).getTime();

          if (time < startTime) startTime = time;
          if (time > endTime) endTime = time;

          double val = rs.getDouble("PercentCompDownload");

          // getDouble returns 0 for SQL NULL, and wasNull must be checked after that read. For
          // example, a value of 0 or NULL adds a 0.0 point to the Error series and an ERROR marker
          // to the view's own series.
          if (val <= 0 || rs.wasNull()) {
            errorSeries.addData(new ViewXYDataPoint(time, 0.0, tz));
            series.addData(new ViewXYDataPoint(time, ViewXYDataPoint.ERROR, tz));
          }
          else {
            series.addData(new ViewXYDataPoint(time, val, tz));
          }
        }
        rs.close();
        // The Error series is appended only when at least one view series exists, even if it holds
        // no points. An empty result leaves the vector empty.
        if (data.size() > 0) data.add(errorSeries);
      }
      statement.close();
    }
    catch (Exception e) {
      e.printStackTrace();
      return data;
    }
    finally {
      DBConnectionPool.returnConnection(connection);
    }
    return data;
  }

	public Number getMaximumRangeValue()
	{
		return maxRangeVal;
	}
  
}
