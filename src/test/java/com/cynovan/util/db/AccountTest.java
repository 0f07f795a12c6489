/*
 * Logs in as the admin user seeded by the schema and checks that the returned map holds time zone
 * "UTC" and account ID 1. A wrong password gives null instead of a map.
 */
package com.cynovan.util.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.util.Map;

import org.junit.Test;

public class AccountTest {
  @Test
  public void seededUserLogsIn() throws Exception {
    Connection connection = TestDatabase.create();
    Map user = Account.authenticate(connection, "admin", "admin");
    assertEquals("UTC", user.get("TimeZoneName"));
    assertEquals(1, user.get("UIAccountID"));
    assertNull(Account.authenticate(connection, "admin", "wrong"));
  }
}
