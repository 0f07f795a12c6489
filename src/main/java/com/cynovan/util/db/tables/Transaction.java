/*
 * Reads transaction resources from the database as beans, and fetches the command rows an agent
 * should run next. loadAll and load run the same three-table join, with a different filter, and
 * map each row onto a Transaction. getNextTransaction and getNextStressedTransaction call stored
 * procedures and turn each result row into a Hashtable, collected in a Vector. Two public wrappers
 * pick which log-entry procedure runs and pass it to one shared helper. The only shared state is
 * the static SQL logger.
 */
package com.cynovan.util.db.tables;

import com.cynovan.util.db.WPDatabaseCalls;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import lombok.Getter;
import lombok.Setter;

import org.apache.log4j.Category;

/**
 * Bean representing a transaction synthetic.
 */
public class Transaction extends UIResource {
  /**
   * SQL text goes to a category named after this class plus ".SQL", so SQL logging can be
   * configured apart from other output.
   */
  private final static Category m_logCAT_SQL = Category.getInstance(Transaction.class.getName()+".SQL");

  /**
   * Only a bean built without the loaders keeps this default; loadAll and load overwrite it from
   * the ScanFrequency column.
   */
  @Setter @Getter int scanFrequency = 15;
  @Setter @Getter String jScriptLogic = "";

  /**
   * Loads all active transactions for execution.
   *
   * @param connection  DB connection.
   *
   * @return  List of <code>Transaction</code> beans.
   * @exception SQLException  If DB operation fails.
   */
  public static List loadAll (Connection connection) throws SQLException {
    // Stays null only if executeQuery returns null; when no resource is active, the caller gets an
    // empty list instead.
    List resources = null;

    // The inner joins drop any resource that lacks a TATransactionSet row or a UIResourceClass
    // row, and r.* supplies the base columns read below.
    final String sql =
      "select rc.UIResourceClassName, r.*, ts.ScanFrequency, ts.JScriptLogic " +
      "from UIResource r with (nolock) " +
      "join TATransactionSet ts with (nolock) on (ts.UIResourceID=r.UIResourceID) " +
      "join UIResourceClass rc with (nolock) on (rc.UIResourceClassID=r.UIResourceClassID) " +
      "where r.isResourceActive=1";

    m_logCAT_SQL.info (sql);
    Statement statement = connection.createStatement ();
    ResultSet rs = statement.executeQuery(sql);
    if (rs != null) {
      resources = new ArrayList();
      // Each row becomes one bean; JDBC getInt yields 0 for SQL NULL, so a NULL ScanFrequency
      // becomes 0, not 15.
      while (rs.next()) {
        Transaction item = new Transaction();
        item.setID(rs.getInt("UIResourceID"));
        item.setUIAccountID(rs.getInt("UIAccountID"));
        item.setUIResourceClassID(rs.getInt("UIResourceClassID"));
        item.setUIResourceClassName(rs.getString("UIResourceClassName"));
        item.setPublicFlag(rs.getInt("PublicFlag"));
        item.setUIResourceName(rs.getString("UIResourceName"));
        item.setUIResourceDescription(rs.getString("UIResourceDescription"));
        item.setIsResourceActive(rs.getInt("IsResourceActive"));
        item.setStatus(rs.getInt("Status"));
        item.setScanFrequency (rs.getInt ("ScanFrequency"));
        item.setJScriptLogic (rs.getString ("JScriptLogic"));

        resources.add(item);
      }
    }
    // Closing the statement also closes its ResultSet under JDBC, which is fine because the beans
    // already hold the copied values.
    statement.close();
    return resources;
  }

  /**
   * Loads details for the specified transaction.
   *
   * @param dbconn  DB connection.
   * @param UIResourceID  Transaction id.
   *
   * @return  <code>Transaction</code> bean object.
   * @exception SQLException  If DB operation fails.
   */
  public static UIResource load(Connection dbconn, int UIResourceID) throws SQLException {
    // Returned as null when no row matches the ID, including a resource that exists but has no
    // TATransactionSet row.
    Transaction item = null;

    final String sql =
      "select rc.UIResourceClassName, r.*, ts.ScanFrequency, ts.JScriptLogic " +
      "from UIResource r with (nolock) " +
      "join TATransactionSet ts with (nolock) on (ts.UIResourceID=r.UIResourceID) " +
      "join UIResourceClass rc with (nolock) on (rc.UIResourceClassID=r.UIResourceClassID) " +
      "where r.UIResourceID = "+UIResourceID;

    m_logCAT_SQL.info (sql);
    Statement statement = dbconn.createStatement ();
    ResultSet rs = statement.executeQuery(sql);
    // Only the first row is mapped; any further rows are ignored.
    if ((rs != null) && (rs.next())) {
      item = new Transaction();
      item.setID(rs.getInt("UIResourceID"));
      item.setUIAccountID(rs.getInt("UIAccountID"));
      item.setUIResourceClassID(rs.getInt("UIResourceClassID"));
      item.setUIResourceClassName(rs.getString("UIResourceClassName"));
      item.setPublicFlag(rs.getInt("PublicFlag"));
      item.setUIResourceName(rs.getString("UIResourceName"));
      item.setUIResourceDescription(rs.getString("UIResourceDescription"));
      item.setIsResourceActive(rs.getInt("IsResourceActive"));
      item.setStatus(rs.getInt("Status"));
      item.setScanFrequency (rs.getInt ("ScanFrequency"));
      item.setJScriptLogic (rs.getString ("JScriptLogic"));
    }

    statement.close();
    return item;
  }

  /**
   * Returns the next transaction that should be executed.
   *
   * @param con DB connection.
   * @param scanFreq Scan frequency.
   * @param ipAddr IP address of the requesting agent.
   *
   * @return  Next transaction that should be executed.
   */
  public static Vector getNextTransaction (Connection con, int scanFreq, String ipAddr) {
    // This text is only written to the log; the executed call at 129 binds the same two values as
    // parameters.
    String sql = "exec usp_get_nextcmd " + scanFreq + ", '" + ipAddr + "'";
    Vector vct = null;

    try {
      PreparedStatement stmt = con.prepareStatement ("exec usp_get_nextcmd ?, ?");
      stmt.setInt (1, scanFreq);
      // String.valueOf turns a null ipAddr into the four-character string "null", so the procedure
      // receives that text, not SQL NULL.
      stmt.setString (2, String.valueOf (ipAddr));

      ResultSet rs = stmt.executeQuery ();
      m_logCAT_SQL.info (sql);
      // The Vector is created only when a first row exists, so callers get null both for an empty
      // result and for a SQL error.
      if (rs.next()) {
        vct = new Vector();

        do {
          Hashtable htb = new Hashtable ();
          // Keys mix case ("uiresourceid", "TransactionName", "ScheduledTime"), so readers of the
          // Hashtable must use each spelling exactly.
          htb.put ("uiresourceid", new Integer(rs.getInt ("uiresourceid")));
          htb.put ("TransactionName", rs.getString("TransactionName"));
          htb.put ("scanfrequency", new Integer (rs.getInt ("scanfrequency")));
          htb.put ("jscriptlogic", WPDatabaseCalls.getDefaultString (rs,"jscriptlogic"));
          htb.put ("uiviewid", new Integer (rs.getInt ("uiviewid")));
          htb.put ("url", WPDatabaseCalls.getDefaultString (rs, "url", "No Url in db"));
          htb.put ("stepnumber", new Integer (rs.getInt ("stepnumber")));
          htb.put ("senddata", WPDatabaseCalls.getDefaultString (rs, "senddata"));
          htb.put ("requiredstring", WPDatabaseCalls.getDefaultString (rs,"requiredstring"));
          htb.put ("warnlimitupper", new Integer (rs.getInt ("warnlimitupper")));
          htb.put ("critlimitupper", new Integer (rs.getInt ("critlimitupper")));
          htb.put ("ScheduledTime", rs.getString ("ScheduledTime"));
          // The RetriesLeft column is stored under the key RetryCount.
          htb.put("RetryCount", new Integer(rs.getInt("RetriesLeft")));
          htb.put("RequestID", rs.getString("RequestID"));

          vct.add (htb);
        } while (rs.next());
      }
      stmt.close();
    } catch (SQLException  es) {
      m_logCAT_SQL.error ("Error getting next tx from database ", es);
      vct = null;
    }

    return vct;
  }

  /**
   * Returns the next transaction that should be executed for stress testing.
   *
   * @param con DB connection.
   * @param scanFreq Scan frequency.
   * @param ipAddr IP address of the requesting agent.
   *
   * @return  Next transaction that should be executed.
   */
  public static Vector getNextStressedTransaction (Connection con, int scanFreq, String ipAddr) {
    // Same mapping as getNextTransaction, against a different procedure; the rows differ only in
    // RetryCount, which is fixed at 0 below.
    String sql = "exec usp_get_nextstressedtx " + scanFreq + ", '" + ipAddr + "'";
    Vector vct = null;

    try {
      PreparedStatement stmt = con.prepareStatement ("exec usp_get_nextstressedtx ?, ?");
      stmt.setInt (1, scanFreq);
      stmt.setString (2, String.valueOf (ipAddr));

      ResultSet rs = stmt.executeQuery ();
      m_logCAT_SQL.info (sql);
      if (rs.next()) {
        vct = new Vector();

        do {
          Hashtable htb = new Hashtable ();
          htb.put ("uiresourceid", new Integer(rs.getInt ("uiresourceid")));
          htb.put ("TransactionName", rs.getString("TransactionName"));
          htb.put ("scanfrequency", new Integer (rs.getInt ("scanfrequency")));
          htb.put ("jscriptlogic", WPDatabaseCalls.getDefaultString (rs,"jscriptlogic"));
          htb.put ("uiviewid", new Integer (rs.getInt ("uiviewid")));
          htb.put ("url", WPDatabaseCalls.getDefaultString (rs, "url", "No Url in db"));
          htb.put ("stepnumber", new Integer (rs.getInt ("stepnumber")));
          htb.put ("senddata", WPDatabaseCalls.getDefaultString (rs, "senddata"));
          htb.put ("requiredstring", WPDatabaseCalls.getDefaultString (rs,"requiredstring"));
          htb.put ("warnlimitupper", new Integer (rs.getInt ("warnlimitupper")));
          htb.put ("critlimitupper", new Integer (rs.getInt ("critlimitupper")));
          htb.put ("ScheduledTime", rs.getString ("ScheduledTime"));
          htb.put("RetryCount", new Integer(0)); // a stressed tx is never retried
          htb.put("RequestID", rs.getString("RequestID"));

          vct.add (htb);
        } while (rs.next());
      }
      stmt.close();
    } catch (SQLException  es) {
      m_logCAT_SQL.error ("Error getting next tx from database ", es);
      vct = null;
    }

    return vct;
  }

  /**
   * Delete the Stressed command server log entry with the given Request ID.
   *
   * @param con DB connection.
   * @param requestID Request ID.
   */
  public static void deleteStressedCommandServerLogEntry (Connection con, String requestID) {
    // Passes the stressed-delete procedure name to the shared helper.
    _deleteCommandServerLogEntry (con, requestID, "usp_delete_stressedcmdserverlogentry");
  }

  /**
   * Deletes the command server log entry with the given Request ID.
   *
   * @param con DB connection.
   * @param requestID Request ID.
   */
  public static void deleteCommandServerLogEntry (Connection con, String requestID) {
    // Despite its name, this runs the reset procedure usp_reset_cmdserverlogentry.
    _deleteCommandServerLogEntry (con, requestID, "usp_reset_cmdserverlogentry");
  }

  /**
   * The procedure name sp is joined into the SQL text, so only fixed names from the two wrappers
   * belong here; requestID is bound as a parameter.
   */
  private static void _deleteCommandServerLogEntry (Connection con, String requestID, String sp) {
    String sql = "exec " + sp + " " + requestID;
    m_logCAT_SQL.info (sql);

    try {
      PreparedStatement stmt = con.prepareStatement ("exec " + sp + " ?");
      stmt.setString (1, requestID);
      stmt.execute ();
      stmt.close ();
    }
    catch (SQLException  e) {
      // Failures are logged and not rethrown, so the wrapper's caller gets no sign that the call
      // failed.
      m_logCAT_SQL.error ("Error resetting command server log entry.", e);
    }
  }
}
