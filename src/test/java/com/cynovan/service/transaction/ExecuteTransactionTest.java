/*
 * Runs a transaction parsed from XML against a local HTTP server that counts its requests. It also
 * checks how ExecBridge.jsFunction_getVarValue pulls a named input's value out of page text. The
 * first test loads the properties before it builds the transaction.
 */
package com.cynovan.service.transaction;

import static org.junit.Assert.assertEquals;

import com.cynovan.service.transaction.base.ExecBridge;
import com.cynovan.util.WPProperties;
import com.sun.net.httpserver.HttpServer;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ExecuteTransactionTest {
	/** A transaction sent without a RetryCount attribute runs its steps. */
	@Test
	public void transactionWithoutRetryCountRuns() throws Exception {
		WPProperties.getInstance().load();
		AtomicInteger hits = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			hits.incrementAndGet();
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("ok".getBytes());
			ex.close();
		});
		server.start();
		try {
			// The transaction element carries no retrycount attribute; its action script calls
			// tx.httpGet(1), which is expected to fetch step 1's URL on the local server.
			String xml = "<transaction resourceid=\"1\" warningthreshhold=\"10000\" criticalthreshhold=\"20000\" requestid=\"0\">"
				+ "<profile><name>t</name><action>tx.httpGet(1)</action></profile>"
				+ "<item step_id=\"1\"><url>http://127.0.0.1:" + server.getAddress().getPort() + "/</url><viewid>1</viewid><data/><match/></item>"
				+ "</transaction>";
			Node node = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
			new ExecuteTransaction(node, new ExecuteTransaction(node)).run();
			// Exactly one request shows that the step ran, and ran only once.
			assertEquals(1, hits.get());
		} finally {
			server.stop(0);
		}
	}

	/** getVarValue gives the field's value, or "Error" when the field or its quoted value is not on the page. */
	@Test
	public void varValueOfAMissingFieldIsError() {
		ExecBridge tx = new ExecBridge();
		// A quoted name and value come back as the pair name=value.
		assertEquals("a=1", tx.jsFunction_getVarValue("<input name=\"a\" value=\"1\">", "a"));
		assertEquals("Error", tx.jsFunction_getVarValue("<input name=\"a\" value=\"1\">", "b"));
		// Unquoted attributes are not matched, even though a field named a is on the page.
		assertEquals("Error", tx.jsFunction_getVarValue("<input name=a value=1>", "a"));
	}
}
