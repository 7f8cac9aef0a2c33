/*
 * Starts a local HTTP server, then starts Charles and records while a page is fetched through its
 * proxy. It checks that the saved session <rootFolder>/<requestId>_charles.har holds both the
 * request path and the response body.
 */
package com.melnodex.metrics;

import static org.junit.Assert.assertTrue;

import com.melnodex.entrypoint.EntryPoint;
import com.melnodex.entrypoint.PropertyLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CharlesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theSavedSessionHoldsARequestSentThroughTheProxyWhileRecording() throws Exception {
		// Port 0 takes any free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// The length 5 matches the five bytes of "hello".
			exchange.sendResponseHeaders(200, 5);
			exchange.getResponseBody().write("hello".getBytes());
			exchange.close();
		});
		server.start();
		EntryPoint.rootFolder = tmp.getRoot().getPath();
		EntryPoint.requestId = "CHARLES1";
		// The charles property has the form host:port.
		String[] address = PropertyLoader.getInstance().charles.split(":");
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(address[0], Integer.parseInt(address[1])));
		try {
			Charles.startCharles();
			// Waits charlesLoadTime milliseconds so Charles is up before recording starts.
			Thread.sleep(Long.parseLong(PropertyLoader.getInstance().charlesLoadTime));
			Charles.Startconnection();
			try (InputStream in = new URL("http://localhost:" + server.getAddress().getPort() + "/recorded?page=1")
					.openConnection(proxy).getInputStream()) {
				in.readAllBytes();
			}
			// Recording stops before Charles is shut down; the finally block stops Charles and the
			// server even when a step throws.
			Charles.Stopconnection();
		} finally {
			Charles.stopCharles();
			server.stop(0);
		}
		String session = Files.readString(new File(tmp.getRoot(), "CHARLES1_charles.har").toPath());
		// The session text is the failure message, so a failing run shows what was saved.
		assertTrue(session, session.contains("/recorded?page=1"));
		assertTrue(session, session.contains("hello"));
	}
}
