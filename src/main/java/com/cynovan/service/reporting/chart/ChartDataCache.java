/*
 * Builds chart datasets for one UI view by reading the view's class name from the database,
 * choosing a dataset type from it, and then letting that dataset load its own rows over the given
 * GMT range. One instance is kept per HTTP session under the attribute "ChartDataCache".
 * getViewXYDataset and getComponentDataset run the same view lookup. The first maps each of four
 * class names to its own dataset type, and the second maps them to two flags for a
 * ComponentDataSet. Any other class name gives null. getGmtTXStepRawData instead returns
 * per-object timings for a single scan. Each method borrows a connection from DBConnectionPool and
 * hands it back before returning.
 */
package com.cynovan.service.reporting.chart;

import com.cynovan.util.db.DBConnectionPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class ChartDataCache 
{
  /**
   * Logging category
   */
  protected final static Logger m_logCAT = 
    Logger.getLogger( ChartDataCache.class.getName() + ".GENERAL" );

  /**
   * Logging category for SQL
   */
  protected final static Logger m_logCAT_SQL = 
    Logger.getLogger( ChartDataCache.class.getName() + ".SQL" );

  protected void ChartDataCache()
  {
  }
  

  /**
   * The method is static synchronized, so calls are serialized on the class lock, and two requests
   * in one session cannot each find no attribute and store separate instances. Every later call
   * with the same session returns the stored instance.
   */
  public static synchronized ChartDataCache getCache( HttpSession hses )
  {
    ChartDataCache instance = (ChartDataCache)hses.getAttribute( "ChartDataCache" );
    if( instance==null ) {
      instance = new ChartDataCache();
      hses.setAttribute( "ChartDataCache", instance );
    }
    return instance;
  }
  


  /**
   * Throws InvalidDataParamterException when no view row exists, returns null for an unrecognised
   * class name, and wraps any other failure in ChartException. When a dataset is built, load runs
   * only after every lookup field has been copied into it.
   */
  public ViewXYDataList getViewXYDataset( int UIViewID, Date gmtStartDate, Date gmtEndDate, TimeZone tz, int breakdown ) throws InvalidDataParamterException, ChartException
  {
    ViewXYDataList ds_out = null;
    ResultSet rs = null;
    Statement stmt = null;

    // Lookup the view to determine the type
    String sSQL = "select r.UIResourceID, r.UIResourceName, rc.UIResourceClassName, v.UIViewName, v.UIViewDescription, vc.UIViewClassName from UIView v with (nolock) join UIResource r with (nolock) on (r.UIResourceID=v.UIResourceID) join UIResourceClass rc with (nolock) on (rc.UIResourceClassID=r.UIResourceClassID) join UIViewClass vc with (nolock) on (vc.UIViewClassID=v.UIViewClassID) where v.UIViewID = " + UIViewID;
    Connection conn = DBConnectionPool.getConnection();

    try 
    {
      m_logCAT_SQL.debug( sSQL );
      stmt = conn.createStatement();

      rs = stmt.executeQuery( sSQL );
      // A null or empty result both mean the view id matched no row.
      if( rs==null || !rs.next() ) {
        throw new InvalidDataParamterException( "View with UIViewID=" + UIViewID + " does not exist." );
      }

      String cls = rs.getString( "UIViewClassName" );

      if( cls.equals( "Transaction Report" ) ) {
        ds_out = new TxFullReportSet();
      }
      else if( cls.equals( "Transaction Step" ) ) {
        ds_out = new TxStepReportSet();
      }
      else if( cls.equals( "Stress Report" ) ) {
        ds_out = new StressFullReportSet();
      }
      else if( cls.equals( "Stress Step" ) ) {
        ds_out = new StressStepReportSet();
      }
      else {
        return null;
      }

      ds_out.UIViewID = UIViewID;
      // The dates are cloned, so later changes to the caller's Date objects do not move the
      // dataset's range.
      ds_out.gmtStartDate = (Date)gmtStartDate.clone();
      ds_out.gmtEndDate = (Date)gmtEndDate.clone();
      ds_out.UIResourceID = rs.getInt( "UIResourceID" );
      ds_out.resourceName = rs.getString( "UIResourceName" );
      ds_out.resourceClass = rs.getString( "UIResourceClassName" );
      ds_out.viewName = rs.getString( "UIViewName" );
      ds_out.viewDescription = rs.getString( "UIViewDescription" );
      ds_out.viewClass = cls;
      rs.close();

      ds_out.load( tz, breakdown );

      // The render call runs to build the message even when debug logging is off.
      m_logCAT.debug( "Categories: " + ds_out.doRender( ds_out.getCategories() ) );

      stmt.close();

    }
    catch( InvalidDataParamterException ipe ) {
      throw ipe;
    }
    catch( Exception e )
    {
      m_logCAT.error( sSQL );
      m_logCAT.error( "Data retrieval failed", e );
      e.printStackTrace();
      throw new ChartException( e );
    }
    finally
    {
      // Runs on every exit, including the null return for an unknown class, so the pooled
      // connection always goes back.
      DBConnectionPool.returnConnection( conn );
    }
    return ds_out;
  }
  

  /**
   * Uses the same lookup as getViewXYDataset but always builds a ComponentDataSet. The class name
   * only sets two flags, where "Report" means full and "Stress" means stress. For example, "Stress
   * Step" gives isFullReport=false and isStressReport=true. Here the result set and statement are
   * closed before load runs.
   */
  public ViewXYDataList getComponentDataset( int UIViewID, Date gmtStartDate, Date gmtEndDate, TimeZone tz, int breakdown ) throws InvalidDataParamterException, ChartException
  {
    ViewXYDataList ds_out = null;
    ResultSet rs = null;
    Statement stmt = null;
    Connection dbConn = DBConnectionPool.getConnection();

    // Lookup the view to determine type
    String sSQL = "select r.UIResourceID, r.UIResourceName, rc.UIResourceClassName, v.UIViewName, v.UIViewDescription, vc.UIViewClassName from UIView v with (nolock) join UIResource r with (nolock) on (r.UIResourceID=v.UIResourceID) join UIResourceClass rc with (nolock) on (rc.UIResourceClassID=r.UIResourceClassID) join UIViewClass vc with (nolock) on (vc.UIViewClassID=v.UIViewClassID) where v.UIViewID = " + UIViewID;

    try {

      m_logCAT_SQL.debug(sSQL);
      stmt = dbConn.createStatement();

      rs = stmt.executeQuery(sSQL);
      if (rs == null || !rs.next()) {
        throw new InvalidDataParamterException("View with UIViewID=" + UIViewID + " does not exist.");
      }

      String cls = rs.getString("UIViewClassName");
      boolean isFullReport;
      boolean isStressReport;

      if (cls.equals("Transaction Report")) {
        isFullReport = true;
        isStressReport = false;
      }
      else if (cls.equals("Transaction Step")) {
        isFullReport = false;
        isStressReport = false;
      }
      else if (cls.equals("Stress Report")) {
        isFullReport = true;
        isStressReport = true;
      }
      else if (cls.equals("Stress Step")) {
        isFullReport = false;
        isStressReport = true;
      }
      else {
        return null;
      }

      ds_out = new ComponentDataSet(isFullReport, isStressReport);
      ds_out.UIViewID = UIViewID;
      ds_out.gmtStartDate = (Date) gmtStartDate.clone();
      ds_out.gmtEndDate = (Date) gmtEndDate.clone();
      ds_out.UIResourceID = rs.getInt("UIResourceID");
      ds_out.resourceName = rs.getString("UIResourceName");
      ds_out.resourceClass = rs.getString("UIResourceClassName");
      ds_out.viewName = rs.getString("UIViewName");
      ds_out.viewDescription = rs.getString("UIViewDescription");
      ds_out.viewClass = cls;
      rs.close();
      stmt.close();

      ds_out.load(tz, breakdown);
    }
    catch (InvalidDataParamterException ipe) {
      throw ipe;
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new ChartException(e);
    }
    finally {
      DBConnectionPool.returnConnection(dbConn);
    }
    return ds_out;
  }
  

  /**
   * Turns a breakdown level into the word the stored procedures take: 1 gives "day", 2 gives
   * "hour", and any other value, including 0 or negatives, gives "scan".
   */
  public static String getDBBreakDown( int level )
  {
    switch( level )
    {
      case 1: return "day";
      case 2: return "hour";
    }
    return "scan";
  }

  /**
   * Returns the objects from the first scan at or after gmtSampleDate, taken from the stress or
   * regular tables depending on isStressTest. Start and end are in milliseconds relative to the
   * first row's ObjectStartMeasurement. For example, with the first row started at T and a row
   * started at T+200 whose DownloadTime is 150, that row's start is 200 and its end is 350.
   */
  public RawDataIntervalDataSet getGmtTXStepRawData(int UIViewID, Date gmtSampleDate, boolean isStressTest) 
  {
    RawDataIntervalDataSet ds_rval = new RawDataIntervalDataSet();
    Connection dbConn = DBConnectionPool.getConnection();
    // The sample date is formatted in UTC, so the literal in the query is GMT whatever the
    // server's default zone is.
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    df.setTimeZone(TimeZone.getTimeZone("UTC"));

    // isStressTest picks tastressstep/TAStressScans, otherwise tastep/TAScans. The subquery
    // selects the earliest ObjectTimeStamp at or after the sample date for this view, so all rows
    // share one scan; if no such scan exists the set stays empty.
    String sSQL =
      "select " +
      "\tv.UIViewID,  " +
      "\tv.UIViewName,   " +
      "\ttp.url as baseurl,  " +
      "\tts.ObjectURL,   " +
      "\tts.objecttype,  " +
      "\tts.ObjectTimeStamp,  " +
      "\tts.ObjectStartMeasurement,   " +
      "\tts.ObjectDownloadTimeInMS as DownloadTime,   " +
      "\tts.ObjectSizeInBytes  from   " +
      "\tUIView v with (nolock),  " + ( isStressTest ? "\ttastressstep tp with (nolock),     TAStressScans ts with (nolock)  " : "\ttastep tp with (nolock),     TAScans ts with (nolock)  " ) + "where   " +
      "\tv.UIViewID = " + UIViewID + " and " +
      "\ttp.UIViewID = v.UIViewID and " +
      "\tts.UIViewID = v.UIViewID and " +
      "\tts.ObjectTimeStamp = (  " +
      "\t\t select top 1 ObjectTimeStamp from " + ( isStressTest ? "TAStressScans" : "TAScans" ) + " with (nolock)  " +
      "\t\t where ObjectTimeStamp >= '" + df.format(gmtSampleDate) + "'  " +
      "\t\t and uiviewid = " + UIViewID +
      "\t\t order by ObjectTimeStamp asc)  " +
      "order by   " +
      "\tts.ObjectType asc,   " +
      "\tts.ObjectStartMeasurement asc;  ";

    Statement stmt = null;

    try
    {
      double		start;
      // The rows are sorted by ObjectType before start time, so the zero point is the earliest
      // start of the first type only. Objects of later types that started before it get negative
      // offsets.
      long 		startTime = -1; 

      stmt = dbConn.createStatement();
      m_logCAT_SQL.debug( sSQL );
      ResultSet rs = stmt.executeQuery( sSQL );
      while( rs.next() )
      {
        Date dt = rs.getTimestamp("ObjectTimeStamp");
        long objStart = rs.getTimestamp("ObjectStartMeasurement").getTime();
        
        // startTime stays -1 until the first row, whose start then becomes the zero point for all
        // offsets.
        if( startTime < 0 ) startTime = objStart;
        start = objStart - startTime;
        
        ds_rval.addDataItem( rs.getInt("UIViewID"), rs.getString("ObjectURL"), rs.getString("baseurl"), dt, new Double( start ), new Double( start + rs.getLong("DownloadTime") ), rs.getLong("ObjectSizeInBytes") );
      }
      rs.close();

    }
    catch( Exception e ) 
    {
      e.printStackTrace();
    }
    try
    {
      // Closing sits outside the first try so it also runs after a failed query. Any exception
      // here, including one from a statement that was never created, is ignored.
      stmt.close();
    }
    catch( Exception e ) {}

    DBConnectionPool.returnConnection( dbConn );
    return ds_rval;
  }
}
