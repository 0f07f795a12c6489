/*
 * Runs the daily report against a test database, with a local HTTP stub standing in for the chart
 * servlet and a GreenMail SMTP server. The first test seeds two users and a two-step transaction,
 * then checks that a run with the mail server down logs nothing. With the server started, the next
 * run mails both users, and the test checks their HTML and inline images and counts the ReportLog
 * rows. It then adds one user per whole-hour zone and checks which one the hourly run mails. The
 * second test checks that the report thread survives a runReports call that throws.
 */
package com.cynovan.service.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cynovan.util.WPProperties;
import com.cynovan.util.db.DBConnectionPool;
import com.cynovan.util.db.TestDatabase;
import com.cynovan.util.web.AddTransaction;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;

/** The daily report of account 1, mailed through an SMTP server on this machine. */
public class WPReportTest
{
	@Test
	public void mailsEachUserOfTheAccountOneReportThenTheHourlyRunMailsTheMidnightZone() throws Exception
	{
		Connection c = TestDatabase.create();
		Statement s = c.createStatement();
		s.executeUpdate("insert into UIUserData (UIAccountID, UserName, TimeZoneOffsetInMin, TimeZoneName, Email, EmbeddedReport, DailyReport)"
			+ " values (1, 'ann', 0, 'UTC', 'ann@example.com', 1, 1), (1, 'bob', -300, 'America/New_York', 'bob@example.com', 0, 1)");
		// The returned resource id ties the steps and summary rows together, and later serves as
		// the embedded image's Content-ID.
		int res = AddTransaction.AddResource(c, 1, "Shop", "", 60, "");
		AddTransaction.AddStep(c, res, "Home page", "http://shop.example/", 1, "", "");
		AddTransaction.AddStep(c, res, "Checkout", "http://shop.example/pay", 2, "", "");
		// hourly scans of both steps; the checkout fails at 11:00
		long[][] times = { { 1000, 2000 }, { 1500, -30500 }, { 1100, 2100 } };
		for (int h = 0; h < 3; h++)
			for (int step = 0; step < 2; step++)
				s.executeUpdate("insert into TransactionSummaryData (UIViewID, AgentNumber, ScheduleTime, TimeToFirstByte, DownloadTime)"
					+ " select UIViewID, 1, '2024-03-04 1" + h + ":00:00', 100, " + times[h][step] + " from TAStep where UIResourceID = " + res
					+ " and StepNumber = " + (step + 1));

		// the console's chart servlet, answering every chart with the same bytes
		HttpServer chart = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		chart.createContext("/console/Chart", x -> {
			x.getResponseHeaders().add("Content-Type", "image/jpeg");
			// The declared length of 4 must match the four bytes written, or the exchange is cut
			// short.
			x.sendResponseHeaders(200, 4);
			x.getResponseBody().write(new byte[] { 1, 2, 3, 4 });
			x.close();
		});
		chart.start();
		// The non-embedded mail is expected to link to this URL followed by UIViewID=, so the port
		// here must match the check further down.
		WPProperties.getInstance().setProperty("WPReport.ChartServerUrl",
			"http://localhost:" + chart.getAddress().getPort() + "/console/Chart?type=stackedbar&legend=1&");
		// a mail server of its own on this machine
		GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.9", ServerSetup.PROTOCOL_SMTP));
		WPProperties.getInstance().setProperty("MailServer", "127.0.0.9");
		try {
			WPReport report = new WPReport();
			report.init();
			// with the mail server down nothing is logged as sent
			report.runReports(1, 0, "2024-03-04", null, false, null, false, true, false, true);
			ResultSet rs = s.executeQuery("select count(*) from ReportLog");
			rs.next();
			assertEquals(0, rs.getInt(1));
			smtp.start();
			report.runReports(1, 0, "2024-03-04", null, false, null, false, true, false, true);
			MimeMessage[] mails = smtp.getReceivedMessages();
			assertEquals(2, mails.length);
			for (MimeMessage m : mails) {
				MimeMultipart parts = (MimeMultipart) m.getContent();
				// Ann has EmbeddedReport set, so her HTML is body part 0 and the image is part 1.
				// Bob's HTML is at part 1.
				boolean embedded = m.getAllRecipients()[0].toString().startsWith("ann");
				String html = new String(parts.getBodyPart(embedded ? 0 : 1).getInputStream().readAllBytes());
				assertTrue(html.contains("Transaction Diagnostics"));
				assertTrue(html.contains("095.83")); // an hour down
				// The expected 2.05 equals the mean of the checkout's two non-negative times,
				// (2000 + 2100) / 2 = 2050, divided by 1000.
				assertTrue(html.matches("(?s).*Checkout</font></td>\\s*<td[^>]*><font[^>]*>2\\.05<.*"));
				if (embedded) {
					assertTrue(html.contains("<img src=\"cid:" + res + "\">"));
					assertEquals("<" + res + ">", parts.getBodyPart(1).getHeader("Content-ID")[0]);
				} else
					assertTrue(html.contains("<img src=\"http://localhost:" + chart.getAddress().getPort() + "/console/Chart?type=stackedbar&legend=1&UIViewID="));
			}
			rs = s.executeQuery("select count(*) from ReportLog where Type = 'daily'");
			rs.next();
			assertEquals(2, rs.getInt(1));

			// the hourly run: the daily report to the user whose zone is now at midnight
			s.executeUpdate("update UIUserData set DailyReport = 0");
			// Adds 24 users, with offsets from -660 to 720 minutes, so that exactly one zone is at
			// midnight in any UTC hour.
			for (int o = -11; o <= 12; o++)
				s.executeUpdate("insert into UIUserData (UIAccountID, UserName, TimeZoneOffsetInMin, Email, EmbeddedReport, DailyReport)"
					+ " values (1, 'u', " + o * 60 + ", 'gmt" + o + "@example.com', 1, 1)");
			// Milliseconds since the epoch divided by 3600000 gives whole hours, and modulo 24
			// gives the current UTC hour.
			int hour = (int) (System.currentTimeMillis() / 3600000 % 24);
			report.runReports();
			String to = "";
			for (MimeMessage m : smtp.getReceivedMessages())
				to += m.getAllRecipients()[0] + " ";
			// The two daily mails come first. Then the midnight zone follows: at 03 UTC it is
			// gmt-3, and at 15 UTC it is 24 - 15 = gmt9.
			assertTrue(to, to.matches("(\\S+example.com ){2}gmt" + (hour <= 11 ? -hour : 24 - hour) + "@example.com "));
		} finally {
			smtp.stop();
			chart.stop(0);
			// Deletes System.html from the working directory so it does not carry over to later
			// runs.
			new File("System.html").delete();
			DBConnectionPool.returnConnection(c);
		}
	}

	/** The hourly thread waits for its next run after one that failed in the database. */
	@Test
	public void hourlyThreadGoesOnAfterADatabaseError() throws Exception
	{
		WPProperties.getInstance().load();
		// The anonymous WPReport serves as the thread's Runnable, and its no-argument runReports
		// always throws.
		Thread hourly = new Thread(new WPReport() {
			public void runReports() throws SQLException {
				throw new SQLException("connection lost");
			}
		});
		hourly.start();
		hourly.join(2000);
		// If the exception had ended the run loop, the thread would be dead within the two-second
		// wait.
		assertTrue(hourly.isAlive());
		// The final join has no timeout, so the test depends on the thread stopping once it is
		// interrupted.
		hourly.interrupt();
		hourly.join();
	}
}
