package com.cynovan.net.http;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;

public class HTTPConnectionTest {
    /** A GET with no data sends the query typed into the URL and hands back the answer. */
    @Test
    public void getKeepsTheUrlsQuery() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", exchange -> {
            byte[] answer = exchange.getRequestURI().getQuery().getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            StringBuffer buffer = new StringBuffer();
            new HTTPConnection("http://127.0.0.1:" + server.getAddress().getPort() + "/page?a=1&b=2", "get", "").execute(buffer);
            assertEquals("a=1&b=2\n", buffer.toString());
        } finally {
            server.stop(0);
        }
    }
}
