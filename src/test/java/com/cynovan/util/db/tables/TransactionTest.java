/*
 * Adds a resource through AddTransaction and loads it back by the returned ID, checking its name
 * and scan frequency. On a fresh database, both the normal and the stressed poll must return null
 * while closing every statement they open.
 */
package com.cynovan.util.db.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cynovan.util.db.TestDatabase;
import com.cynovan.util.web.AddTransaction;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TransactionTest {
  @Test
  public void loadsATransactionById() throws Exception {
    Connection connection = TestDatabase.create();
    int resource = AddTransaction.AddResource(connection, 1, "Shop", "", 60, "");
    Transaction tx = (Transaction) Transaction.load(connection, resource);
    assertEquals("Shop", tx.getUIResourceName());
    assertEquals(60, tx.getScanFrequency());
  }

  @Test
  public void emptyPollsCloseTheirStatements() throws Exception {
    List<Statement> made = new ArrayList<>();
    Connection connection = TestDatabase.tracking(TestDatabase.create(), made);
    assertNull(Transaction.getNextTransaction(connection, 60, "127.0.0.1"));
    assertNull(Transaction.getNextStressedTransaction(connection, 60, "127.0.0.1"));
    // Each empty poll must use exactly one statement, two in all, both closed afterwards.
    assertEquals(2, made.size());
    assertEquals(0, TestDatabase.open(made));
  }
}
