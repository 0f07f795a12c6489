/*
 * Exercises the command server's agent commands without a network. XML is parsed with the JDK's
 * DOM parser and handed to the commands' parseXML. Response and header XML from XMLGenerator is
 * parsed back, a command mapping is read from swapped-in properties, and a one-worker WorkerQueue
 * is shown to survive a worker killed in the middle of a job. Properties replaced by a test are
 * put back in finally, so later tests see the originals.
 */
package com.cynovan.service.command.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cynovan.service.command.base.CommandParameterException;
import com.cynovan.service.command.base.WPTask;
import com.cynovan.service.command.util.WorkerQueue;
import com.cynovan.util.WPProperties;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

/** The agent commands as the command server parses, registers and queues them, and the answers it sends. */
public class CommandsTest {
  private static Element xml(String text) throws Exception {
    // The text is encoded as UTF-8, the parser's default when the XML declares no encoding.
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes("UTF-8"))).getDocumentElement();
  }

  @Test(expected = CommandParameterException.class)
  public void agentStatusWithoutDataIsRefused() throws Exception {
    new WPAgentStatusCommand().parseXML(xml("<command agent='7' ip='127.0.0.1'><date>2026-01-02 03:04:05.000</date></command>"));
  }

  @Test
  public void alertWithoutScheduleTimeIsScheduledAtItsTimestamp() throws Exception {
    WPSetStatusCommand command = new WPSetStatusCommand();
    List alerts = (List) command.parseXML(xml("<command agent='7' ip='127.0.0.1' timestamp='2026-01-02 03:04:05.000'>"
      + "<Alert viewid='5'><Status>40</Status></Alert></command>"));
    command.stop();
    assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse("2026-01-02 03:04:05.000"),
      ((WPSetStatusCommand.WPSetStatusCommandParams) alerts.get(0)).getScheduleTimestamp());
  }

  @Test
  public void answerAndHeaderKeepMarkupInTheirText() throws Exception {
    // A round trip: the text must come back unchanged after parsing, which requires the < and & to
    // have been escaped in the generated XML.
    assertEquals("Command not registered: a<b & c", xml(XMLGenerator.generateResponseXML("Command not registered: a<b & c", 2))
      .getElementsByTagName("ExceptionMessage").item(0).getTextContent());
    String url = "http://localhost/find?q=\"a\"&page=2";
    // The URL's quotes and ampersand sit in an attribute, and must survive the same round trip.
    assertEquals(url, xml(XMLGenerator.generateSPHeader(1, 2, 3, url, 4, 5) + XMLGenerator.generateSPFooter()).getAttribute("url"));
  }

  @Test
  public void commandSettingWithCommaAndSpace() {
    Properties saved = WPProperties.getInstance().getProperties();
    Properties settings = new Properties();
    // The value is a command name, a comma, a space, then a class name; getCommands must split at
    // the comma and drop the space.
    settings.setProperty("command1", "agentstatus, com.cynovan.service.command.set.WPAgentStatusCommand");
    WPProperties.getInstance().setProperties(settings);
    try {
      assertEquals("com.cynovan.service.command.set.WPAgentStatusCommand", WPProperties.getInstance().getCommands().get("agentstatus"));
    } finally {
      WPProperties.getInstance().setProperties(saved);
    }
  }

  /** A worker killed while its job runs leaves the next queued job to its replacement. */
  @Test(timeout = 30000)
  public void killedWorkerLeavesTheNextJobQueued() throws Exception {
    // The first job records the name of the thread running it, because killWorkerThread takes a
    // worker by that name.
    String[] worker = new String[1];
    CountDownLatch started = new CountDownLatch(1);
    CountDownLatch second = new CountDownLatch(1);
    WorkerQueue queue = new WorkerQueue(1, "KillTest");
    queue.addJob(new WPTask("first", 1) {
      public void execute() {
        worker[0] = Thread.currentThread().getName();
        started.countDown();
        try {
          // The sleep lasts a minute, well past the test's 30 second timeout, so the second job
          // can only run on a replacement worker; an interrupt ends the sleep quietly.
          Thread.sleep(60000);
        } catch (InterruptedException killed) {
        }
      }
    });
    queue.addJob(new WPTask("second", 1) {
      public void execute() {
        second.countDown();
      }
    });
    started.await();
    assertTrue(WorkerQueue.killWorkerThread(worker[0]));
    // With a single worker, the second job can start within ten seconds only if a replacement
    // worker picks it up.
    assertTrue(second.await(10, TimeUnit.SECONDS));
    queue.stop();
  }
}
