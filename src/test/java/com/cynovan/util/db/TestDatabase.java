package com.cynovan.util.db;

import com.cynovan.util.WPProperties;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

/** A new database made from the schema in a temporary folder, reached through the settings. */
public class TestDatabase {
  public static Connection create() throws Exception {
    // A new folder on every call gives each test an empty database. The property is set before
    // load(), which reads the settings.
    System.setProperty("jsql.datadir", Files.createTempDirectory("jsql").toString());
    WPProperties.getInstance().load();
    Connection connection = DBConnectionPool.getConnection();
    CreateDatabase.create(connection);
    return connection;
  }

  /** The connection, adding each statement it makes to made. */
  public static Connection tracking(Connection connection, List<Statement> made) {
    return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
      try {
        Object result = method.invoke(connection, args);
        // Statements from createStatement, prepareStatement and prepareCall all count.
        if (result instanceof Statement) made.add((Statement) result);
        return result;
      } catch (InvocationTargetException e) {
        // Unwrapped, callers see the driver's own exception rather than the wrapper Method.invoke
        // adds.
        throw e.getCause();
      }
    });
  }

  /** How many of the statements are still open. */
  public static long open(List<Statement> made) throws Exception {
    long n = 0;
    for (Statement s : made) if (!s.isClosed()) n++;
    return n;
  }
}
