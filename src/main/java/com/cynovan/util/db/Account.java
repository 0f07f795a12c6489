/*
 * Static helpers that run SQL over a JDBC connection supplied by the caller, against user,
 * account, resource and view tables, and copy chosen columns of the matching row into a HashMap
 * keyed by column name. Each method builds its SQL, logs it to the SQL category, runs it, then
 * closes the result set and statement. On failure it logs to both categories and returns null,
 * except the update method, which returns the error message. The caller owns the connection and
 * closes it. sqlExec calls sqlExecMultiple and keeps only the first row.
 */
package com.cynovan.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Category;

public class Account {

  /**
   * General log category; the ".SQL" category below gets each statement's text before it runs and
   * the failing SQL on errors.
   */
  protected final static Category m_logCAT = Category.getInstance(Account.class.getName() + ".GENERAL");
  protected final static Category m_logCAT_SQL = Category.getInstance(Account.class.getName() + ".SQL");

  /**
   * Returns the user's ID, name, time zone fields and account ID when a row matches both the name
   * and the password and the account is active and not deleted. Returns null when no row matches
   * or the query fails.
   */
  public static Map authenticate(Connection dbconn, String usr, String pwd) {

    PreparedStatement stmt = null;
    Map user = null;

    m_logCAT.info("Authenticating user (" + usr + ")");

    // Name and password are bound as parameters below rather than joined into the text. The join
    // ties the user to its account so that the account flags filter the match.
    String sql = "SELECT * FROM UIUserData, UIAccount" +
      " WHERE UserName=?" +
      " AND LoginPassword=?" +
      " AND UIUserData.UIAccountID=UIAccount.UIAccountID" +
      " AND UIAccount.Delete_Flag=0" +
      " AND UIAccount.Active_Flag=1";

    m_logCAT_SQL.info(sql);

    try {
      stmt = dbconn.prepareStatement(sql);
      stmt.setString(1, usr);
      stmt.setString(2, pwd);
      java.sql.ResultSet rs = stmt.executeQuery();
      if (rs != null) {
        if (rs.next()) {
          // The map is created only when a row is found, so null means both "no such user" and
          // "query failed".
          user = new HashMap();

          user.put("UIUserID", rs.getString("UIUserID"));
          user.put("UserName", rs.getString("UserName"));
          // getInt gives 0 for SQL NULL, so a missing offset reads as 0 minutes.
          user.put("TimeZoneOffsetInMin", new Integer(rs.getInt("TimeZoneOffsetInMin")));
          user.put("TimeZoneName", rs.getString("TimeZoneName"));
          user.put("DayLightSavingsTime", new Boolean(rs.getBoolean("DayLightSavingsTime")));
          user.put("UIAccountID", new Integer(rs.getInt("UIAccountID")));
        }
      }
      rs.close();
    } catch (SQLException es) {
      es.printStackTrace();
      m_logCAT_SQL.error("Error authenticating user (" + usr + ")", es);
      m_logCAT.error("Error authenticating user (" + usr + ")", es);
      m_logCAT_SQL.error("Previous Error SQL: [" + sql + "]");
      user = null;
    }
    try {
      // Runs even after an exception, and any failure while closing is ignored.
      stmt.close();
    } catch (Exception e) {
      // ignore
    }

    if (user != null) {
      m_logCAT.info("User (" + usr + ") authenticated.");
    } else {
      m_logCAT.info("Unable to authenticate user (" + usr + ").");
    }

    return user;
  }

  /**
   * Unlike authenticate, returns an empty map when no account has this ID, and null only on
   * SQLException.
   */
  public static Map getAccount(Connection dbconn, int UIAccountID) {

    Statement stmt = null;
    Map act = new HashMap();

    String sql = "SELECT * FROM UIAccount WHERE UIAccountID=" + UIAccountID;

    m_logCAT_SQL.info(sql);

    try {
      stmt = dbconn.createStatement();
      java.sql.ResultSet rs = stmt.executeQuery(sql);
      if (rs != null) {
        if (rs.next()) {
          act.put("UIParentAccountID", new Integer(rs.getInt("UIParentAccountID")));
          act.put("AccountName", rs.getString("AccountName"));
          act.put("AccountDescription", rs.getString("AccountDescription"));
          // wasNull reports on the last column read, so it must be checked right after
          // getBoolean("isPublic") and before any other getter.
          act.put("isPublic", new Boolean(rs.getBoolean("isPublic")));
          // a NULL isPublic column counts as public
          if (rs.wasNull()) {
            act.put("isPublic", new Boolean(true));
          }
        }
      }
      rs.close();
    } catch (SQLException es) {
      m_logCAT_SQL.error("Error retrieving account info (" + UIAccountID + ")", es);
      m_logCAT_SQL.error("Previous Error SQL: [" + sql + "]");
      m_logCAT.error("Error retrieving account info (" + UIAccountID + ")", es);
      act = null;
    }
    try {
      stmt.close();
    } catch (Exception e) {
      // ignore
    }

    return act;
  }

  /**
   * Looks up a resource's owning account, name, class ID, class name and public flag. Returns an
   * empty map when the ID is absent and null on error.
   */
  public static Map getAcctInfoFromResourceID(Connection dbconn, int UIResourceID) {

    Statement stmt = null;
    Map act = new HashMap();

    // "with (nolock)" is a SQL Server table hint that lets this read go ahead without waiting on
    // locks held by writers.
    String sql = "SELECT b.UIResourceClassName, a.* FROM UIResource a with (nolock) " +
            "JOIN UIResourceClass b with (nolock) on (b.UIResourceClassID=a.UIResourceClassID) " +
            "WHERE a.UIResourceID=" + UIResourceID;
            
    m_logCAT_SQL.info(sql);

    try {
      stmt = dbconn.createStatement();
      java.sql.ResultSet rs = stmt.executeQuery(sql);
      if (rs != null) {
        if (rs.next()) {
          act.put("UIAccountID", new Integer(rs.getInt("UIAccountID")));
          act.put("UIResourceName", rs.getString("UIResourceName"));
          act.put("UIResourceClassID", new Integer(rs.getInt("UIResourceClassID")));
          act.put("UIResourceClassName", rs.getString("UIResourceClassName"));
          act.put("PublicFlag", new Boolean(rs.getBoolean("PublicFlag")));
        }
      }
      rs.close();
    } catch (SQLException es) {
	    es.printStackTrace();
      m_logCAT_SQL.error("Error retrieving account info (" + UIResourceID + ")", es);
      m_logCAT_SQL.error("Previous Error SQL: [" + sql + "]");
      m_logCAT.error("Error retrieving account info (" + UIResourceID + ")", es);
      act = null;
    }
    try {
      stmt.close();
    } catch (Exception e) {
      // ignore
    }

    return act;
  }
  
  /**
   * Narrower lookup that returns only the class name, account ID and public flag. The statement is
   * closed only when no exception occurs.
   */
  public static Map getUIResourceInfoFromResourceID(Connection connection, int UIResourceID) {

	  Map<String, Object> act = new HashMap<String, Object>();

	    String sql = "SELECT UIResourceClassName, UIResource.UIAccountID, UIResource.PublicFlag " +
	            "FROM UIResourceClass JOIN UIResource ON (UIResource.UIResourceClassID = UIResourceClass.UIResourceClassID) " +
	            "WHERE UIResource.UIResourceID=" + UIResourceID;
	            
	    m_logCAT_SQL.info(sql);

	    try {
	      Statement statement = connection.createStatement();
	      ResultSet rs = statement.executeQuery(sql);
	      if (rs != null) {
	        if (rs.next()) {
	          act.put("UIResourceClassName", rs.getString("UIResourceClassName"));
	          act.put("UIAccountID", new Integer(rs.getInt("UIAccountID")));
	          act.put("PublicFlag", new Boolean(rs.getBoolean("PublicFlag")));
	        }
	      }
	      // Closing the statement also closes its result set, as JDBC specifies.
	      statement.close();
	    } catch (SQLException es) {
	      m_logCAT_SQL.error("Error retrieving resource info (" + UIResourceID + ")", es);
	      act = null;
	    }
	    return act;
  }

  /*
   * Walks up the account hierarchy and builds the path of account names
   * from the root down to the given account, separated by " :: ".
   */
  public static String GetGroupPath(Connection dbconn, int UIAccountID) {

    // Holds the level of the account read last; while it is 0, no separator is put before the next
    // name. Trace: account 7 "Sales" (level 2, parent 3) gives "Sales". Account 3 "East" (level 1,
    // parent 1) gives "East :: Sales". Account 1 "Root" (level 0, parent 0) gives "Root :: East ::
    // Sales".
    int nLevelUnderRoot = 0;

    StringBuffer sPath = new StringBuffer();

    Statement stmt = null;
    String sql = "";
    String sSeparator = " :: ";

    try {
      stmt = dbconn.createStatement();
      do {
        sql = "SELECT AccountName, UIParentAccountID, LevelUnderRoot FROM UIAccount WHERE UIAccountID = " + UIAccountID;
        m_logCAT_SQL.info(sql);

        java.sql.ResultSet rs = stmt.executeQuery(sql);
        // Reset first so that a missing row, or a NULL parent (getInt returns 0), ends the loop.
        UIAccountID = 0;
        if (rs != null) {
          if (rs.next()) {
            UIAccountID = rs.getInt("UIParentAccountID");
            if (nLevelUnderRoot > 0) {
              sPath.insert(0, sSeparator);
            }
            sPath.insert(0, rs.getString("AccountName"));
            // This wasNull checks AccountName, the last column read, so the level is updated only
            // when the name is non-null.
            if (!rs.wasNull()) {
              nLevelUnderRoot = rs.getInt("LevelUnderRoot");
            }
          }
        }
        rs.close();
      } while (UIAccountID != 0);
    } catch (SQLException es) {
      // The path built before the failure is still returned.
      m_logCAT_SQL.error("Error retrieving group path (" + UIAccountID + ")", es);
      m_logCAT_SQL.error("Previous Error SQL: [" + sql + "]");
      m_logCAT.error("Error retrieving account info (" + UIAccountID + ")", es);
    }
    try {
      stmt.close();
    } catch (Exception e) {
      // ignore
    }

    return sPath.toString();
  }

  /**
   * Returns an empty string on success or the SQLException message on failure. Name and
   * description go through WPDatabaseCalls.escapeQuotes before being placed inside quoted
   * literals.
   */
  public static String updateAcctInfo(Connection dbconn, int UIAccountID, String name, String desc, boolean fpublic) {

    Statement stmt = null;
    String sql = "";
    String res = "";

    try {
      stmt = dbconn.createStatement();
      sql = "UPDATE UIAccount SET" +
        " AccountName='" + WPDatabaseCalls.escapeQuotes(name) + "',"+
        " AccountDescription='" + WPDatabaseCalls.escapeQuotes(desc) + "',"+
        " isPublic='" + (fpublic ? "1" : "0") + "'" +
        " WHERE UIAccountID='" + UIAccountID + "'";

      m_logCAT_SQL.info(sql);

      stmt.executeUpdate(sql);
    } catch (SQLException es) {
      m_logCAT_SQL.error("Error updating account info (" + UIAccountID + ")", es);
      m_logCAT_SQL.error("Previous Error SQL: [" + sql + "]");
      m_logCAT.error("Error updating account info (" + UIAccountID + ")", es);
      res = es.getMessage();
    }
    try {
      stmt.close();
    } catch (Exception e) {
      // ignore
    }

    return res;
  }

  /**
   * Resolves a view ID to its view class name through the join. Returns null both when no view
   * matches and on error.
   */
  public static String getUIViewClassNameFromViewID(Connection dbconn, int nUIViewID) {
    String res = null;

    Statement stmt = null;

    String sql = "SELECT UIViewClass.UIViewClassName AS UIViewClassName FROM UIViewClass INNER JOIN UIView ON (UIView.UIViewClassID = UIViewClass.UIViewClassID) WHERE UIView.UIViewID=" + nUIViewID;
    m_logCAT_SQL.info(sql);

    try {
      stmt = dbconn.createStatement();
      java.sql.ResultSet rs = stmt.executeQuery(sql);
      if (rs != null) {
        if (rs.next()) {
          res = rs.getString("UIViewClassName");
        }
      }
      rs.close();
    } catch (SQLException es) {
      m_logCAT_SQL.error("Error retrieving viewclassname info (" + nUIViewID + ")", es);
      m_logCAT_SQL.error("Previous Error SQL: [" + sql + "]");
      m_logCAT.error("Error retrieving viewclassname info (" + nUIViewID + ")", es);
      res = null;
    }
    try {
      stmt.close();
    } catch (Exception e) {
      // ignore
    }

    return res;
  }


  /*
   *
   *Runs a sql statement and returns specified items from that sql statement.
   *If no items are given, the statement is executed as an update.
   */
  public static Vector sqlExecMultiple(String sql, Vector rstrs, Connection dbconn) {

    Statement stmt = null;
    Vector v = new Vector();

    m_logCAT_SQL.info(sql);

    try {
      stmt = dbconn.createStatement();
      // A null rstrs selects update mode, which returns an empty Vector. A non-null but empty list
      // still runs a query and yields one empty map per row.
      if (rstrs != null) {
        java.sql.ResultSet rs = stmt.executeQuery(sql);
        if (rs != null) {
          while (rs.next()) {
            Map map = new HashMap();
            // Each row becomes a map from each requested column label to its string value. For
            // example, rstrs ["A","B"] over two rows gives two maps, each with keys A and B.
            for (int i = 0; i < rstrs.size(); i++) {
              String item = (String) rstrs.elementAt(i);
              map.put(item, rs.getString(item));
            }

            v.add(map);
          }
          rs.close();
        }
      } else {
        stmt.executeUpdate(sql);
      }
    } catch (SQLException es) {
      m_logCAT_SQL.error("Error executing SQL statement \"" + sql + "\"", es);
      m_logCAT_SQL.error("Previous Error SQL: [" + sql + "]");
      m_logCAT.error("Error executing SQL statement \"" + sql + "\"", es);
      // Null marks failure, while an empty Vector means no rows matched or an update ran.
      v = null;
    }
    try {
      stmt.close();
    } catch (Exception e) {
      // ignore
    }

    return v;
  }

  /*
   *
   *Runs a sql statement and returns specified items from the first row of that sql statement.
   */
  public static Map sqlExec(String sql, Vector rstrs, Connection dbconn) {

    // Null on failure, an empty map when there are no rows or when rstrs is null, otherwise the
    // first row's map.
    Vector v = sqlExecMultiple(sql, rstrs, dbconn);

    if (v == null) {
      return null;
    }

    if (v.size() == 0) {
      return new HashMap();
    }

    return (Map) v.elementAt(0);
  }
}//Account
