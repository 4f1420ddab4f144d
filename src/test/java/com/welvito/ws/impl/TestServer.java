package com.welvito.ws.impl;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HttpServer on localhost that answers the n-th request with the n-th of its status codes, the
 * last one again for every later request, and always the same body; it keeps the last query.
 */
class TestServer implements AutoCloseable {

	final AtomicInteger hits = new AtomicInteger();
	volatile String query;
	final String url;
	private final HttpServer server;

	TestServer(String body, int... codes) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			query = exchange.getRequestURI().getRawQuery();
			int code = codes[Math.min(hits.getAndIncrement(), codes.length - 1)];
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(code, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		url = "http://localhost:" + server.getAddress().getPort() + "/maps/api/directions/json";
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
