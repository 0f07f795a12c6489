/*
 * Follows one step of a transaction through the dispatch cycle against a test database.
 * getNextTransaction hands the step out once, with two retries. An agent's summary sent with
 * RetryCount 2 brings the same request back with one retry, and a summary sent with RetryCount 0
 * closes it. The command log entry must then be done, with one summary row.
 */
package com.cynovan.service.command.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cynovan.util.db.TestDatabase;
import com.cynovan.util.db.tables.Transaction;
import com.cynovan.util.web.AddTransaction;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

public class DispatchCycleTest {
  private static final String IP = "127.0.0.1";

  /** An agent's InsertSummaryData for the step, as the command server handles it. */
  private static void summary(Hashtable step, int retryCount) throws Exception {
    // Builds the XML an agent sends, taking the request, resource and view ids from the step's
    // Hashtable, then parses it and executes the result as the server would.
    String xml = "<InsertSummaryData agent='1' ip='" + IP + "' mode='tx' RetryCount='" + retryCount + "' requestid='" + step.get("RequestID")
      + "'><ObjectInfo><ResourceId>" + step.get("uiresourceid") + "</ResourceId><ViewId>" + step.get("uiviewid")
      + "</ViewId><URL>http://localhost/</URL><DownloadTime>120</DownloadTime></ObjectInfo></InsertSummaryData>";
    WPInsertSummaryDataCommand command = new WPInsertSummaryDataCommand();
    ((WPInsertSummaryDataCommand.WPUrlData) command.parseXML(DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement())).execute();
    command.stop();
  }

  @Test
  public void oncePerSlotRetriedThenClosed() throws Exception {
    Connection connection = TestDatabase.create();
    int resource = AddTransaction.AddResource(connection, 1, "Shop", "", 60, "");
    AddTransaction.AddStep(connection, resource, "Home", "http://localhost/", 1, "", "");

    Hashtable step = (Hashtable) Transaction.getNextTransaction(connection, 60, IP).get(0);
    assertEquals(2, step.get("RetryCount"));
    // A second call in the same slot returns null, so the step is handed out only once per slot.
    assertNull(Transaction.getNextTransaction(connection, 60, IP));

    summary(step, 2);
    Hashtable retry = (Hashtable) Transaction.getNextTransaction(connection, 60, IP).get(0);
    assertEquals(step.get("RequestID"), retry.get("RequestID"));
    assertEquals(1, retry.get("RetryCount"));

    summary(retry, 0);
    ResultSet rs = connection.createStatement().executeQuery("select l.State, count(t.RequestID) from CommandServerLog l"
      + " join TransactionSummaryData t on t.RequestID = l.RequestID where l.RequestID = " + step.get("RequestID") + " group by l.State");
    rs.next();
    assertEquals("done", rs.getString(1));
    assertEquals(1, rs.getInt(2));
  }
}
