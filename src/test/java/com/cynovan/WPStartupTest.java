/*
 * Launches the program's startup class in a child JVM on the test's own class path, with a licence
 * file in a temporary file whose install date lies a given number of days back, and checks how far
 * the child gets. A trial begun 50 days ago must make the child exit with status 1 within two
 * minutes. A trial begun 3 days ago must keep the child alive until the console login page answers
 * 200 on a free port.
 */
package com.cynovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The launcher as a user starts it: licence check, then the console web application. */
public class WPStartupTest
{
	private Process start(int daysAgo, int port) throws Exception
	{
		File registry = File.createTempFile("registry", ".properties");
		registry.deleteOnExit();
		// daysAgo times 86400000L is computed in long, so 50 days (4,320,000,000 ms) cannot
		// overflow an int; the date is written month-day-year.
		String date = new SimpleDateFormat("MM-dd-yyyy").format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
		FileWriter w = new FileWriter(registry);
		w.write("HKEY_LOCAL_MACHINE/SOFTWARE/CynoVan/LicenseKey=eval\nHKEY_LOCAL_MACHINE/SOFTWARE/CynoVan/InstallDate=" + date + "\n");
		w.close();
		ProcessBuilder pb = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
			"-Dregistry.file=" + registry, "-Djsql.datadir=" + registry.getParent(), "-Dglue.port=" + port, "-Djava.awt.headless=true", "com.cynovan.WPStartup");
		// The child's output and errors both go to a temp log file, so nothing has to read its
		// pipes.
		pb.redirectErrorStream(true).redirectOutput(File.createTempFile("wpstartup", ".log"));
		return pb.start();
	}

	@Test
	public void expiredTrialEndsTheProgram() throws Exception
	{
		Process p = start(50, 0);
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		assertEquals(1, p.exitValue());
	}

	@Test
	public void trialWithinThirtyDaysStartsTheConsole() throws Exception
	{
		// Binding port 0 and closing the socket yields a port that is free at this moment, which
		// is passed to the child as its web port.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		Process p = start(3, port);
		try {
			int code = 0;
			// Polls once a second for up to 120 tries. A refused connection while the server
			// starts is swallowed and leaves code unchanged, and a child that has died fails the
			// test at once.
			for (int i = 0; i < 120 && code != 200; i++) {
				Thread.sleep(1000);
				assertTrue(p.isAlive());
				try {
					HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/console/login.jsp").openConnection();
					code = c.getResponseCode();
				} catch (java.io.IOException notYet) {
				}
			}
			assertEquals(200, code);
		} finally {
			p.destroyForcibly();
		}
	}
}
