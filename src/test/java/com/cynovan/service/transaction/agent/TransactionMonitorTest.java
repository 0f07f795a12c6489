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
			String body = path.equals("/page.html") ? PAGE : path.equals("/a.gif") ? "GIF89a-small" : "GIF89a-slow-image";
			if (path.equals("/img/b.gif")) {
				try { Thread.sleep(300); } catch (InterruptedException e) { }
			}
			byte[] bytes = body.getBytes("ISO-8859-1");
			ex.sendResponseHeaders(200, bytes.length);
			OutputStream out = ex.getResponseBody();
			out.write(bytes);
			out.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private static NodeList rows(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new InputSource(new StringReader("<r>" + xml + "</r>"))).getElementsByTagName("ObjectInfo");
	}

	private static String field(NodeList rows, int i, String name) {
		return ((Element) rows.item(i)).getElementsByTagName(name).item(0).getTextContent();
	}

	@Test
	public void stepGivesRowsForPageAndImagesSummaryAndStatus() throws Exception {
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

		assertEquals(PAGE, client.getRequestAnswer(base + "/page.html", "img", 11));
		NodeList rows = rows(client.getXML());
		assertEquals(3, rows.getLength());
		assertEquals(base + "/page.html", field(rows, 0, "URL"));
		assertEquals("0", field(rows, 0, "ObjectType"));
		assertEquals(String.valueOf(PAGE.length()), field(rows, 0, "ObjectSize"));
		assertEquals(base + "/a.gif", field(rows, 1, "URL"));
		assertEquals("2", field(rows, 1, "ObjectType"));
		assertEquals("12", field(rows, 1, "ObjectSize"));
		assertEquals(base + "/img/b.gif", field(rows, 2, "URL"));
		assertEquals("17", field(rows, 2, "ObjectSize"));
		assertTrue(Long.parseLong(field(rows, 2, "DownloadTime")) >= 300);
		assertEquals("7", field(rows, 2, "AgentNumber"));
		assertEquals("12", field(rows, 2, "ViewId"));

		NodeList summary = rows(client.getSummaryXML());
		assertEquals(1, summary.getLength());
		assertEquals(String.valueOf(PAGE.length() + 12 + 17), field(summary, 0, "ObjectSize"));
		long total = Long.parseLong(field(summary, 0, "DownloadTime"));
		assertTrue(total >= 300);
		assertEquals(total, client.getTxStepDownloadTime());
		assertEquals(20, client.getEventStatus());

		client.setWarningThreshHold(100);
		client.getRequestAnswer(base + "/page.html", "img", 11);
		assertEquals(40, client.getEventStatus());
		client.setCriticalThreshHold(200);
		client.getRequestAnswer(base + "/page.html", "img", 11);
		assertEquals(60, client.getEventStatus());
	}
}
