/*
 * Drives WPHttpClient against a local HTTP server whose pages reference images and frames. It then
 * parses the per-object rows of getXML and the totals of getSummaryXML. Each test builds a fresh
 * client with fixed agent, resource, view and thresholds. getRequestAnswer fetches a page and its
 * embedded objects of the given tag kind, and afterwards the XML and the event status reflect that
 * step. The server slows /img/b.gif by 300 ms, answers /missing.gif with 404, and serves fake
 * image bytes for every path it does not name.
 */
package com.cynovan.service.transaction.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cynovan.net.http.WPHttpClient;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TransactionMonitorTest {
	private static final String PAGE = "<html><body><img src=\"a.gif\"><img src=\"/img/b.gif\"></body></html>";
	private HttpServer server;
	private String base;

	@Before
	public void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// Any other path, /img/b.gif and /missing.gif included, gets the 17-byte
			// "GIF89a-slow-image" body; /a.gif gets the 12-byte "GIF89a-small".
			String body = path.equals("/page.html") ? PAGE : path.equals("/a.gif") ? "GIF89a-small" : "GIF89a-slow-image";
			if (path.startsWith("/frame")) // frame1.html and frame2.html frame each other
				body = "<frameset><frame src=\"frame" + (path.equals("/frame1.html") ? 2 : 1) + ".html\"></frameset>";
			if (path.equals("/broken.html"))
				body = "<html><img src=\"missing.gif\"><img src=\"img/b.gif?1\"><img src=\"img/b.gif?2\"><img src=\"img/b.gif?3\">"
					+ "<img src=\"img/b.gif?4\"><img src=\"img/b.gif?5\"></html>";
			if (path.equals("/img/b.gif")) {
				// The check is on the path only, so b.gif?1 to ?5 are all slowed as well.
				try { Thread.sleep(300); } catch (InterruptedException e) { }
			}
			// ISO-8859-1 gives one byte per character, so each ObjectSize equals the string
			// length.
			byte[] bytes = body.getBytes("ISO-8859-1");
			ex.sendResponseHeaders(path.equals("/missing.gif") ? 404 : 200, bytes.length);
			OutputStream out = ex.getResponseBody();
			out.write(bytes);
			out.close();
		});
		// A pooled executor lets the server answer several requests at once instead of one after
		// another.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * The fragment holds several sibling ObjectInfo elements, so it is wrapped in one root element
	 * before parsing.
	 */
	private static NodeList rows(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new InputSource(new StringReader("<r>" + xml + "</r>"))).getElementsByTagName("ObjectInfo");
	}

	private static String field(NodeList rows, int i, String name) {
		return ((Element) rows.item(i)).getElementsByTagName(name).item(0).getTextContent();
	}

	private static WPHttpClient client() {
		Properties props = new Properties();
		props.setProperty("AgentNumber", "7");
		props.setProperty("SequenceNumber", "3");
		WPHttpClient client = new WPHttpClient("client", true);
		client.setProperties(props);
		client.updateDB = true;
		client.setTimeStamp(new Date());
		client.setResourceID(11);
		client.setViewID(12);
		client.setWarningThreshHold(10000);
		client.setCriticalThreshHold(20000);
		return client;
	}

	@Test
	public void stepGivesRowsForPageAndImagesSummaryAndStatus() throws Exception {
		WPHttpClient client = client();

		assertEquals(PAGE, client.getRequestAnswer(base + "/page.html", "img", 11));
		NodeList rows = rows(client.getXML());
		assertEquals(3, rows.getLength());
		assertEquals(base + "/page.html", field(rows, 0, "URL"));
		assertEquals("0", field(rows, 0, "ObjectType"));
		// The page itself is row 0; relative a.gif resolves against the page's directory and
		// root-relative /img/b.gif against the host.
		assertEquals(String.valueOf(PAGE.length()), field(rows, 0, "ObjectSize"));
		assertEquals(base + "/a.gif", field(rows, 1, "URL"));
		assertEquals("2", field(rows, 1, "ObjectType"));
		assertEquals("12", field(rows, 1, "ObjectSize"));
		assertEquals(base + "/img/b.gif", field(rows, 2, "URL"));
		assertEquals("17", field(rows, 2, "ObjectSize"));
		// At least 300 ms, because the server sleeps before answering b.gif.
		assertTrue(Long.parseLong(field(rows, 2, "DownloadTime")) >= 300);
		assertEquals("7", field(rows, 2, "AgentNumber"));
		assertEquals("12", field(rows, 2, "ViewId"));

		NodeList summary = rows(client.getSummaryXML());
		assertEquals(1, summary.getLength());
		// The sum of the three rows: the page length plus 12 plus 17.
		assertEquals(String.valueOf(PAGE.length() + 12 + 17), field(summary, 0, "ObjectSize"));
		long total = Long.parseLong(field(summary, 0, "DownloadTime"));
		assertTrue(total >= 300);
		assertEquals(total, client.getTxStepDownloadTime());
		// A load time of at least 300 ms under a 10000 ms warning threshold gives status 20.
		assertEquals(20, client.getEventStatus());

		// Lowering the warning threshold to 100 ms, below the 300 ms load time, moves the status
		// to 40; a 200 ms critical threshold then gives 60.
		client.setWarningThreshHold(100);
		client.getRequestAnswer(base + "/page.html", "img", 11);
		assertEquals(40, client.getEventStatus());
		client.setCriticalThreshHold(200);
		client.getRequestAnswer(base + "/page.html", "img", 11);
		assertEquals(60, client.getEventStatus());
	}

	/** Two pages that frame each other are each read once. */
	@Test
	public void framesThatFrameEachOtherAreReadOnce() throws Exception {
		WPHttpClient client = client();
		client.getRequestAnswer(base + "/frame1.html", "frame", 11);
		// The cycle of frames must end, and a single row results.
		assertEquals(1, rows(client.getXML()).getLength());
	}

	/** An object that fails to load (-32000) does not move the start times of the objects after it. */
	@Test
	public void failedObjectLeavesLaterStartTimes() throws Exception {
		WPHttpClient client = client();
		client.getRequestAnswer(base + "/broken.html", "img", 11);
		NodeList rows = rows(client.getXML());
		assertEquals(7, rows.getLength());
		// Row 1 is missing.gif, the object served with 404.
		assertEquals("-32000", field(rows, 1, "DownloadTime"));
		for (int i = 0; i < rows.getLength(); i++)
			assertTrue(field(rows, i, "ObjectStartTime").compareTo(field(rows, i, "ObjectTimeStamp")) >= 0);
	}
}
