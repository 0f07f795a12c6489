/*
 * Stores one AgentLog row for agent 7 far in the past, points AgentStatus at a temp file listing
 * agent 7 and at an hourly interval, then runs its main on a separate thread. A writer appender on
 * the class's GENERAL log category collects the log output. The test waits until the error that
 * agent 7 has not reported appears; the 60 second timeout is what fails it otherwise.
 */
package com.cynovan.admin;

import static org.junit.Assert.assertTrue;

import com.cynovan.util.WPProperties;
import com.cynovan.util.db.TestDatabase;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.Connection;

import org.apache.log4j.Category;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class AgentStatusTest {
	/** An agent whose last check-in is older than the threshold is logged as an error. */
	@Test(timeout = 60000)
	public void logsAnAgentThatStoppedReporting() throws Exception {
		Connection connection = TestDatabase.create();
		connection.createStatement().execute("insert into AgentLog (SitePerformanceAgentNumber, LogTimeStamp, Message, SequenceNumber)"
			+ " values (7, '2000-01-01 00:00:00', 'Agent 7 finished transaction at 2000-01-01 00:00:00.000', 0)");
		File agents = File.createTempFile("agents", ".txt");
		Files.write(agents.toPath(), "7\n".getBytes());
		WPProperties.getInstance().setProperty("AgentStatusLookupFileName", agents.getPath());
		WPProperties.getInstance().setProperty("AgentStatusInterval", "3600");
		StringWriter log = new StringWriter();
		Category.getInstance(AgentStatus.class.getName() + ".GENERAL").addAppender(new WriterAppender(new SimpleLayout(), log));
		Thread main = new Thread(() -> {
			try {
				AgentStatus.main(new String[0]);
			} catch (Exception e) {
			}
		});
		// As a daemon, the thread running main cannot keep the JVM from exiting after the test
		// ends.
		main.setDaemon(true);
		main.start();
		while (!log.toString().contains("Agent '7' with cycle '0' has not reported status for")) {
			Thread.sleep(200);
		}
	}
}
