/*
 * Takes one escalation rule through add, load, update and delete, loading by 7 each time. It
 * checks the stored account ID, and that the last-modified time is set near the current clock.
 * After the update it checks the changed condition, status and address, and after the delete it
 * expects an empty list.
 */
package com.cynovan.util.db.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cynovan.util.db.TestDatabase;

import java.sql.Connection;
import java.util.List;

import org.junit.Test;

public class EscalationRuleTest {
  @Test
  public void addUpdateDelete() throws Exception {
    Connection connection = TestDatabase.create();
    EscalationRule.add(connection, 300, "ops@example.com", "email", 40, 1, 7, "0Hour:5Minute");
    List rules = EscalationRule.load(connection, 7);
    assertEquals(1, rules.size());
    EscalationRule rule = (EscalationRule) rules.get(0);
    assertEquals(1, rule.getUIAccountID());
    // A 60000 ms window allows for the time between the insert and the check, and for clock
    // rounding in either direction.
    assertTrue(Math.abs(rule.getLastMod().getTime() - System.currentTimeMillis()) < 60000);

    EscalationRule.update(connection, rule.getID(), 3600, "oncall@example.com", "email", 80, "1Hour:0Minute");
    rule = (EscalationRule) EscalationRule.load(connection, 7).get(0);
    assertEquals(3600, rule.getEsc_cond());
    assertEquals(80, rule.getEvent_status());
    assertEquals("oncall@example.com", rule.getEscalationAddress());

    EscalationRule.delete(connection, rule.getID());
    assertTrue(EscalationRule.load(connection, 7).isEmpty());
  }
}
