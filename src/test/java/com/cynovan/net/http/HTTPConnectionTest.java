package com.cynovan.net.http;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;

public class HTTPConnectionTest {
    /** The answer of a server that echoes the request's method, query and body. */
    private static String fetch(String pathAndQuery, String method, String data) throws Exception {
        // Port 0 takes any free port, so tests cannot clash.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", exchange -> {
            // An absent query prints as "null". The trailing newline in the expected strings is
            // added by execute, since this handler writes none.
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " "
                + new String(exchange.getRequestBody().readAllBytes())).getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            StringBuffer buffer = new StringBuffer();
            new HTTPConnection("http://127.0.0.1:" + server.getAddress().getPort() + pathAndQuery, method, data).execute(buffer);
            return buffer.toString();
        } finally {
            server.stop(0);
        }
    }

    /** A GET with no data sends the query typed into the URL and hands back the answer. */
    @Test
    public void getKeepsTheUrlsQuery() throws Exception {
        assertEquals("GET a=1&b=2 \n", fetch("/page?a=1&b=2", "get", ""));
    }

    /** A GET's data joins the URL's query as one more parameter. */
    @Test
    public void getAddsDataToTheUrlsQuery() throws Exception {
        assertEquals("GET a=1&b=2 \n", fetch("/page?a=1", "get", "b=2"));
        // A leading question mark in the data gives the same URL as none.
        assertEquals("GET a=1&b=2 \n", fetch("/page?a=1", "get", "?b=2"));
    }

    /** A POST without data, as the main with two arguments makes, sends an empty body. */
    @Test
    public void postWithoutData() throws Exception {
        // "null" is the absent query, and nothing follows the last space because the body is
        // empty.
        assertEquals("POST null \n", fetch("/page", "post", null));
    }
}
