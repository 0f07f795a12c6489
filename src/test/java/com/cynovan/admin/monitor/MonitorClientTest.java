/*
 * Tests the monitor server and client over real loopback sockets. One static component, whose
 * check always reports COMPONENT_OK, is registered with the singleton server before any test runs,
 * and every test queries that same server. Tests that add or remove components undo the change in
 * a finally block, so later tests still see only the shared component. Each test has a timeout so
 * that a hung socket fails the test instead of stalling the build.
 */
package com.cynovan.admin.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class MonitorClientTest {
    /**
     * Shared by every test. Its check adds no details, so the escaping test can read the first
     * detail element as its own.
     */
    static MonitoredComponent component = new MonitoredComponent("wpTestComponent") {
        public MonitorData check() {
            MonitorData md = new MonitorData(getName());
            md.setStatus(MonitorConstants.COMPONENT_OK);
            return md;
        }
    };
    static MonitorRequestServer server;

    @BeforeClass
    public static void register() throws Exception {
        // The server is a singleton, so this test class and any code in the same JVM share its
        // component list.
        server = MonitorRequestServer.getInstance();
        server.addMonitoredComponent(component);
        // Polls every 100 ms with no upper bound, so a server that never becomes active hangs the
        // class setup.
        while (!server.isActive()) {
            Thread.sleep(100);
        }
    }

    /** The monitor server answers a client with each registered component's check. */
    @Test(timeout = 60000)
    public void clientGetsTheRegisteredComponentsStatus() throws Exception {
        String status = MonitorClient.getStatus("127.0.0.1");
        // Passing the reply as the assertion message prints the whole response when the expected
        // element is missing.
        assertTrue(status, status.contains("<component name=\"" + component.getName() + "\" status=\"10090\">"));
    }

    /** A detail with quotes, angle brackets and an ampersand in its value still gives a well-formed reply. */
    @Test(timeout = 60000)
    public void detailValuesAreEscaped() throws Exception {
        MonitoredComponent detailed = new MonitoredComponent("wpDetailed") {
            public MonitorData check() {
                MonitorData md = new MonitorData(getName());
                // The value holds a quote, an ampersand and both angle brackets, which are the
                // characters that break an unescaped XML attribute.
                md.addDetail("CommandServlets", "http://localhost/a?b=\"c\"&d=<e>");
                return md;
            }
        };
        server.addMonitoredComponent(detailed);
        try {
            // Parsing throws if the reply is not well-formed, and the parser unescapes the
            // attribute, so an exact match with the raw string proves the round trip.
            Document reply = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(MonitorClient.getStatus("127.0.0.1"))));
            assertEquals("http://localhost/a?b=\"c\"&d=<e>",
                    reply.getElementsByTagName(MonitorConstants.DETAIL_TAG).item(0).getAttributes().getNamedItem("value").getNodeValue());
        } finally {
            server.removeMonitoredComponent(detailed.getName());
        }
    }

    /** With no component registered the client is told so, in a closed response. */
    @Test(timeout = 20000)
    public void clientIsAnsweredWhenNoComponentIsRegistered() throws Exception {
        Map<Object, MonitoredComponent> removed = new HashMap<>();
        // Collections.list copies the names first, so removing components does not happen while
        // the enumeration is still being walked.
        for (Object name : Collections.list(server.getMonitoredComponentNames())) {
            removed.put(name, server.removeMonitoredComponent((String) name));
        }
        try {
            String status = MonitorClient.getStatus("127.0.0.1");
            assertTrue(status, status.contains("<message>No Registered Components</message>\n</response>"));
        } finally {
            // Puts back every removed component, including the shared one, even when the assertion
            // fails.
            removed.values().forEach(server::addMonitoredComponent);
        }
    }

    /** The monitor server closes the connection once it has answered. */
    @Test(timeout = 60000)
    public void serverClosesItsEndAfterTheAnswer() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", server.getPort())) {
            // A 10-second read timeout makes a server that never closes fail with an exception
            // before the 60-second test timeout.
            socket.setSoTimeout(10000);
            socket.getOutputStream().write((MonitorConstants.MSG_GET_STATUS + "\n").getBytes());
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Skips the reply up to the end-of-message line, or to end of stream if no such line
            // comes.
            for (String line = in.readLine(); line != null && !line.equals(MonitorConstants.END_OF_MESSAGE_STR); line = in.readLine()) {
            }
            // A null after the end marker means the server closed its side; any further line would
            // fail the check.
            assertNull(in.readLine());
        }
    }

    /** The client closes its connection to a port once it has read the answer. */
    @Test(timeout = 60000)
    public void clientClosesItsConnectionAfterTheAnswer() throws Exception {
        // Binds a plain socket on the fourth monitor port. The test relies on getStatus also
        // connecting here.
        try (ServerSocket other = new ServerSocket(MonitorConstants.MONITOR_SERVER_PORTS[3])) {
            CompletableFuture<Integer> next = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = other.accept()) {
                    socket.setSoTimeout(10000);
                    // Reads only the request line, then answers with the bare end marker so the
                    // client has a complete reply.
                    new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                    socket.getOutputStream().write((MonitorConstants.END_OF_MESSAGE_STR + "\n").getBytes());
                    // Returns -1 once the client has closed its end, or -2 if the read times out
                    // or fails.
                    return socket.getInputStream().read();
                } catch (IOException e) {
                    return -2;
                }
            });
            MonitorClient.getStatus("127.0.0.1");
            assertEquals(-1, (int) next.get());
        }
    }
}
