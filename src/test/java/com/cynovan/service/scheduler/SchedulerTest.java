/*
 * Checks two behaviours of the schedulers. The local address they report must be dotted IPv4, and
 * the stress test scheduler must send a due stress test once to each command servlet in its list.
 * The second test stores a transaction and its stress copy in a fresh database and schedules that
 * copy. It then runs WPStressTestScheduler on its own thread against a local HTTP server that
 * plays both servlets and counts what each one receives.
 */
package com.cynovan.service.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cynovan.util.db.TestDatabase;
import com.cynovan.util.stresstests.AddStressTest;
import com.cynovan.util.web.AddTransaction;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SchedulerTest {

  /** The schedulers ask for their runs with this machine's IPv4 address, never an IPv6 one. */
  @Test
  public void localAddressIsIPv4() {
    String ip = BaseScheduler.getLocalInetAddress();
    // Only digits and dots pass, so a colon or hex letter of an IPv6 form fails; the address
    // itself is the failure message.
    assertTrue(ip, ip.matches("[0-9.]+"));
  }

  /** A stress test goes once to each stress command servlet, though one of them refuses it. */
  @Test(timeout = 60000)
  public void stressTestIsSentOnceToEachServlet() throws Exception {
    Connection db = TestDatabase.create();
    int tx = AddTransaction.AddResource(db, 1, "Shop", "", 1, "");
    AddTransaction.AddStep(db, tx, "Home", "http://localhost/", 1, "", "");
    int stress = new AddStressTest().CopyTransaction(db, tx, 1, "Peak", "");
    PreparedStatement ps = db.prepareStatement("exec usp_TA1StressTestInsert ?, ?, ?, ?, ?");
    ps.setInt(1, stress);
    // The first timestamp lies a minute in the past, so the scheduled time has already passed when
    // the scheduler starts, and the second lies an hour ahead.
    ps.setTimestamp(2, new Timestamp(System.currentTimeMillis() - 60000));
    ps.setInt(3, 4);
    ps.setTimestamp(4, new Timestamp(System.currentTimeMillis() + 3600000));
    ps.setInt(5, 60000);
    ps.execute();

    AtomicInteger accepted = new AtomicInteger();
    AtomicInteger refused = new AtomicInteger();
    // Port 0 lets the system pick a free port; both paths answer 200, so only the body text tells
    // a refusal from a success.
    HttpServer servlets = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    servlets.createContext("/", x -> {
      boolean up = x.getRequestURI().getPath().equals("/up");
      (up ? accepted : refused).incrementAndGet();
      byte[] b = (up ? "Success" : "Going down for maintainance").getBytes();
      x.sendResponseHeaders(200, b.length);
      x.getResponseBody().write(b);
      x.close();
    });
    servlets.start();
    try {
      WPStressTestScheduler scheduler = new WPStressTestScheduler();
      // The default servlet list is emptied so the only targets are the two local endpoints.
      scheduler.mStressCommandServlets.clear();
      scheduler.mStressCommandServlets.add("http://127.0.0.1:" + servlets.getAddress().getPort() + "/up");
      scheduler.mStressCommandServlets.add("http://127.0.0.1:" + servlets.getAddress().getPort() + "/down");
      Thread thread = new Thread(scheduler);
      // A daemon thread, so the scheduler's loop does not keep the JVM alive after the test.
      thread.setDaemon(true);
      thread.start();
      // Waits until the refusing servlet has been reached; the 60 s test timeout bounds this loop
      // if it never is.
      while (refused.get() == 0) {
        Thread.sleep(100);
      }
      // The pause leaves time for any repeated send to arrive, so the counts below check exactly
      // once and not merely at least once.
      Thread.sleep(3000);
      assertEquals(1, accepted.get());
      assertEquals(1, refused.get());
    } finally {
      // Stopping with delay 0 frees the port even when an assertion failed.
      servlets.stop(0);
    }
  }
}
