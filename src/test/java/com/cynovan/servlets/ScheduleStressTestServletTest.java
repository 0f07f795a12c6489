/*
 * Calls ScheduleStressTestServlet and CancelStressTestServlet directly, with proxy requests and
 * sessions backed by one map. It then checks the rows these servlets leave in TAStressSchedulerLog
 * of a fresh database. It also wraps a real connection in a proxy that records every statement
 * created, to check that AddTransaction and AddStressTest close all of them. Servlet errors are
 * read back as the error attribute that the servlet stores in the map.
 */
package com.cynovan.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cynovan.util.db.TestDatabase;
import com.cynovan.util.stresstests.AddStressTest;
import com.cynovan.util.web.AddTransaction;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

public class ScheduleStressTestServletTest {

  /** Serves getters from the map and stores setAttribute there; other calls do nothing. */
  private static <T> T fake(Class<T> type, Map<String, Object> values, Object self) {
    // One map serves as both request parameters and session attributes, so the servlet finds each
    // value whichever of the two it reads. A null return for a method with a primitive return type
    // would throw NullPointerException, so only methods returning objects can be left to the
    // default case.
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
      switch (method.getName()) {
        case "getSession": return self;
        // A dispatcher proxy whose forward and include calls do nothing.
        case "getRequestDispatcher": return fake(RequestDispatcher.class, values, null);
        case "getParameter": case "getAttribute": return values.get(args[0]);
        case "setAttribute": values.put((String) args[0], args[1]); return null;
        default: return null;
      }
    }));
  }

  /** Schedules an hour's test at the start (MM/dd/yyyy HH:mm UTC) and returns the servlet's error. */
  private static Object schedule(int resource, String start) throws Exception {
    Map<String, Object> values = new HashMap<>();
    values.put("g_sUserTimeZone", "UTC");
    values.put("selectedResourceID", resource);
    values.put("userTimeZoneDateTime", start);
    values.put("duration", "60");
    values.put("level", "0");
    // No response object is passed, and the outcome is read only from the map.
    new ScheduleStressTestServlet().doPost(fake(HttpServletRequest.class, values, fake(HttpSession.class, values, null)), null);
    // Null when the servlet accepted the schedule.
    return values.get("error");
  }

  /** Cancels the entry as a session with the resource selected; returns the entries left. */
  private static int cancel(Connection connection, int resource, String entry) throws Exception {
    Map<String, Object> values = new HashMap<>();
    values.put("selectedResourceID", resource);
    values.put("stressid", entry);
    new CancelStressTestServlet().doPost(fake(HttpServletRequest.class, values, fake(HttpSession.class, values, null)), null);
    // Counts every row of the table, not only this resource's rows.
    ResultSet rs = connection.createStatement().executeQuery("select count(*) from TAStressSchedulerLog");
    rs.next();
    return rs.getInt(1);
  }

  @Test
  public void entryIsCancelledFromItsResourceOnly() throws Exception {
    Connection connection = TestDatabase.create();
    int resource = new AddStressTest().AddResource(connection, 1, "Load", "", 1, "");
    int other = new AddStressTest().AddResource(connection, 1, "Other", "", 1, "");
    assertNull(schedule(resource, "01/15/2030 10:30"));
    ResultSet rs = connection.createStatement().executeQuery("select TAStressSchedulerLogID from TAStressSchedulerLog");
    rs.next();
    // Cancelling from the other resource leaves the single row in place; cancelling from its own
    // resource removes it.
    assertEquals(1, cancel(connection, other, rs.getString(1)));
    assertEquals(0, cancel(connection, resource, rs.getString(1)));
  }

  /** Copying a transaction into a stress test, and adding a transaction, leave none of their statements open. */
  @Test
  public void addingClosesItsStatements() throws Exception {
    Connection connection = TestDatabase.create();
    List<Statement> made = new ArrayList<>();
    // Every call goes to the real connection, and any Statement it returns is recorded, prepared
    // and callable ones included.
    Connection tracked = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
      (proxy, method, args) -> {
        Object result = method.invoke(connection, args);
        if (result instanceof Statement)
          made.add((Statement) result);
        return result;
      });
    int tx = AddTransaction.AddResource(tracked, 1, "Shop", "", 15, "");
    assertTrue(new AddStressTest().CopyTransaction(tracked, tx, 1, "Load", "") > 0);
    // Copying transaction 0 returns 0, and the statements it opened must still be closed.
    assertEquals(0, new AddStressTest().CopyTransaction(tracked, 0, 1, "None", ""));
    for (Statement statement : made)
      assertTrue(statement.isClosed());
  }

  @Test
  public void freeSlotIsTakenThenRefused() throws Exception {
    Connection connection = TestDatabase.create();
    int resource = new AddStressTest().AddResource(connection, 1, "Load", "", 1, "");
    // 10:30 plus 60 minutes fills the slot up to 11:30, so a test at 11:00 overlaps and the
    // servlet names 11:30 as the next free time.
    assertNull(schedule(resource, "01/15/2030 10:30"));
    assertEquals("Unable to schedule stress test at '01/15/2030 11:00'. The next available time is '01/15/2030 11:30'.",
      schedule(resource, "01/15/2030 11:00"));
  }
}
