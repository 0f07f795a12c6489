/*
 * Opens a new JDBC connection on each call, using the driver class, URL and credentials read from
 * WPProperties, and retries up to three times with a 500 ms pause between tries. If every try
 * fails, it logs the error, launches a database init batch file and opens a status page the first
 * time this happens, and then returns null. returnConnection just closes the connection; nothing
 * is pooled or reused.
 */
package com.cynovan.util.db;

import com.cynovan.util.WPProperties;
import com.cynovan.util.web.BrowserWindow;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Category;

public class DBConnectionPool {
  private static final Category m_logCAT = Category.getInstance(DBConnectionPool.class.getName() + ".GENERAL");

  private static final int CONNECT_ATTEMPTS = 3;
  private static final int CONNECT_ATTEMPT_DELAY = 500; // ms

  /**
   * Set once the init script and page have been launched and never reset, so they run at most once
   * per loaded class. If exec throws IOException the flag stays false and a later failure tries
   * again.
   */
  private static boolean bautonomicInitializationUnderwayOrAttempted = false;

  /**
   * Static and synchronized, so concurrent callers wait for each other, retry pauses included. The
   * driver class is loaded on every call.
   */
  public static final synchronized Connection getConnection() {
    String driver = WPProperties.getInstance().getProperty("mssql.drivers");
    try {
      Class.forName(driver);
    } catch (ClassNotFoundException e) {
      m_logCAT.fatal("Could not load JDBC driver", e);
      return null;
    }
    String url = WPProperties.getInstance().getProperty("mssql.access.url");
    String login = WPProperties.getInstance().getProperty("mssql.access.user");
    String password = WPProperties.getInstance().getProperty("mssql.access.password");
    Connection connection = null;
    SQLException connectionException = null;
    // The pause is skipped after the last try, so the worst-case wait is 2 × 500 = 1000 ms.
    for (int i = 0; i < CONNECT_ATTEMPTS; i++) {
      try {
        connection = DriverManager.getConnection(url, login, password);
        break;
      } catch (SQLException e) {
        m_logCAT.info("Database Connection Failure. Attempt " + i, e);
        connectionException = e;
        try {
          if (i < CONNECT_ATTEMPTS - 1) {
            Thread.sleep(CONNECT_ATTEMPT_DELAY);
          }
        } catch (InterruptedException ie) {
          // ignore
        }
      }
    }
    if (connection == null) {
      m_logCAT.error("Could not get database connection", connectionException);
      try {
        // on the first failure, rerun the database init script once and open its status page
        if (!bautonomicInitializationUnderwayOrAttempted) {
          String wpHome = WPProperties.getInstance().getProperty("CynoVanHome");
          // The quotes keep a home path that contains spaces as a single command; the path uses a
          // backslash separator.
          String cmd = "\"" + wpHome + "\\wp_init_db.bat\"";
          Runtime.getRuntime().exec(cmd);
          new BrowserWindow("dbAutonomicInitialization.jsp", true);
          bautonomicInitializationUnderwayOrAttempted = true;
        }
      } catch (IOException e) {
        m_logCAT.error("Exception while trying to rerun db initialization file: ", e);
      }

      return null;
    }

    return connection;
  }

  /**
   * Closes the connection rather than returning it to a pool; close errors are logged and not
   * rethrown.
   */
  public static void returnConnection(Connection connection) {
    try {
      connection.close();
    } catch (SQLException e) {
      m_logCAT.error(e);
    }
  }

}//DBConnectionPool
