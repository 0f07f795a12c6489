package com.cynovan.util.db;

import com.cynovan.util.WPProperties;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Category;

/**
 * Creates the database (tables, seed rows, procedures) from db/schema.sql through the mssql.*
 * settings: the setup step that wp_init_db.bat does on Windows.
 */
public class CreateDatabase {
  protected static final Category m_logCAT = Category.getInstance(CreateDatabase.class.getName() + ".GENERAL");

  public static void main(String[] args) throws IOException, SQLException {
    // Settings are loaded before the pool opens its first connection.
    WPProperties.getInstance().load();
    Connection connection = DBConnectionPool.getConnection();
    try {
      create(connection);
    } finally {
      DBConnectionPool.returnConnection(connection);
    }
    m_logCAT.info("Database created");
  }

  /** Runs the schema's statements, each ending with ';' at the end of a line. */
  public static void create(Connection connection) throws IOException, SQLException {
    String script;
    try (InputStream in = CreateDatabase.class.getResourceAsStream("/db/schema.sql")) {
      // A missing schema.sql leaves in null and fails here. ISO-8859-1 maps every byte to one
      // character.
      script = new String(in.readAllBytes(), "ISO-8859-1");
    }
    Statement statement = connection.createStatement();
    // The script is split only where ';' ends a line, trailing spaces allowed, and the ';' is
    // dropped.
    for (String sql : script.split(";\\s*\\n")) {
      // Chunks of only '--' comments and blank lines are skipped; other chunks are sent with their
      // comments.
      if (sql.replaceAll("(?m)^--.*$", "").trim().length() > 0) {
        statement.execute(sql);
      }
    }
    statement.close();
  }
}
