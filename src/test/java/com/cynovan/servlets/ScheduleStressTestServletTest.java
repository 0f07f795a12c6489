package com.cynovan.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cynovan.util.db.TestDatabase;
import com.cynovan.util.stresstests.AddStressTest;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

public class ScheduleStressTestServletTest {

  /** Serves getters from the map and stores setAttribute there; other calls do nothing. */
  private static <T> T fake(Class<T> type, Map<String, Object> values, Object self) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
      switch (method.getName()) {
        case "getSession": return self;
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
    new ScheduleStressTestServlet().doPost(fake(HttpServletRequest.class, values, fake(HttpSession.class, values, null)), null);
    return values.get("error");
  }

  @Test
  public void freeSlotIsTakenThenRefused() throws Exception {
    Connection connection = TestDatabase.create();
    int resource = new AddStressTest().AddResource(connection, 1, "Load", "", 1, "");
    assertNull(schedule(resource, "01/15/2030 10:30"));
    assertEquals("Unable to schedule stress test at '01/15/2030 11:00'. The next available time is '01/15/2030 11:30'.",
      schedule(resource, "01/15/2030 11:00"));
  }
}
