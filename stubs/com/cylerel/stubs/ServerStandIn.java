/*
 * Serves the licence refusal, version text and package over loopback HTTP on a free port.
 */
package com.cylerel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the maker's licence server and update server (they can't be had here), one HTTP
 * server on loopback. The licence server always refuses: it answers "R1", the app's "no licence
 * for this device". The update server serves its version text ("version|package|address") and the
 * package file it names.
 */
public class ServerStandIn
{
	private final HttpServer server;
	public final List<String> licenceRequests = new CopyOnWriteArrayList<String>();
	public volatile String version = "2.2.0";
	public final byte[] packageFile = "stand-in package".getBytes(StandardCharsets.US_ASCII);

	public ServerStandIn() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/license", exchange -> {
			licenceRequests.add(exchange.getRequestURI().getQuery());
			answer(exchange, "R1".getBytes(StandardCharsets.US_ASCII));
		});
		server.createContext("/version.txt", exchange -> answer(exchange,
				(version + "|TachoDroid-" + version + ".apk|" + base() + "/TachoDroid-" + version + ".apk").getBytes(StandardCharsets.US_ASCII)));
		// The context matches by path prefix, so any file name starting TachoDroid- gets the same
		// package bytes.
		server.createContext("/TachoDroid-", exchange -> answer(exchange, packageFile));
		server.start();
	}

	public String base()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The licence server address in the app's form: device ID and confirmation flag filled in. */
	public String licenceUrl()
	{
		return base() + "/license?device=%s&confirm=%d";
	}

	public String updateUrl()
	{
		return base() + "/version.txt";
	}

	public void stop()
	{
		server.stop(0);
	}

	private static void answer(HttpExchange exchange, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
