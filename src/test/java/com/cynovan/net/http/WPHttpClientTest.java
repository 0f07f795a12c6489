/*
 * Checks WPHttpClient against in-process HTTP and HTTPS servers from the JDK that answer with the
 * request's path. One test shows a relative URL resolved against the folder of the previous page.
 * Another shows that a request that times out does not spoil the next request on the same client.
 * A third shows that a self-signed certificate is refused, and that WPHostnameVerifier rejects a
 * certificate trusted for localhost when the server is reached as 127.0.0.1.
 */
package com.cynovan.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cynovan.util.exception.WPCustomerException;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

public class WPHttpClientTest {
	/** Answers with the request's path; "/slow" answers after 400 ms. */
	private static final HttpHandler ECHO = ex -> {
		// The 400 ms pause is twice the 200 ms timeout given to the client in the slow-request
		// test, so that request runs past its timeout.
		if (ex.getRequestURI().getPath().equals("/slow")) {
			try { Thread.sleep(400); } catch (InterruptedException e) { }
		}
		byte[] answer = ex.getRequestURI().getPath().getBytes();
		ex.sendResponseHeaders(200, answer.length);
		ex.getResponseBody().write(answer);
		ex.close();
	};

	/**
	 * Binds the echo handler to every path and returns only the part after the scheme, so callers
	 * can prefix http or https.
	 */
	private static String serve(HttpServer server) {
		server.createContext("/", ECHO);
		server.start();
		return "://localhost:" + server.getAddress().getPort();
	}

	/** A relative URL is taken from the folder of the page fetched before it. */
	@Test
	public void relativeUrlFollowsTheCurrentPage() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http" + serve(server);
		try {
			WPHttpClient client = new WPHttpClient("client");
			assertEquals("/dir/a.html", client.getRequestAnswer("GET", base + "/dir/a.html", "", null));
			// b.html has no scheme and no leading slash, so it resolves against /dir/ from the
			// page fetched before it, giving /dir/b.html.
			assertEquals("/dir/b.html", client.getRequestAnswer("GET", "b.html", "", null));
		} finally {
			server.stop(0);
		}
	}

	/** A request slower than the client's timeout does not fail the good requests after it. */
	@Test
	public void slowRequestDoesNotFailTheNext() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http" + serve(server);
		try {
			// a first request with the default timeout, so the JVM's socket read timeout is not the short one below
			new WPHttpClient("warm").getRequestAnswer("GET", base + "/warm", "", null);
			// This client has a 200 ms timeout and no retries, so /slow is tried once; the test
			// only requires the /fast request after it to succeed.
			WPHttpClient client = new WPHttpClient("client", 200);
			client.setRetryCount(0);
			client.getRequestAnswer("GET", base + "/slow", "", null);
			assertEquals("/fast", client.getRequestAnswer("GET", base + "/fast", "", null));
		} finally {
			server.stop(0);
		}
	}

	/** A TLS server for localhost with a new self-signed certificate, and that certificate's key store. */
	private static HttpsServer tlsServer(KeyStore keys) throws Exception {
		// Only the unique name is wanted, so the empty file is removed before keytool creates the
		// store at that path.
		File file = File.createTempFile("tls", ".p12");
		file.delete();
		// The certificate names only localhost and is valid for two days; waitFor blocks until
		// keytool has finished writing the store.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA",
			"-dname", "CN=localhost", "-ext", "san=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
			"-keystore", file.getPath(), "-storepass", "secret").inheritIO().start().waitFor();
		keys.load(new FileInputStream(file), "secret".toCharArray());
		// Once the store is loaded into keys, the file is not needed; the caller keeps the same
		// KeyStore and later builds a trust store from it.
		file.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keys, "secret".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source take the defaults; the server only has to
		// present its own key.
		context.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		return server;
	}

	/** A self-signed certificate is refused, and so is a trusted one for another name. */
	@Test
	public void untrustedOrOtherNamesCertificateIsRefused() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		HttpsServer server = tlsServer(keys);
		String base = "https" + serve(server);
		try {
			WPHttpClient client = new WPHttpClient("client");
			client.setRetryCount(0);
			try {
				client.getRequestAnswer("GET", base + "/a", "", null);
				fail("self-signed certificate accepted");
			} catch (WPCustomerException expected) {
			}

			// A trust manager built from the server's own store trusts the self-signed
			// certificate, so the only check left that can fail is the host name.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keys);
			SSLContext trusting = SSLContext.getInstance("TLS");
			trusting.init(null, tmf.getTrustManagers(), null);
			// The same server is reached by IP address, while the certificate names only
			// localhost.
			HttpsURLConnection c = (HttpsURLConnection) new URL(base.replace("localhost", "127.0.0.1") + "/a").openConnection();
			c.setSSLSocketFactory(trusting.getSocketFactory());
			c.setHostnameVerifier(new WPHostnameVerifier());
			try {
				c.getResponseCode();
				fail("certificate for localhost accepted for 127.0.0.1");
			} catch (IOException expected) {
				// The message must mention the host name, which tells this refusal apart from a
				// trust failure.
				assertTrue(expected.getMessage(), expected.getMessage().contains("hostname"));
			}
		} finally {
			server.stop(0);
		}
	}
}
