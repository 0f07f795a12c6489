package com.cynovan.util.db;

import com.cynovan.util.WPProperties;

import java.nio.file.Files;
import java.sql.Connection;

/** A new database made from the schema in a temporary folder, reached through the settings. */
public class TestDatabase {
  public static Connection create() throws Exception {
    System.setProperty("jsql.datadir", Files.createTempDirectory("jsql").toString());
    WPProperties.getInstance().load();
    Connection connection = DBConnectionPool.getConnection();
    CreateDatabase.create(connection);
    return connection;
  }
}
