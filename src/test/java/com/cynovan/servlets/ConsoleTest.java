/*
 * Starts the console as a separate JVM on the test classpath and a free port, with a temporary
 * registry file and a fresh test database. It then drives the console's JSP pages and servlets
 * over HTTP as a logged-in admin. The default CookieManager set before login keeps the session for
 * every later request, so all tests share one login and one database. They set up data through the
 * pages (addTransaction, AddStressTestServlet) or by writing rows into db directly, and they check
 * results by matching page text with find. The class ends by calling the exit dialog and expecting
 * exit code 0.
 */
package com.cynovan.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cynovan.util.db.TestDatabase;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The console as a user drives it: the launched program with its own web.xml, pages and servlets, on a new database. */
public class ConsoleTest
{
	static Connection db;
	static Process console;
	static String base;

	@BeforeClass
	public static void start() throws Exception
	{
		// The tests insert rows through this connection and expect the console's pages to show
		// them.
		db = TestDatabase.create();
		File registry = File.createTempFile("registry", ".properties");
		FileWriter w = new FileWriter(registry);
		// Registry entries are written as key=value lines; the install date is today in MM-dd-yyyy
		// form.
		w.write("HKEY_LOCAL_MACHINE/SOFTWARE/CynoVan/LicenseKey=eval\nHKEY_LOCAL_MACHINE/SOFTWARE/CynoVan/InstallDate="
			+ new SimpleDateFormat("MM-dd-yyyy").format(new Date()) + "\n");
		w.close();
		// Binding port 0 and closing the socket yields a port number that was free a moment ago,
		// and the console is told to use it.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		// Output and errors both go to one temporary log file rather than to a pipe that nobody
		// reads.
		console = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-Dregistry.file=" + registry,
			"-Djsql.datadir=" + System.getProperty("jsql.datadir"), "-Dglue.port=" + port, "-Djava.awt.headless=true", "com.cynovan.WPStartup")
			.redirectErrorStream(true).redirectOutput(File.createTempFile("console", ".log")).start();
		base = "http://localhost:" + port + "/console/";
		CookieHandler.setDefault(new CookieManager());
		// Polls once a second for up to 120 s; http returns an empty string while the port refuses
		// connections, so the loop goes on until the login form appears.
		for (int i = 0; i < 120 && !http("login.jsp", null).contains("password"); i++)
			Thread.sleep(1000);
		assertTrue(http("login.jsp", "username=admin&password=wrong").contains("Wrong user name or password"));
		// A successful login answers with the frameset whose content frame opens account 1 at
		// level 0, and its session cookie now sits in the default CookieManager.
		assertTrue(http("login.jsp", "username=admin&password=admin").contains("name=\"content\" src=\"GroupTabs.jsp?accountid=1&level=0\""));
	}

	/** The exit dialog ends the program. */
	@AfterClass
	public static void exit() throws Exception
	{
		try {
			// The response is not checked; only the ending of the process matters.
			http("exitDialog.jsp", null);
			assertTrue(console.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, console.exitValue());
		} finally {
			// Runs even when the wait fails, so no console process outlives the tests.
			console.destroyForcibly();
		}
	}

	/** GET (body null) or POST; the page text, error pages included. */
	static String http(String path, String body) throws Exception
	{
		try {
			// Each call opens a new connection, and the default cookie handler adds the session
			// cookie to it.
			HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
			if (body != null) {
				// A body turns the request into a POST that carries the body as form text.
				c.setDoOutput(true);
				try (OutputStream out = c.getOutputStream()) {
					out.write(body.getBytes("UTF-8"));
				}
			}
			// Responses with codes of 400 and up are read from the error stream, so error pages
			// come back as text instead of as an exception.
			try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
				return new String(in.readAllBytes(), "UTF-8");
			}
		} catch (java.net.ConnectException notYet) {
			// A refused connection reads as an empty page, which lets start() poll before the
			// console listens.
			return "";
		}
	}

	static String find(String regex, String text)
	{
		Matcher m = Pattern.compile(regex).matcher(text);
		// Fails with the pattern as its message when nothing matches; every pattern passed in
		// needs a capture group.
		assertTrue(regex, m.find());
		return m.group(1);
	}

	static int addTransaction(String name) throws Exception
	{
		String page = http("group/gAddTransaction.jsp", "name=" + name + "&description=&frequency=15&step1=Home&url1=http%3A%2F%2Flocalhost%2F"
			+ "&post1=&search1=&step2=Basket&url2=http%3A%2F%2Flocalhost%2Fbasket&post2=a%3D1&search2=");
		// The new resource id is read from the ResourceTabs link in the answer.
		return Integer.parseInt(find("ResourceTabs.jsp\\?UIResourceID=(\\d+)", page));
	}

	static void insert(String proc, Object... values) throws Exception
	{
		// One ? plus one ,? for each further value, so 3 values give "exec p ?,?,?"; with no
		// values repeat(-1) throws, so at least one value is needed.
		PreparedStatement ps = db.prepareStatement("exec " + proc + " ?" + ",?".repeat(values.length - 1));
		for (int i = 0; i < values.length; i++)
			ps.setObject(i + 1, values[i]);
		ps.execute();
		ps.close();
	}

	@Test
	public void treeListsANewTransactionAndTheAccountShowsItsEvents() throws Exception
	{
		int id = addTransaction("Shop");
		String tree = http("tree.jsp", null);
		// &amp; is how the tree writes & inside link attributes.
		assertTrue(tree.contains("folder_norm.gif'><a href='GroupTabs.jsp?accountid=1&amp;level=0' target='content'>System</a>"));
		assertTrue(tree.contains("trans_norm.gif'><a href='ResourceTabs.jsp?UIResourceID=" + id + "&amp;"));
		// The regex requires the Home view link to come before Basket in the tree.
		assertTrue(tree.matches("(?s).*view_norm.gif'><a href='viewTabs.jsp[^']*' target='content'>Home</a>.*>Basket</a>.*"));

		// The event row is written straight to the table, with severity 60 and escalation type
		// EMail.
		PreparedStatement ps = db.prepareStatement("insert into UIEventManager (UIAccountID, UIResourceID, UIResourceName, Severity, Message,"
			+ " EscalationAddress, EventTime, ScheduledTime, EscalationType) values (1, ?, 'Shop', 60, 'Page too slow', 'ops@example.com', ?, ?, 'EMail')");
		Timestamp now = new Timestamp(System.currentTimeMillis());
		ps.setInt(1, id);
		ps.setTimestamp(2, now);
		ps.setTimestamp(3, now);
		ps.execute();
		assertTrue(http("GroupTabs.jsp?accountid=1&level=0", null).contains("src=\"group/gEvents.jsp\""));
		String events = http("group/gEvents.jsp?sort=ST", null);
		assertTrue(events.contains("onclick=\"javascript: sortBy('RS', "));
		// Severity 60 with EMail is expected to show the critical e-mail icon.
		assertTrue(events.contains("src=\"../images/event/email_critical.gif\""));
		assertTrue(events.contains("Page too slow") && events.contains("Total Events: 1"));
		// The icon file itself must be served as well.
		assertEquals(200, ((HttpURLConnection) new URL(base + "images/event/email_critical.gif").openConnection()).getResponseCode());
	}

	@Test
	public void escalationRulesAreAddedUpdatedAndDeleted() throws Exception
	{
		int id = addTransaction("Rules");
		int other = addTransaction("Other");
		// Opening the resource's tabs selects that resource for the servlet calls that follow.
		http("ResourceTabs.jsp?UIResourceID=" + id + "&UIResourceClass=Transaction+Set&UIResourceName=Rules&isXmlTransaction=false&level=0", null);
		String form = "&cboStatus=60&cboHour=1&cboMinute=30&inphiddenNotificationType=email&inpEmail=ops%40example.com";
		String page = http("AddUpdateEscalationRule", "inphiddenCommand=add&inphiddenEscalationID=" + form);
		// Status 60 is listed as Critical, and hour 1 with minute 30 as "1 h 30 min".
		assertTrue(page.contains("<td>Critical</td><td>1 h 30 min</td>\n<td>email</td><td>ops@example.com</td>"));
		// The rule id is taken from the edit call whose time arguments are 1 and 30.
		String rule = find("edit\\('([^']+)', 1, 30", page);
		page = http("AddUpdateEscalationRule", "inphiddenCommand=update&inphiddenEscalationID=" + rule + form.replace("ops%40example.com", "555"));
		assertTrue(page.contains("<td>email</td><td>555</td>") && !page.contains("ops@example.com"));
		// Id 0 names no rule, so the update gives the error page instead of the rule list.
		page = http("AddUpdateEscalationRule", "inphiddenCommand=update&inphiddenEscalationID=0" + form);
		assertTrue(page.contains("<h3>Error</h3>") && !page.contains("Escalation rules"));

		http("ResourceTabs.jsp?UIResourceID=" + other + "&UIResourceClass=Transaction+Set&UIResourceName=Other&level=0", null);
		// The rules of one resource do not show under another resource.
		assertFalse(http("resource/rEscalation.jsp", null).contains("<td>555</td>"));
		http("ResourceTabs.jsp?UIResourceID=" + id + "&UIResourceClass=Transaction+Set&UIResourceName=Rules&level=0", null);
		// Delete comes as a GET with zeroed time and status fields.
		page = http("AddUpdateEscalationRule?inphiddenCommand=delete&cboHour=0&cboMinute=0&cboStatus=0&inphiddenEscalationID=" + rule, null);
		assertTrue(page.contains("Escalation rules") && !page.contains("<td>555</td>"));
	}

	@Test
	public void transactionIsCopiedIntoAStressTestThatIsScheduledAndCancelled() throws Exception
	{
		int tx = addTransaction("Load");
		// An empty name is refused with a message.
		assertTrue(http("AddStressTestServlet", "af_Name=&af_AccountID=1&af_TransactionID=" + tx).contains("Please enter a valid stress test name.<br>"));
		String page = http("AddStressTestServlet", "af_Name=Peak&af_Description=&af_AccountID=1&af_TransactionID=" + tx);
		// The link to the new stress test's schedule tab, taken without the /console/ prefix
		// because http adds base itself.
		String tabs = find("\"/console/(ResourceTabs.jsp[^\"]+tab=schedule[^\"]*)\"", page);
		assertTrue(page.contains("top.frames[\"tree\"].location.reload()"));
		assertTrue(http(tabs, null).contains("<iframe name=\"tab\" src=\"resource/rScheduleStressTest.jsp\""));
		assertTrue(http("resource/rScheduleStressTest.jsp", null).contains("<h3>Stress test schedule: Peak</h3>"));

		// Schedules 60 minutes from 09:00 on 03/10/2031 at level 2; the table shows the end time
		// 10:00 and the level name Heavy.
		page = http("ScheduleStressTestServlet", "userTimeZoneDateTime=03%2F10%2F2031+09%3A00&duration=60&level=2");
		assertTrue(page.contains("<tr><td>03/10/2031 09:00</td><td>03/10/2031 10:00</td>\n<td>60</td><td>Heavy</td>"));
		// The cancel link's stressid comes from the listed entry; afterwards the date no longer
		// appears.
		page = http("CancelStressTestServlet?stressid=" + find("stressid=([^\"]+)\"", page), null);
		assertTrue(page.contains("Stress test schedule: Peak") && !page.contains("03/10/2031"));
	}

	@Test
	public void viewChartShowsItsDataAndTheScanObjects() throws Exception
	{
		addTransaction("Chart");
		String tree = http("tree.jsp", null);
		// The Home link whose next line holds Basket, which is this transaction's first view; the
		// tree's lines end with \r\n. Entities are undone to get a usable URL.
		String view = find("<a href='(viewTabs.jsp[^']*)' target='content'>Home</a></td></tr>\r\n[^\n]*Basket", tree).replace("&amp;", "&");
		int viewID = Integer.parseInt(find("UIViewID=(\\d+)", view));
		long now = System.currentTimeMillis();
		for (int i = 1; i <= 4; i++) {
			// Row i lies i hours back with a load time of 1000 + i*100 ms, so the row four hours
			// back holds 1400 ms and shows as 1.400 seconds.
			Timestamp t = new Timestamp(now - i * 3600000L);
			insert("usp_insert_transsummarydata", i, viewID, 1, "http://localhost/", t, t, 200, 1000 + i * 100, 5000L, "127.0.0.1");
			insert("usp_insert_tascans", viewID, 1, 1, 1, t, "http://localhost/logo.gif", 300, t, 10, 40L, i);
		}
		String chart = find("src=\"(view/vChart.jsp[^\"]+)\"", http(view, null)).replace("&amp;", "&");
		// The chart link is reused with level 3, whose page is expected to list each measurement.
		String page = http(chart.replace("level=1", "level=3"), null);
		assertTrue(page.contains("<img src='../Chart?UIViewID=" + viewID + "&GMTStartDate="));
		assertTrue(page.contains("Page Load Time Data: Measurements (in seconds)") && page.contains(">1.400</a>"));
		// The Chart servlet is called with the same query from GMTStartDate on, and it must answer
		// with a JPEG.
		HttpURLConnection c = (HttpURLConnection) new URL(base + "Chart?UIViewID=" + viewID + chart.substring(chart.indexOf("&GMTStartDate"))).openConnection();
		assertEquals("image/jpeg", c.getContentType());
		// Opens the scan objects popup linked from the measurements page.
		page = http("view/" + find("popUp\\('([^']+)'\\)", page), null);
		assertTrue(page.contains("<td>http://localhost/logo.gif</td><td>0</td><td>40</td><td>300</td>"));
	}

	@Test
	public void stressViewShowsTheChartAndRowsOfARun() throws Exception
	{
		int tx = addTransaction("Spike");
		int stress = Integer.parseInt(find("UIResourceID=(\\d+)", http("AddStressTestServlet", "af_Name=Spike&af_Description=&af_AccountID=1&af_TransactionID=" + tx)));
		// Whole minutes one hour ago; for example, a current time of 10:37:25 gives 09:37:00.
		long start = (System.currentTimeMillis() / 60000 - 60) * 60000;
		// A completed three-minute run with 10 users, written straight to the log table.
		PreparedStatement ps = db.prepareStatement("insert into TAStressSchedulerLog (UIResourceID, Scheduled, StopTime, Interval, ConcurrentUsers, TestComplete) values (?, ?, ?, 60000, 10, 1)");
		ps.setInt(1, stress);
		ps.setTimestamp(2, new Timestamp(start));
		ps.setTimestamp(3, new Timestamp(start + 180000));
		ps.execute();
		// The stress test's Home view, which is marked by Stress+Step in its link.
		String view = find("<a href='(viewTabs.jsp\\?UIResourceID=" + stress + "&amp;[^']*Stress\\+Step[^']*)' target='content'>Home</a>", http("tree.jsp", null)).replace("&amp;", "&");
		int viewID = Integer.parseInt(find("UIViewID=(\\d+)", view));
		for (int i = 0; i < 3; i++) {
			Timestamp t = new Timestamp(start + i * 60000L);
			// One row per minute of the run, at minutes 0, 1 and 2.
			insert("usp_insert_transsummarydata", 0, viewID, 1, "http://localhost/", t, t, 100, 500L * (i + 1), 5000L, "127.0.0.1");
		}
		String chart = find("<a href=\"(view/vChart.jsp[^\"]+)\" target=\"tab\">", http(view, null));
		String page = http(chart, null);
		assertTrue(page.contains("&legend=1&stress=1'>"));
		// The rows must appear in order, with user counts 0, 10 and 20 against the times 0.600,
		// 1.100 and 1.600.
		assertTrue(page.matches("(?s).*Number of Users.*<td>0</td>.*>0\\.600</a>.*<td>10</td>.*>1\\.100</a>.*<td>20</td>.*>1\\.600</a>.*"));
	}

	@Test
	public void httpsServletFetchesAPageShownInItsPopup() throws Exception
	{
		assertTrue(http("HTTPSServlet", null).contains("<form action=\"/console/HTTPSServlet\""));
		// Fetches the console's own HTTPRequestReaderServlet with the query data probe=42 and asks
		// for the data to be shown.
		String page = http("HTTPSServlet", "method=get&showData=on&data=probe%3D42&url=" + URLEncoder.encode(base + "HTTPRequestReaderServlet", "UTF-8"));
		// The data is shown through the popup URL that the answer opens with window.open.
		String shown = http("HTTPSServlet?showData=" + find("window.open\\(\"/console/HTTPSServlet\\?showData=([^\"]+)\"", page), null);
		assertTrue(shown.contains("queryString=probe=42"));
		// The fetched HTML is shown with its markup escaped.
		assertTrue(shown, shown.contains("&lt;html&gt;&lt;body&gt;&lt;pre&gt;"));
	}

	/** Without the console's login the servlet fetches nothing and sends to the login page. */
	@Test
	public void httpsServletFetchesOnlyForTheLoggedInUser() throws Exception
	{
		CookieHandler cookies = CookieHandler.getDefault();
		// No cookie handler means no session cookie is sent; the saved handler is restored in
		// finally so the later tests stay logged in.
		CookieHandler.setDefault(null);
		try {
			String page = http("HTTPSServlet", "method=get&url=" + URLEncoder.encode(base + "HTTPRequestReaderServlet", "UTF-8"));
			assertFalse(page.contains("queryString="));
			// The login page is served instead of the fetched page.
			assertTrue(page.contains("password"));
		} finally {
			CookieHandler.setDefault(cookies);
		}
	}

	@Test
	public void schedulerAndCommandServletsShowTheirStatus() throws Exception
	{
		assertTrue(http("servlet/com.cynovan.service.scheduler.SchedulerServlet", null).contains("Scheduler Servlet"));
		assertTrue(http("servlet/com.cynovan.service.command.CommandServlet", null).contains("CommandServer Queue Statistics"));
	}

	/** A worker thread is killed only through a Kill link of the logged-in user's status page. */
	@Test
	public void workerThreadIsKilledOnlyThroughThePagesLink() throws Exception
	{
		String servlet = "servlet/com.cynovan.service.command.CommandServlet";
		String link = find("\\?(killthread=wq-SetStatusCommand[^\"]+)\">Kill</a>", http(servlet, null));
		// The same link fails without its token and succeeds with it.
		assertTrue(http(servlet + "?" + link.replaceAll("&token=.*", ""), null).contains("<b>Failed</b>"));
		assertTrue(http(servlet + "?" + link, null).contains("<b>Successfull</b>"));
	}
}
