package com.cynovan.util.db.procs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * What the stored procedures share. The database runs them as Java functions (registered by
 * db/schema.sql) on its own connection; times are UTC wall-clock values.
 */
final class Sql {

  private Sql() {
  }

  /**
   * The database first calls a function that returns rows only to learn its columns: a procedure
   * then skips its changes and returns its select with no rows.
   */
  static boolean probing(Connection c) throws SQLException {
    // The probing connection is told apart by its URL prefix.
    return c.getMetaData().getURL().startsWith("jdbc:columnlist:");
  }

  static PreparedStatement bind(Connection c, String sql, Object... params) throws SQLException {
    // Every statement asks for generated keys so insert can read them.
    PreparedStatement p = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
    for (int i = 0; i < params.length; i++) {
      p.setObject(i + 1, params[i]);
    }
    return p;
  }

  static ResultSet query(Connection c, String sql, Object... params) throws SQLException {
    // The statement is left open because closing it would close the result set returned to the
    // caller.
    return bind(c, sql, params).executeQuery();
  }

  static int update(Connection c, String sql, Object... params) throws SQLException {
    try (PreparedStatement p = bind(c, sql, params)) {
      return p.executeUpdate();
    }
  }

  /** Runs an insert and returns the identity it gave. */
  static int insert(Connection c, String sql, Object... params) throws SQLException {
    try (PreparedStatement p = bind(c, sql, params)) {
      p.executeUpdate();
      // Only the first generated key is read, so the insert should add one row.
      ResultSet keys = p.getGeneratedKeys();
      keys.next();
      return keys.getInt(1);
    }
  }

  /** The first column of the first row, or null without rows. */
  static Object value(Connection c, String sql, Object... params) throws SQLException {
    try (PreparedStatement p = bind(c, sql, params)) {
      ResultSet rs = p.executeQuery();
      return rs.next() ? rs.getObject(1) : null;
    }
  }

  static LocalDateTime utcNow() {
    // UTC wall-clock time, without a zone.
    return LocalDateTime.now(ZoneOffset.UTC);
  }
}
