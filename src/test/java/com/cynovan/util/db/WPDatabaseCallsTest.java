/*
 * Polls for the next stress test on a fresh database, which holds none, so the poll gives null. It
 * then inserts an empty summary list. The tracked connection records each statement the calls
 * open, and all must end closed.
 */
package com.cynovan.util.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class WPDatabaseCallsTest {
  @Test
  public void stressPollAndSummaryInsertCloseTheirStatements() throws Exception {
    List<Statement> made = new ArrayList<>();
    Connection connection = TestDatabase.tracking(TestDatabase.create(), made);
    assertNull(WPDatabaseCalls.getNextStressTest(connection));
    WPDatabaseCalls.insertURLSummaryData(connection, new ArrayList(), true);
    // The two calls together must create exactly three statements, so a change in how they query
    // shows here before the closed check.
    assertEquals(3, made.size());
    assertEquals(0, TestDatabase.open(made));
  }
}
