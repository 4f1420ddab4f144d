/*
 * Checks how getConnIps treats each HTTP status. Each test opens a fresh TestServer scripted with
 * status codes and calls getConnIps with a retry limit of 2. It then checks the list or exception
 * returned and how many requests the server counted. A 200 must yield the connection at index 0
 * and its body stream at index 1.
 */
package com.welvito.ws.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** ReaderInputStream.getConnIps and MapBTW.getConnIps, its copy, against a server on localhost. */
class ConnIpsTest {

	/**
	 * TestServer picks its answer by request count and ignores the query, so these fixed points
	 * only need to make a valid URL.
	 */
	static URL url(TestServer server) throws Exception {
		return new URL(server.url + "?origin=1.5,2.5&destination=3.5,4.5");
	}

	@Test
	void okGivesConnectionAndBody() throws Exception {
		try (TestServer server = new TestServer("hello", 200)) {
			List<Object> connIps = ReaderInputStream.getConnIps(url(server), 2, new Properties());

			assertEquals(200, ((HttpURLConnection) connIps.get(0)).getResponseCode());
			// The server sends "hello" with no newline, so inputStreamToStr is expected to end
			// each line it reads with one.
			assertEquals("hello\n", ReaderInputStream.inputStreamToStr((InputStream) connIps.get(1)));
			assertEquals(1, server.hits.get());
		}
	}

	@Test
	void serverErrorIsTriedAgain() throws Exception {
		// The first request gets 500 and the second 200, so two hits mean exactly one retry.
		try (TestServer server = new TestServer("hello", 500, 200)) {
			List<Object> connIps = ReaderInputStream.getConnIps(url(server), 2, new Properties());

			assertEquals("hello\n", ReaderInputStream.inputStreamToStr((InputStream) connIps.get(1)));
			assertEquals(2, server.hits.get());
		}
	}

	@Test
	void badRequestIsAskedOnce() throws Exception {
		try (TestServer server = new TestServer("bad", 400)) {
			assertThrows(RuntimeException.class, () -> ReaderInputStream.getConnIps(url(server), 2, new Properties()));
			assertEquals(1, server.hits.get());
		}
		try (TestServer server = new TestServer("bad", 400)) {
			assertThrows(RuntimeException.class, () -> MapBTW.getConnIps(url(server), 2, null));
			assertEquals(1, server.hits.get());
		}
	}

	@Test
	void notFoundIsAskedMaxRetriesTimes() throws Exception {
		try (TestServer server = new TestServer("none", 404)) {
			RuntimeException e = assertThrows(RuntimeException.class,
					() -> ReaderInputStream.getConnIps(url(server), 2, new Properties()));
			assertTrue(e.getMessage().contains("responseCode=404"), e.getMessage());
			// Two hits, the retry limit, where a 400 gave one: a 404 is tried again until the
			// limit runs out, then fails with its code in the message.
			assertEquals(2, server.hits.get());
		}
		try (TestServer server = new TestServer("none", 404)) {
			RuntimeException e = assertThrows(RuntimeException.class, () -> MapBTW.getConnIps(url(server), 2, null));
			assertTrue(e.getMessage().contains("responseCode=404"), e.getMessage());
			assertEquals(2, server.hits.get());
		}
	}
}
