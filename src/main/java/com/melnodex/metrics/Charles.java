/*
 * Runs Charles as a headless child process and controls it with plain HTTP GETs to the
 * control.charles host, sent through the proxy address from the configuration. The calls are meant
 * to run in order: startCharles, then Startconnection and Stopconnection around the traffic to
 * capture, then stopCharles. The static process handle links the first and last calls. Each
 * control call opens a new connection, and only Stopconnection uses the response body.
 */
package com.melnodex.metrics;

import com.melnodex.entrypoint.EntryPoint;
import com.melnodex.entrypoint.PropertyLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

/* Drives Charles Proxy headless through its web interface, requested through the proxy itself */
public class Charles {
	private static final Logger LOGGER = Logger.getLogger(Charles.class);
	/**
	 * Set by startCharles and waited on by stopCharles, so stopCharles without an earlier start
	 * fails on a null handle.
	 */
	private static Process charles;

	public static void startCharles() throws IOException {
		System.out.println("starting charles");
		LOGGER.info("starting charles");
		// inheritIO sends the child's output to this JVM's console.
		charles = new ProcessBuilder(PropertyLoader.getInstance().charleslocation, "-headless").inheritIO().start();
	}

	public static void Startconnection() throws IOException {
		// Clearing before recording keeps earlier traffic out of the exported session.
		control("session/clear");
		control("recording/start");
	}

	/* stops recording and saves the recorded session into the request folder */
	public static void Stopconnection() throws IOException {
		control("recording/stop");
		String session = EntryPoint.rootFolder + File.separator + EntryPoint.requestId + "_charles.har";
		// The export-har response bytes become the file; Files.write replaces any earlier file
		// with the same request id.
		Files.write(Paths.get(session), control("session/export-har"));
		LOGGER.info("charles session saved in " + session);
	}

	public static void stopCharles() throws IOException, InterruptedException {
		control("quit");
		// Blocks until the process exits after the quit command.
		charles.waitFor();
	}

	private static byte[] control(String command) throws IOException {
		String[] address = PropertyLoader.getInstance().charles.split(":");
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(address[0], Integer.parseInt(address[1])));
		try (InputStream in = new URL("http://control.charles/" + command).openConnection(proxy).getInputStream()) {
			return in.readAllBytes();
		}
	}
}
