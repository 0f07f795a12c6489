package com.cynovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cynovan.util.WPProperties;
import com.cynovan.util.db.DBConnectionPool;
import com.cynovan.util.db.TestDatabase;
import com.cynovan.util.db.WPDatabaseCalls;
import com.cynovan.util.db.tables.EscalationRule;
import com.cynovan.util.web.AddTransaction;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/** A step in warning past the delay of an e-mail rule: one mail per address and one event, once. */
public class WPEscalationTest
{
	/** Step Home of transaction Shop in warning for ten minutes, with rules at 5 minutes and at an hour. */
	static int shopInWarning(Connection c, long now) throws Exception
	{
		int res = AddTransaction.AddResource(c, 1, "Shop", "", 1, "");
		AddTransaction.AddStep(c, res, "Home", "http://localhost/", 1, "", "");
		ResultSet rs = c.createStatement().executeQuery("select UIViewID from UIView where UIViewName = 'Home'");
		rs.next();
		// The warning began 600000 ms, ten minutes, before now. That is past the 5-minute rule's
		// delay and short of the hour rule's.
		WPDatabaseCalls.setDataSourceStatus(c, rs.getInt(1), 1, new Date(now), 40, "slow", new Date(now - 600000), 15000);
		// The delay is in seconds: 300 is the five minutes in the label, and 3600 below is the
		// hour.
		EscalationRule.add(c, 300, "ann@example.com;bob@example.com", "email", 40, 1, res, "0Hour:5Minute");
		EscalationRule.add(c, 3600, "boss@example.com", "email", 40, 1, res, "1Hour:0Minute");
		return res;
	}

	/** A mail server of its own on this machine, which the escalation mails go to. */
	static GreenMail mailServer()
	{
		GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.3", ServerSetup.PROTOCOL_SMTP));
		WPProperties.getInstance().setProperty("Escalation.MailServer", "127.0.0.3");
		smtp.start();
		return smtp;
	}

	@Test
	public void warningPastTheDelayMailsEachAddressOnce() throws Exception
	{
		Connection c = TestDatabase.create();
		GreenMail smtp = mailServer();
		try {
			long now = System.currentTimeMillis();
			int res = shopInWarning(c, now);
			Statement s = c.createStatement();
			// a user with no zone of its own is shown the server's
			s.executeUpdate("update UIUserData set TimeZoneName = null");

			WPEscalation escalation = new WPEscalation();
			// A second pass over the same warning must not mail or log again. The asserts below
			// expect two mails and one event.
			for (int pass = 0; pass < 2; pass++) {
				escalation.evaluateStatus(c);
				escalation.handleEscalatedRecords(c);
			}
			// There is one mail per address of the 5-minute rule. The sleep gives a stray third
			// mail time to arrive before the count is checked.
			assertTrue(smtp.waitForIncomingEmail(10000, 2));
			Thread.sleep(500);
			MimeMessage[] mails = smtp.getReceivedMessages();
			assertEquals(2, mails.length);
			assertEquals("Escalation rule met for Shop - Home, Escalation Time is 0Hour:5Minute", mails[0].getSubject());
			assertTrue(com.icegreen.greenmail.util.GreenMailUtil.getBody(mails[0]).contains("Step Home for Shop is in a warning state"));
			// With no user time zone set, the body names the JVM's default zone.
			assertTrue(com.icegreen.greenmail.util.GreenMailUtil.getBody(mails[0]).contains(TimeZone.getDefault().getDisplayName(false, TimeZone.LONG)));
			ResultSet rs = s.executeQuery("select count(*), max(EventTime) from UIEventManager where UIResourceID = " + res);
			rs.next();
			assertEquals(1, rs.getInt(1));
			// The event's time must be within one minute of the moment the warning was set.
			assertTrue(Math.abs(rs.getTimestamp(2).getTime() - now) < 60000);

			// an hour into the warning, the longer rule fires
			s.executeUpdate("update UIDataSourceFields set ScheduledTime = dateadd(hh, -2, ScheduledTime)");
			escalation.evaluateStatus(c);
			escalation.handleEscalatedRecords(c);
			// The third mail must go to the hour rule's single address, so the 5-minute rule has
			// not mailed again.
			assertTrue(smtp.waitForIncomingEmail(10000, 3));
			assertEquals("boss@example.com", smtp.getReceivedMessages()[2].getAllRecipients()[0].toString());
		} finally {
			smtp.stop();
			DBConnectionPool.returnConnection(c);
		}
	}

	/** The event keeps its own markup and shows the resource's name as text; the mail names it as it is. */
	@Test
	public void eventEscapesTheNameItQuotes() throws Exception
	{
		Connection c = TestDatabase.create();
		GreenMail smtp = mailServer();
		try {
			int res = shopInWarning(c, System.currentTimeMillis());
			// The name holds markup and an ampersand, so the mail subject and the stored event
			// show whether each was escaped.
			c.createStatement().executeUpdate("update UIResource set UIResourceName = 'Shop <i>&</i>'");
			WPEscalation escalation = new WPEscalation();
			escalation.evaluateStatus(c);
			escalation.handleEscalatedRecords(c);
			assertTrue(smtp.waitForIncomingEmail(10000, 2));
			assertTrue(smtp.getReceivedMessages()[0].getSubject().startsWith("Escalation rule met for Shop <i>&</i> - Home"));
			ResultSet rs = c.createStatement().executeQuery("select Message from UIEventManager where UIResourceID = " + res);
			rs.next();
			String message = rs.getString(1);
			// The event keeps its own tags but holds the name as escaped text. The subject above
			// holds it unchanged.
			assertTrue(message, message.startsWith("<b>ESCALATION RULE MET</b><br>")
				&& message.contains("Step Home for Shop &lt;i&gt;&amp;&lt;/i&gt; is in a warning state<br>"));
		} finally {
			smtp.stop();
			DBConnectionPool.returnConnection(c);
		}
	}

	/** The escalation thread goes on mailing after a pass that failed in the database. */
	@Test
	public void mailIsSentAfterAFailedPass() throws Exception
	{
		Connection c = TestDatabase.create();
		GreenMail smtp = mailServer();
		// A zero interval lets passes run back to back. The finally block sets it back because the
		// properties are shared by the whole JVM.
		WPProperties.getInstance().setProperty("Escalation.SleepInterval", "0");
		// This is a one-element array so the anonymous class can change the count.
		final int[] passes = { 0 };
		final AtomicBoolean stop = new AtomicBoolean();
		Thread loop = new Thread(new WPEscalation() {
			public void evaluateStatus(Connection connection) throws SQLException {
				// The first pass fails as a lost connection would, and the mails below must still
				// arrive on later passes.
				if (passes[0]++ == 0)
					throw new SQLException("connection lost");
				if (stop.get())
					throw new ThreadDeath(); // ends the loop
				super.evaluateStatus(connection);
			}
		});
		try {
			shopInWarning(c, System.currentTimeMillis());
			loop.start();
			assertTrue(smtp.waitForIncomingEmail(10000, 2));
			c.createStatement().executeUpdate("update UIDataSourceFields set ScheduledTime = dateadd(hh, -2, ScheduledTime)");
			assertTrue(smtp.waitForIncomingEmail(10000, 3));
		} finally {
			stop.set(true);
			// The join is bounded so that a loop that does not stop cannot hang the test.
			loop.join(10000);
			WPProperties.getInstance().setProperty("Escalation.SleepInterval", "5");
			smtp.stop();
			DBConnectionPool.returnConnection(c);
		}
	}
}
