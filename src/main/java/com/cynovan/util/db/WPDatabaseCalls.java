package com.cynovan.util.db;

import com.cynovan.service.command.set.WPInsertSummaryDataCommand;
import com.cynovan.service.command.set.WPTxInsertDataCommand;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * This class holds static methods that interact with the database :
 * - UIResource table
 * - UIDatasource table
 * - UIDatasourceFields table
 * - UIDatasourceClass table
 * - Agents table
 * - AgentLog table
 * - TaTransactionSet table
 * - TaStep table
 * - SitePerformanceSummaryData table
 * - usp_insert_tascans SP
 * - usp_insert_tastressscans SP
 * - usp_insert_uidatasourcestatus SP
 * - usp_execute_TransactionFullReport SP
 * - usp_get_nextstress SP
 */
public class WPDatabaseCalls
{
  /**
   * Class logging interface.
   */
  protected static final Category m_logCAT = Category.getInstance( WPDatabaseCalls.class.getName() + ".GENERAL" );
  /**
   * Class logging SQL interface
   */
  protected static final Category m_logCAT_SQL = Category.getInstance( WPDatabaseCalls.class.getName() + ".SQL" );
  /**
   * Create a new simple date format.
   */
  protected final static SimpleDateFormat m_simpledf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );

  /**
   * Creates a timestamp based on a <code>java.util.Date<code>. If the input
   * value is null, we'll create a new date with the current system time
   * @param date date to convert
   * @return converted <code>Timestamp</code>
   */
  public static Timestamp getTimestamp( Date date )
  {
    if( date == null )
    {
      return new Timestamp(Calendar.getInstance().getTime().getTime());
    }
    else
    {
      return new Timestamp(date.getTime());
    }
  }

  /**
   * Parses a date such as "2004-12-02 16:02:00.000" as UTC time. Returns null if it can't be parsed.
   */
  public static Date odbcStringToDate( String dateString )
  {
    Date dt;

    // A new formatter per call keeps the UTC zone off the shared m_simpledf. Any parse failure,
    // including a null dateString, gives null.
    SimpleDateFormat odbcdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    odbcdf.setTimeZone( TimeZone.getTimeZone( "UTC" ) );

    try
    {
      dt = odbcdf.parse( dateString );
    }
    catch( Exception e )
    {
      dt = null;
    }

    return dt;
  }


  /**
   * Doubles every single quote so the text can sit inside a single-quoted SQL literal built by
   * concatenation. sStr must not be null, since indexOf is called on it directly. Text with no
   * quote is returned as the same object.
   */
  public static String escapeQuotes( String sStr )
  {
    int sPos = sStr.indexOf( "'" );

    if( sPos < 0 )
      return sStr;
    else
    {
      StringBuffer buf = new StringBuffer( sStr );

      while( sPos >= 0 )
      {
        // Each quote found is doubled in place, and the search restarts two characters later so
        // the quote just inserted is not found again. Example: "O'Brien" becomes "O''Brien", and
        // "''" becomes "''''".
        buf.insert( sPos + 1, "'" );

        sPos = buf.indexOf( "'", sPos + 2 );
      }

      return buf.toString();
    }
  }

  /**
   * Inserts tx data collected from a run into the db.
   * @param connection the database connection
   * @param dataPoints the tx collected data vector.
   */
  public static void insertTxData( Connection connection, List dataPoints )
  {
    // The stress procedure takes ten parameters and the tx procedure eleven; the eleventh is the
    // request id.
    String sql = "exec usp_insert_tascans ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
    String sqlStress = "exec usp_insert_tastressscans ? , ?, ?, ?, ?, ?, ?, ?, ?, ?";
    m_logCAT_SQL.info( sql );

    PreparedStatement pStmt = null;
    PreparedStatement pStmtStress = null;
    PreparedStatement pStmtTx = null;
    try
    {
      // Both statements are prepared once and reused for every point. Which one runs depends on
      // each point's m_isunderstress flag.
      pStmtTx = connection.prepareStatement( sql );
      pStmtStress = connection.prepareStatement( sqlStress );
      Iterator iter = dataPoints.iterator();
      WPTxInsertDataCommand.WPInsertUrlDataCommandParams param = null;
      boolean anyStressNode = false;
      boolean anyTxNode = false;
      while( iter.hasNext() )
      {
        int iCount = 0;
        anyStressNode = false;
        anyTxNode = false;
        param = ( WPTxInsertDataCommand.WPInsertUrlDataCommandParams )iter.next();
        if( param.m_isunderstress )
        {
          pStmt = pStmtStress;
          anyStressNode = true;
        }
        else
        {
          pStmt = pStmtTx;
          anyTxNode = true;
        }
        // Parameters 1 to 10 line up on both procedures. Values set on a statement stay until
        // overwritten, and every index a procedure uses is set again for each point.
        pStmt.setInt( 1, param.m_viewId );
        pStmt.setInt( 2, param.m_objectType );
        pStmt.setInt( 3, param.m_agent );
        pStmt.setInt( 4, param.m_sequence );
        pStmt.setTimestamp( 5, getTimestamp( param.m_objectTimestamp ) );
        pStmt.setString( 6, truncateString( param.m_url ) );
        pStmt.setInt( 7, param.m_objectSize );
        pStmt.setTimestamp( 8, getTimestamp( param.m_objectStartTime ) );
        pStmt.setInt( 9, param.m_timeToFirstByte );
        pStmt.setLong( 10, param.m_downloadTime );
        // only the non-stress procedure takes a request id
        if( !param.m_isunderstress )
        {
          pStmt.setInt( 11, param.m_requestID );
        }

        m_logCAT.info( "Executing insert Tx Job: "
            + "agent=" + param.m_agent + " "
            + "ip=" + param.m_ip + " "
            + "resourceid=" + param.m_resourceId + " "
            + "url=" + param.m_url + " "
            + "downloadtime=" + param.m_downloadTime );

        iCount++;

        // Each point is executed and committed on its own. A failing point is rolled back alone
        // and the loop goes on with the next one, while points committed earlier stay in the
        // database.
        try
        {
          pStmt.execute();
          connection.commit();
        }
        catch( Exception ex )
        {
          m_logCAT_SQL.fatal( "Error inserting Tx data for " + iCount + " data points", ex );
          connection.rollback();
        }
      }
      pStmtTx.close();
      pStmtStress.close();
    }
    catch( SQLException es )
    {
      m_logCAT_SQL.fatal( "Error inserting TX data into database : ", es );
      m_logCAT_SQL.error( "Previous Error SQL: [" + sql + "] or \n[" + sqlStress + "]" );
    }
  }


  /**
   * Retrieves from the db a list of datasource for a tx instance. The vector is ordered by stepnumber.
   * @param connection db connection
   * @param iResourceId resourceset id
   * @return a vector of hashtables (uiresourceid, TransactionName, scanfrequency, jscriptlogic, uiviewid, url, stepnumber, senddata, requiredstring, warnlimitupper, critlimitupper, RetryCount, RequestID )
   */
  public static Vector getTransactionData( Connection connection, int iResourceId )
  {
    //ordered by stepnumber; jscript logic is only returned for stepnumber 1
    String sSQL = "select " +
        "\ta.uiresourceid as uiresourceid, " +
        "\tTransactionName, " +
        "\ta.scanfrequency as scanfrequency, " +
        "\t(case when stepnumber = 1 then jscriptlogic else '' end) as jscriptlogic ,  " +
        "\tud.uiviewid as uiviewid, " +
        "\turl,stepnumber, " +
        "\tsenddata, " +
        "\trequiredstring,  " +
        "\twarnlimitupper,  " +
        "\tcritlimitupper,  " +
        "\ta.RetryCount,     0 as requestid " +
    "from " +
    "\ttatransactionset a,    " +
    "\tuidatasourcefields udf,   " +
    "\tuidatasource ud,   " +
    "\tuidatasourceclass udc,   " +
    "\ttastep b,    uiresource ur where " +
    "\ta.uiresourceid = ? and    a.uiresourceid = ur.uiresourceid and    ur.isresourceactive = 1 and " +
    "\ta.uiresourceid = b.uiresourceid" +
    "\tand " +
    "\tudf.uidatasourceid = ud.uidatasourceid and " +
    "\tud.uiviewid = b.uiviewid and " +
    "\tudc.uidatasourceclassid = ud.uidatasourceclassid and  " +
    "\tudc.uidatasourceclassname = 'Transaction Step'" +
    "order by " +
    "\tstepnumber";

    return getTxData( sSQL, connection, iResourceId );
  }

  /**
   * Retrieves from the db a list of datasource for a stress tx instance. The vector is ordered by stepnumber.
   * @param connection db connection
   * @param iResourceId resourceset id
   * @return a vector of hashtables (uiresourceid, TransactionName, scanfrequency, jscriptlogic, uiviewid, url, stepnumber, senddata, requiredstring, warnlimitupper, critlimitupper, RetryCount, RequestID )
   */
  public static Vector getStressedTransactionData( Connection connection, int iResourceId )
  {
    //ordered by stepnumber; jscript logic is only returned for stepnumber 1
    String sSQL = "select " +
        "\ta.uiresourceid as uiresourceid, " +
        "\tTransactionName, " +
        "\ta.scanfrequency as scanfrequency, " +
        "\t(case when stepnumber = 1 then jscriptlogic else '' end) as jscriptlogic ,  " +
        "\tud.uiviewid as uiviewid, " +
        "\turl,stepnumber, " +
        "\tsenddata, " +
        "\trequiredstring,  " +
        "\twarnlimitupper,  " +
        "\tcritlimitupper,  " +
        "\t0 as RetryCount,     0 as requestid  " +
    "from " +
    "\ttastresstransactionset a,    " +
    "\tuidatasourcefields udf,   " +
    "\tuidatasource ud,   " +
    "\tuidatasourceclass udc,   " +
    "   uiresource ur, " +
    "\ttastressstep b where " +
    "\ta.uiresourceid = ? and    a.uiresourceid = ur.uiresourceid and    ur.isresourceactive = 1 and " +
    "\ta.uiresourceid = b.uiresourceid" +
    "\tand " +
    "\tudf.uidatasourceid = ud.uidatasourceid and " +
    "\tud.uiviewid = b.uiviewid and " +
    "\tudc.uidatasourceclassid = ud.uidatasourceclassid and  " +
    "\tudc.uidatasourceclassname = 'Stress Step'" +
    "order by " +
    "\tstepnumber";

    return getTxData( sSQL, connection, iResourceId );
  }

  /**
   * Retrieves a transaction summary information
   * @param connection the database connection
   * @param dtStartDate start date
   * @param dtEndDate end date
   * @param iResourceId resource id
   * @param iOffset the offset passed to the report procedure
   * @param sBreakDownLevel the breakdown level
   * @return a vector of hashtables (AverageDownloadTime, TotalDownTime, uiresourceid, starttime, CountFailures), or null if there are no rows
   */
  public static Vector getCompleteTxSummaryData( Connection connection, Date dtStartDate, Date dtEndDate, int iResourceId, long iOffset, String sBreakDownLevel )
  {
    // an end date in hour 23 is moved to the next day with the minutes set to 0
    if( dtEndDate.getHours() == 23 )
    {
      // Only the day and the minutes change. For example, 2004-12-02 23:45:10 becomes 2004-12-03
      // 23:00:10, with the hour, seconds and milliseconds kept. getHours reads the hour in the
      // default time zone.
      Calendar cal = Calendar.getInstance();
      cal.setTime( dtEndDate );
      cal.add( Calendar.DATE, 1 );
      cal.set( Calendar.MINUTE, 00 );
      dtEndDate = cal.getTime();
    }

    m_logCAT.debug( "=====================================" );
    m_logCAT.debug( "Start Date:  " + dtStartDate.toString() );
    m_logCAT.debug( "End   Date:  " + dtEndDate.toString() );
    m_logCAT.debug( "Resource ID: " + iResourceId );
    m_logCAT.debug( "Breakdown:   " + sBreakDownLevel );
    m_logCAT.debug( "=====================================" );


    PreparedStatement stmt = null;
    ResultSet rs = null;
    Hashtable htb = null;
    Vector vct = null;

    // The resource id and offset are numbers joined into the SQL text. Only the two dates and the
    // breakdown level are bound parameters.
    String sSQL = "exec usp_execute_transactionfullreport_total " + iResourceId
          + ", ?"
          + ", ?"
          + ", " + iOffset
          + ", ?";

    long start = System.currentTimeMillis();

    try
    {
      stmt = connection.prepareStatement( sSQL );
      stmt.setTimestamp( 1, getTimestamp(dtStartDate) );
      stmt.setTimestamp( 2, getTimestamp(dtEndDate) );
      stmt.setString( 3, sBreakDownLevel );

      rs = stmt.executeQuery();

      // Elapsed time is shown in whole seconds by integer division, so 1999 ms is logged as 1
      // second.
      m_logCAT.debug( "usp_execute_transactionfullreport_total executed in " + ( ( System.currentTimeMillis() - start ) / 1000 ) + " seconds" );

      start = System.currentTimeMillis();

      while( rs.next() )
      {
        htb = new Hashtable();

        // The procedure's DownloadTime column is stored under the key AverageDownloadTime.
        htb.put( "AverageDownloadTime", new Long( rs.getLong( "DownloadTime" ) ) );
        htb.put( "TotalDownTime", new Long( rs.getLong( "TotalDownTime" ) ) );
        htb.put( "uiresourceid", new Integer( rs.getInt( "UIResourceID" ) ) );
        htb.put( "starttime", rs.getTimestamp( "ScheduleTime" ) );
        htb.put( "CountFailures", new Integer( rs.getInt( "CountFailures" ) ) );

        // The vector is created on the first row only, so a query with no rows returns null rather
        // than an empty vector. After an SQLException, the rows read so far are returned.
        if( vct == null )
          vct = new Vector();

        vct.add( htb );
      }

      stmt.close();

      m_logCAT.debug( "Got all results in " + ( ( System.currentTimeMillis() - start ) / 1000 ) + " seconds." );
    }
    catch( SQLException es )
    {
      m_logCAT_SQL.error( "Error getting complete tx summary data from database" , es );
    }

    return vct;
  }


  /**
   * Retrieves a transaction summary information
   * @param connection the database connection
   * @param dtStartDate start date
   * @param dtEndDate end date
   * @param iResourceId resource id
   * @param iOffset the offset passed to the report procedure
   * @param sBreakDownLevel the breakdown level
   * @return a vector of hashtables (pagedownloadtime, totaldowntime, uiviewid, uiresourceid, scheduletime, uiviewname), or null if there are no rows
   */
  public static Vector getTxSummaryData( Connection connection, Date dtStartDate, Date dtEndDate, int iResourceId, long iOffset, String sBreakDownLevel )
  {
    String sGroupBy = "hh";
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Hashtable htb = null;
    Vector vct = null;

    Date dt = new Date( dtStartDate.getTime() + iOffset );

    if( sBreakDownLevel.equalsIgnoreCase( "day" ) )
      sGroupBy = "dy";

    String sSQL = "exec usp_execute_transactionfullreport " + iResourceId
          + ", ?"
          + ", ?"
          + ", " + iOffset
          + ", ?";


    try
    {
      stmt = connection.prepareStatement( sSQL );
      stmt.setTimestamp( 1, getTimestamp(dtStartDate) );
      stmt.setTimestamp( 2, getTimestamp(dtEndDate) );
      stmt.setString( 3, sBreakDownLevel );

      rs = stmt.executeQuery();

      while( rs.next() )
      {
        htb = new Hashtable();

        htb.put( "pagedownloadtime", new Long( rs.getLong( "downloadtime" ) ) );
        htb.put( "totaldowntime", new Long( rs.getLong( "totaldowntime" ) ) );
        htb.put( "uiviewid", new Integer( rs.getInt( "uiviewid" ) ) );
        htb.put( "uiresourceid", new Integer( rs.getInt( "uiresourceid" ) ) );
        htb.put( "scheduletime", rs.getTimestamp( "scheduletime" ) );
        htb.put( "uiviewname", rs.getString( "uiviewname" ) );

        // As in the complete summary: null when there are no rows, and a partial vector if reading
        // fails midway.
        if( vct == null )
          vct = new Vector();

        vct.add( htb );
      }
      stmt.close();
    }
    catch( SQLException es )
    {
      m_logCAT_SQL.error( "Error getting summary data from database" , es );
    }

    return vct;
  }

  /**
   * Shared reader for the two step queries. The SQL must have exactly one parameter, the resource
   * id. Unlike the summary readers, it always returns a vector: empty when there are no rows or
   * the query fails, and partly filled if a later row fails.
   */
  private static Vector getTxData( String sSQL, Connection connection, int iResourceId )
  {
    PreparedStatement pStmt = null;
    ResultSet rs = null;
    Hashtable htb = null;
    Vector vct = new Vector();

    try
    {
      pStmt = connection.prepareStatement( sSQL );
      pStmt.setInt( 1, iResourceId );

      rs = pStmt.executeQuery();

      while( rs.next() )
      {
        htb = new Hashtable();

        htb.put( "uiresourceid", new Integer( rs.getInt( "uiresourceid" ) ) );
        htb.put( "TransactionName", rs.getString( "TransactionName" ) );
        htb.put( "scanfrequency", new Integer( rs.getInt( "scanfrequency" ) ) );
        // Null text columns become "" so these keys never hold null, and a null url becomes "No
        // Url in db". Numeric columns read through getInt give 0 for SQL null.
        htb.put( "jscriptlogic", getDefaultString(rs, "jscriptlogic" ) );
        htb.put( "uiviewid", new Integer( rs.getInt( "uiviewid" ) ) );
        htb.put( "url", getDefaultString(rs, "url", "No Url in db" ) );
        htb.put( "stepnumber", new Integer( rs.getInt( "stepnumber" ) ) );
        htb.put( "senddata", getDefaultString(rs, "senddata" ) );
        htb.put( "requiredstring", getDefaultString(rs, "requiredstring" ) );
        htb.put( "warnlimitupper", new Integer( rs.getInt( "warnlimitupper" ) ) );
        htb.put( "critlimitupper", new Integer( rs.getInt( "critlimitupper" ) ) );
        htb.put( "RetryCount", new Integer( rs.getInt( "RetryCount" ) ) );
        htb.put( "RequestID", new Integer( rs.getInt( "requestid" ) ) );

        vct.add( htb );
      }
      pStmt.close();
    }
    catch( SQLException es )
    {
      m_logCAT_SQL.error( "Error getting Tx data from database ", es );
    }

    return vct;
  }

  /**
   * Returns the value of the given key in the result set or "" if the value is null.
   * @param rs resultset to read from
   * @param sKey key to read
   */
  public static String getDefaultString( ResultSet rs, String sKey ) throws SQLException
  {
    return getDefaultString( rs, sKey, "" );
  }

  /**
   * Returns the value of the given key in the result set or the specified default value if
   * the value is null.
   * @param rs resultset to read from
   * @param sKey key to read
   * @param sDefault default value
   */
  public static String getDefaultString( ResultSet rs, String sKey, String sDefault ) throws SQLException
  {
    String sValue = rs.getString( sKey );
    if( sValue == null )
      sValue = sDefault;

    return sValue;
  }

  /**
   * Retrieves from the db the next scheduled stress test to run. Returns a vector of hashtables
   * with the keys :
   * interval, StartTime, EndTime, ConcurrentUsers, uiresourceid, TransactionName, scanfrequency,
   * jscriptlogic, uiviewid, url, stepnumber, senddata, requiredstring, warnlimitupper, critlimitupper
   * @param connection the database connection.
   * @return Vector preprepared or null
   */
  public static Vector getNextStressTest( Connection connection )
  {
    String sql = "exec usp_get_nextstress";

    Vector vct = null;
    Statement statement = null;
    try
    {
      statement = connection.createStatement();

      ResultSet rs = statement.executeQuery( sql );
      m_logCAT_SQL.info( sql );

      // The first next() both tests for rows and moves to the first one, hence the do-while. With
      // no rows the method returns null.
      if( rs.next() )
      {
        vct = new Vector();

        do
        {
          Hashtable htb = new Hashtable();
          htb.put( "interval", rs.getString( "interval" ) );
          htb.put( "StartTime", rs.getTimestamp( "Scheduled" ) );
          htb.put( "EndTime", rs.getTimestamp( "StopTime" ) );
          htb.put( "ConcurrentUsers", rs.getString( "ConcurrentUsers" ) );
          htb.put( "uiresourceid", new Integer( rs.getInt( "uiresourceid" ) ) );
          htb.put( "TransactionName", rs.getString( "TransactionName" ) );
          htb.put( "scanfrequency", new Integer( rs.getInt( "scanfrequency" ) ) );
          htb.put( "jscriptlogic", getDefaultString(rs, "jscriptlogic" ) );
          htb.put( "uiviewid", new Integer( rs.getInt( "uiviewid" ) ) );
          htb.put( "url", getDefaultString(rs, "url", "No Url in db" ) );
          htb.put( "stepnumber", new Integer( rs.getInt( "stepnumber" ) ) );
          htb.put( "senddata", getDefaultString(rs, "senddata" ) );
          htb.put( "requiredstring", getDefaultString(rs, "requiredstring" ) );
          htb.put( "warnlimitupper", new Integer( rs.getInt( "warnlimitupper" ) ) );
          htb.put( "critlimitupper", new Integer( rs.getInt( "critlimitupper" ) ) );

          vct.add( htb );
        } while( rs.next() );
      }
      statement.close();
    }
    catch( Exception es )
    {
      m_logCAT_SQL.error( "Error getting next tx from database ", es );
      // Any failure discards the rows already read, so callers see null both for no scheduled test
      // and for an error.
      vct = null;
    }

    return vct;
  }

  /**
   * Insert the status for last run a resource on the database
   * @param connection the database connection
   * @param UIViewID this must be the uiviewid for which this status was obtained
   * @param agentNumber agent number which ran the resource
   * @param dt the time when the resource was run
   * @param status status code; values not greater than 0 are stored as null
   * @param message optional message.
   */
  public static void setDataSourceStatus( Connection connection, int UIViewID, int agentNumber, Date dt, int status, String message , Date scheduleTime, long downloadTime ) throws SQLException
  {
    // Status values of 0 or less are written as SQL null. The message goes into a quoted literal
    // after its quotes are doubled, so it must not be null. dt and scheduleTime may be null, and
    // each then becomes the current time.
    String sql = "exec usp_insert_uidatasourcestatus " + UIViewID
    + "," + agentNumber
    + ",?,"
    + ( status > 0 ? "" + status + "" : "null" )
    + ","
    + "'" + escapeQuotes( message ) + "',"
    + "?,"
    + downloadTime;

    m_logCAT_SQL.info( sql );

    PreparedStatement statement = connection.prepareStatement( sql );
    statement.setTimestamp( 1, getTimestamp( dt ) );
    statement.setTimestamp( 2, getTimestamp( scheduleTime ) );
    statement.executeUpdate();

    statement.close();
  }

  /**
   * True when at least one Agents row has this agent number.
   */
  protected static boolean agentExists( Connection connection, int agent ) throws SQLException
  {
    String sql = "select status from Agents with (nolock) where SitePerformanceAgentNumber=" + agent;
    Statement statement = connection.createStatement();

    m_logCAT_SQL.debug( sql );

    try
    {
      ResultSet rs = statement.executeQuery( sql );
      return rs.next();
    }
    finally
    {
      statement.close();
    }
  }

  /**
   * Builds an insert when the agent is new, otherwise an update. The existence check and the later
   * write are separate statements. String.valueOf turns a null name, addr or loc into the text
   * "null", while desc goes straight to escapeQuotes and must not be null. addr fills both
   * HostName and AgentIPAddress, and AgentType is written only on insert.
   */
  private static String getUpdateAgentSql( Connection connection, int agent, String name, String addr, int type, String desc, String loc, int status ) throws SQLException
  {
    if( ! agentExists( connection, agent) )
    {
      return "insert into Agents with (rowlock) (SitePerformanceAgentNumber,AgentName,HostName,AgentIPAddress,AgentType,Description,Location,Status)"
      + " values (" + agent
      + ", '" +  escapeQuotes( String.valueOf( name ) ) + "'"
      + ", '" + escapeQuotes( String.valueOf( addr ) ) + "'"
      + ", '" + escapeQuotes( String.valueOf( addr ) ) + "'"
      + ", " + type
      + ", '"+ escapeQuotes(desc) + "'"
      + ", '"+ escapeQuotes( String.valueOf( loc ) ) + "'"
      + ", " + status
      + ")";
    }
    else
    {
      return "update Agents with (rowlock) set"
      + " AgentName='" +  escapeQuotes( String.valueOf( name ) ) + "'"
      + ",HostName='" + escapeQuotes( String.valueOf( addr ) ) + "'"
      + ",AgentIPAddress='" + escapeQuotes( String.valueOf( addr ) ) + "'"
      + ",Description='"+ escapeQuotes(desc) + "'"
      + ",Location='"+ escapeQuotes( String.valueOf( loc ) ) + "'"
      + ",Status=" + status
      + " where SitePerformanceAgentNumber=" + agent;
    }
  }

  /**
   * Inserts the agent into the Agents table, or updates it if it already exists.
   * @param connection the database connection
   * @param agent agent number
   */
  public static void updateAgent( Connection connection, int agent, String name, String addr, int type, String desc, String loc, int status ) throws SQLException
  {
    String sql = getUpdateAgentSql( connection, agent, name, addr, type, desc, loc, status );

    m_logCAT_SQL.info( sql );

    Statement statement = connection.createStatement();
    statement.executeUpdate( sql );
    statement.close();
  }

  public static void insertAgentLogEntry( Connection connection,
    int agent,
    int sequence,
    Date dt,
    int status,
    String msg ) throws SQLException
  {
    // The message is quoted after doubling its quotes, so msg must not be null. Agent, sequence
    // and status are joined into the SQL text as numbers.
    String sql = "INSERT INTO AgentLog with (rowlock) "
      + "(SitePerformanceAgentNumber, LogTimeStamp, Message, SequenceNumber, Status, StatusDate) "
      + "VALUES("
      + agent
      + ", ?"
      + ", '" + escapeQuotes(msg) + "',"
      + " " + sequence
      + ", " + status
      + ", ?)";

    m_logCAT_SQL.info( sql );

    PreparedStatement statement = connection.prepareStatement( sql );
    // Both timestamps come from dt. When dt is null, each getTimestamp call reads the clock
    // separately, so the two values may differ by a few milliseconds.
    statement.setTimestamp( 1, getTimestamp( dt ) );
    statement.setTimestamp( 2, getTimestamp( dt ) );
    statement.executeUpdate();

    statement.close();
  }

  /**
   * Cuts text to at most 255 characters; a 300-character URL keeps its first 255. A null msg is
   * not accepted, since length() is called on it directly.
   */
  public static String truncateString( String msg )
  {
    if( msg.length() > 255 )
    {
      return msg.substring( 0, 255 );
    }

    return msg;
  }

  /**
   * Returns null when there is no row, the message is null, it has fewer than two words, those
   * words don't parse, or the query fails.
   */
  public static Date getLastAgentCycleStartDate( Connection connection, int agent, int sequence )
  {
    Date dt = null;

    // Only the newest log row for this agent and sequence is read.
    String sql = "SELECT TOP 1 Message FROM AgentLog WITH (NOLOCK)"
    + " WHERE SitePerformanceAgentNumber=" + agent
    + " AND SequenceNumber=" + sequence
    + " ORDER BY LogTimeStamp DESC";

    m_logCAT_SQL.info( sql );

    try
    {
      Statement statement = connection.createStatement();
      ResultSet rs = statement.executeQuery( sql );

      if( ( rs != null ) && rs.next() )
      {
        String msg = rs.getString( "Message" );
        if( ! rs.wasNull() )
        {
          //the last two words of the message are the date and time (yyyy-MM-dd HH:mm:ss.SSS)
          String[] parts = msg.split( " " );
          // A message with fewer than two words leaves the date null. Example: "Cycle start
          // 2004-12-02 16:02:00.000" yields "2004-12-02 16:02:00.000", which is parsed as UTC.
          if( parts.length > 1 )
          {
            msg = parts[parts.length-2] + " " + parts[parts.length-1];
            dt = odbcStringToDate( msg );
          }
        }
      }
      statement.close();
    }
    catch( SQLException es )
    {
      m_logCAT_SQL.fatal( "Error getting status of resource" , es );
      m_logCAT_SQL.error( "Previous Error SQL: [" + sql + "]" );
      dt = null;
    }

    return dt;
  }

  /**
   * Inserts sitepermon summary data into the db. In tx mode a stored procedure is used
   * (or a failure is logged when the retry count is not 0); otherwise a plain insert is used.
   * @param connection db connection
   * @param dataPoints web or tx summary data
   * @param modeTx true for tx mode, false for web mode
   */
  public static void insertURLSummaryData( Connection connection, List dataPoints, boolean modeTx )
  {
    String sql = "";
    String sql2 = "";

    if( modeTx )
    {
      sql = "exec usp_insert_transsummarydata ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
      sql2 = "exec usp_log_tafailure ?, ?";
    }
    else
    {
      // This branch runs only when modeTx is false, so the statement always writes
      // SitePerformanceSummaryData keyed by UIResourceID.
      sql = "INSERT INTO "
      + ( modeTx ? "Transaction" : "SitePerformance" ) + "SummaryData WITH (ROWLOCK) ( "
      + ( modeTx ? "       UIViewID, " : "       UIResourceID, " )
      + "       AgentNumber, "
      + "       URL, "
      + "       ScheduleTime, "
      + "       ActualTime, "
      + "       TimeToFirstByte, "
      + "       DownloadTime,"
      + "       ObjectSizeInBytes"
      + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    }

    PreparedStatement pStmt = null;
    PreparedStatement pStmt1 = null;
    PreparedStatement pStmt2 = null;

    try
    {
      pStmt1 = connection.prepareStatement( sql );
      if( modeTx )
      {
        pStmt2 = connection.prepareStatement( sql2 );
      }
      Iterator iter = dataPoints.iterator();
      WPInsertSummaryDataCommand.WPInsertSummaryDataCommandParams param = null;
      // debugData is never cleared. An error log therefore carries the parameters of every point
      // handled so far in this call, not just the failing one.
      StringBuffer debugData = new StringBuffer();
      while( iter.hasNext() )
      {
        param = ( WPInsertSummaryDataCommand.WPInsertSummaryDataCommandParams )iter.next();
        if( modeTx )
        {
          if( param.m_retryCount == 0 )
          {
            m_logCAT_SQL.info( sql );
            pStmt1.setString( 1, param.m_requestId );
            pStmt1.setInt( 2, param.m_viewId );
            pStmt1.setInt( 3, param.m_agent );
            pStmt1.setString( 4, truncateString( param.m_url ) );
            pStmt1.setTimestamp( 5, getTimestamp( param.getScheduleTime() ) );
            pStmt1.setTimestamp( 6, getTimestamp( param.getActualTime() ) );
            pStmt1.setInt( 7, param.m_timeToFirstByte );
            pStmt1.setLong( 8, param.m_downloadTime );
            pStmt1.setLong( 9, param.m_objectSize );
            pStmt1.setString( 10, param.m_ip );

            debugData.append( "SQL1: " + sql + "\n" );
            debugData.append( "1:  " + param.m_requestId + "\n" );
            debugData.append( "2:  " + param.m_viewId + "\n" );
            debugData.append( "3:  " + param.m_agent + "\n" );
            debugData.append( "4:  " + truncateString(param.m_url) + "\n" );
            debugData.append( "5:  " + getTimestamp( param.getScheduleTime() ) + "\n" );
            debugData.append( "6:  " + getTimestamp( param.getActualTime() ) + "\n" );
            debugData.append( "7:  " + param.m_timeToFirstByte + "\n" );
            debugData.append( "8:  " + param.m_downloadTime + "\n" );
            debugData.append( "9:  " + param.m_objectSize + "\n" );
            debugData.append( "10: " + param.m_ip + "\n" );

            pStmt = pStmt1;
          }
          else
          {
            debugData.append( "SQL2: " + sql2 + "\n" );
            debugData.append( "1:  " + param.m_requestId + "\n" );
            m_logCAT_SQL.info( sql2 );
            pStmt2.setString( 1, param.m_requestId );
            // A point with a nonzero retry count is logged against its request id with a fixed
            // message. Its timing values are not stored.
            pStmt2.setString( 2, "Transaction failed or crossed a threshold." );
            pStmt = pStmt2;
          }
        }
        else
        {
          m_logCAT_SQL.info( sql );
          pStmt1.setInt( 1, param.m_resourceId );
          pStmt1.setInt( 2, param.m_agent );
          pStmt1.setString( 3, truncateString( param.m_url ) );
          pStmt1.setTimestamp( 4, getTimestamp( param.getScheduleTime() ) );
          pStmt1.setTimestamp( 5, getTimestamp( param.getActualTime() ) );
          pStmt1.setInt( 6, param.m_timeToFirstByte );
          pStmt1.setLong( 7, param.m_downloadTime );
          pStmt1.setLong( 8, param.m_objectSize );

          debugData.append( "SQL3: " + sql + "\n" );
          debugData.append( "1:  " + param.m_resourceId + "\n" );
          debugData.append( "2:  " + param.m_agent + "\n" );
          debugData.append( "3:  " + truncateString(param.m_url) + "\n" );
          debugData.append( "4:  " + getTimestamp( param.getScheduleTime() ) + "\n" );
          debugData.append( "5:  " + getTimestamp( param.getActualTime() ) + "\n" );
          debugData.append( "6:  " + param.m_timeToFirstByte + "\n" );
          debugData.append( "7:  " + param.m_downloadTime + "\n" );
          debugData.append( "8:  " + param.m_objectSize + "\n" );
          pStmt = pStmt1;
        }

        m_logCAT.info( "Inserting Summary Data: "
          + "agent=" + param.m_agent + ", "
          + "ip=" + param.m_ip + ", "
          + "resourceid=" + param.m_resourceId + ", "
          + "scheduletime= " + getTimestamp( param.getScheduleTime() ).toString() + ", "
          + "actualtime=" + getTimestamp( param.getActualTime() ).toString() + ", "
          + "url=" + param.m_url + " "
          + "downloadtime=" + param.m_downloadTime + " "
          + "objectSize=" + param.m_objectSize );

        // No commit is issued here. A failing point is logged and the loop continues with the next
        // one.
        try
        {
          if( pStmt != null )
          {
            pStmt.execute();
          }
        }
        catch( Exception ex )
        {
          m_logCAT_SQL.fatal( "Error inserting summary data for: "
            + "agent=" + param.m_agent + ", "
            + "ip=" + param.m_ip + ", "
            + "resourceid=" + param.m_resourceId + ", "
            + "url=" + param.m_url + ", "
            + "scheduletime= " + getTimestamp( param.getScheduleTime() ).toString() + ", "
            + "actualtime=" + getTimestamp( param.getActualTime() ).toString() + ", "
            + "downloadtime=" + param.m_downloadTime + " "
            + "objectSize=" + param.m_objectSize + "\n"
            + "DebugData>\n" + debugData.toString(), ex );
        }
      }
    }
    catch( SQLException es )
    {
      m_logCAT_SQL.error( "Error inserting summary data into database", es );
    }

    // Closing sits outside the main try, so the statements are closed even after an SQLException
    // has stopped the loop. pStmt2 exists only in tx mode.
    try
    {
      if( pStmt1 != null )
      {
        pStmt1.close();
      }
      if( pStmt2 != null )
      {
        pStmt2.close();
      }
    }
    catch( Exception e )
    {
      m_logCAT_SQL.warn( "Error closing db connection: " + e );
      e.printStackTrace();
    }
  }
 }
