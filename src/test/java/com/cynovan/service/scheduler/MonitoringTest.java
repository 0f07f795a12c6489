/*
 * Runs the whole monitoring path end to end. Two transactions of two steps each, Shop and Broken,
 * are stored in the test database, and their pages come from an in-process HTTP server. The
 * program is launched in a child JVM with a copy of wpproperties.ini pointed at a free port and a
 * licence dated today. The test then polls the database once a second until Shop's steps are
 * Normal with scan and summary rows for both steps. Broken's first step must fail on its required
 * text, its second must not run, and its command log entry must be done with no retries left.
 */
package com.cynovan.service.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cynovan.util.db.TestDatabase;
import com.cynovan.util.web.AddTransaction;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/** Transactions the console holds run on their schedule in the launched program and their results land in the database. */
public class MonitoringTest {

  /**
   * Joins the first two columns of the first row with '|', or returns null when there is no row;
   * the polling loop treats null as not ready yet.
   */
  private static String row(Connection db, String sql) throws Exception {
    ResultSet rs = db.createStatement().executeQuery(sql);
    return rs.next() ? rs.getString(1) + "|" + rs.getString(2) : null;
  }

  private static int transaction(Connection db, String name, String page, String required) throws Exception {
    // The script fetches step 1 and then step 2; the Cart step requires the text cart in its page.
    int id = AddTransaction.AddResource(db, 1, name, "", 1, "tx.httpGet(1); tx.httpGet(2);");
    AddTransaction.AddStep(db, id, "Home", page + "home", 1, "", required);
    AddTransaction.AddStep(db, id, "Cart", page + "cart", 2, "", "cart");
    return id;
  }

  @Test
  public void dispatchedExecutedAndInserted() throws Exception {
    HttpServer pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    pages.createContext("/", x -> {
      // Paths ending in home answer Welcome and every other path answers Your cart, so Shop's
      // required texts are found and Broken's Checkout never is.
      byte[] b = ("<html>" + (x.getRequestURI().getPath().endsWith("home") ? "Welcome" : "Your cart") + "</html>").getBytes();
      x.sendResponseHeaders(200, b.length);
      x.getResponseBody().write(b);
      x.close();
    });
    pages.start();
    Connection db = TestDatabase.create();
    String page = "http://127.0.0.1:" + pages.getAddress().getPort() + "/";
    int good = transaction(db, "Shop", page, "Welcome");
    int bad = transaction(db, "Broken", page, "Checkout");

    ServerSocket s = new ServerSocket(0);
    int port = s.getLocalPort();
    s.close();
    File ini = File.createTempFile("wpproperties", ".ini");
    // In the copied settings only the localhost:8080 address changes, to the free port the child
    // is also given as its web port.
    Files.writeString(ini.toPath(), Files.readString(Paths.get("wpproperties.ini")).replace("localhost:8080", "localhost:" + port));
    File registry = File.createTempFile("registry", ".properties");
    Files.writeString(registry.toPath(), "HKEY_LOCAL_MACHINE/SOFTWARE/CynoVan/LicenseKey=eval\nHKEY_LOCAL_MACHINE/SOFTWARE/CynoVan/InstallDate="
      + new SimpleDateFormat("MM-dd-yyyy").format(new Date()) + "\n");
    Process console = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-DWPPROPERTIESFILE=" + ini,
      "-Dregistry.file=" + registry, "-Djsql.datadir=" + System.getProperty("jsql.datadir"), "-Dglue.port=" + port,
      "-Djava.awt.headless=true", "com.cynovan.WPStartup").redirectErrorStream(true).redirectOutput(File.createTempFile("console", ".log")).start();
    String steps = "select f.StatusCode, f.StatusMessage from UIDataSourceFields f join UIDataSource d on d.UIDataSourceID = f.UIDataSourceID"
      + " join UIView v on v.UIViewID = d.UIViewID where v.UIViewName = '%s' and v.UIResourceID = %d";
    // %1$s is the table and %2$s its time column. The count of distinct views must be 2, one per
    // step, and min(sign(time + 1)) is 1 only when no time is -1 or less.
    String rows = "select count(distinct t.UIViewID), min(sign(%2$s + 1)) from %1$s t join UIView v on v.UIViewID = t.UIViewID where v.UIResourceID = " + good;
    try {
      for (int i = 0; ; i++) {
        try {
          assertEquals("20|Normal", row(db, String.format(steps, "Home", good)));
          assertEquals("20|Normal", row(db, String.format(steps, "Cart", good)));
          assertEquals("2|1", row(db, String.format(rows, "TAScans", "ObjectDownloadTimeInMS")));
          assertEquals("2|1", row(db, String.format(rows, "TransactionSummaryData", "DownloadTime")));
          assertEquals("80|Required String 'Checkout' not found in URL: " + page + "home", row(db, String.format(steps, "Home", bad)));
          assertTrue(row(db, String.format(steps, "Cart", bad)).endsWith("|Not Executed"));
          // retried while retries were left, then closed by the last attempt
          assertEquals("0|Transaction failed or crossed a threshold.",
            row(db, "select RetriesLeft, Message from CommandServerLog where State = 'done' and UIResourceID = " + bad));
          break;
        } catch (AssertionError | NullPointerException e) {
          // After 150 failed rounds, the last failure is thrown so the test fails with it.
          if (i == 150) {
            throw e;
          }
          Thread.sleep(1000);
        }
      }
    } finally {
      // The child is killed forcibly even when an assertion failed, so it does not outlive the
      // test.
      console.destroyForcibly();
      pages.stop(0);
    }
  }
}
