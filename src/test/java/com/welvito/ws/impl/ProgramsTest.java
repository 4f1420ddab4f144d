/*
 * Runs each program's main with its settings as system properties and System.out captured. It then
 * checks the query that reached TestServer, the number of printed lines and the first event. ROUTE
 * gives steps of 30 s and 16 s, so each line count follows from how many whole intervals a program
 * fits into each step.
 */
package com.welvito.ws.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/** Each program's main against a Directions service on localhost, as ApiUrl points it there. */
class ProgramsTest {

	// One leg of a 30 s step and a 16 s step.
	static final String ROUTE = JSonUtilTest.directions(JSonUtilTest.leg(1500, 46,
			JSonUtilTest.step(12.9594667, 77.6045667, 1000, 30), JSonUtilTest.step(12.9352, 77.6245, 500, 16)));

	/**
	 * System.out is swapped for a buffer and restored in finally, so a failing main or assertion
	 * still leaves the console output as it was.
	 */
	static String[] run(Consumer<String[]> main, String vehicleNo) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try (TestServer server = new TestServer(ROUTE, 200)) {
			System.setProperty("ApiUrl", server.url);
			// a place given percent-encoded reaches the service as given
			System.setProperty("From", "MG%20Road%2C%20Bangalore");
			System.setProperty("To", "12.9352,77.6245");
			System.setProperty("Tenant", "acme");
			System.setProperty("VehicleNo", vehicleNo);
			System.setProperty("TravelDate", "2026/12/17 08:00");
			System.setProperty("TripNo", "T1");
			System.setProperty("Oil", "100");
			System.setProperty("Weight", "50");
			// Autoflush makes every println land in the buffer before it is read.
			System.setOut(new PrintStream(printed, true));
			main.accept(new String[0]);
			// server.query is the raw query, so the escapes are compared exactly.
			assertEquals("origin=MG%20Road%2C%20Bangalore&destination=12.9352,77.6245", server.query);
		} finally {
			System.setOut(out);
		}
		return printed.toString().split("\n");
	}

	static void assertFirst(String line, String vehicleNo, int seconds, double oil, double weight) throws Exception {
		JsonObject event = JsonParser.parseString(line).getAsJsonObject();
		// Parsing the TravelDate text with the same pattern gives the start that event times are
		// offset from.
		long start = new SimpleDateFormat("yyyy/MM/dd HH:mm").parse("2026/12/17 08:00").getTime();
		assertEquals("T1", event.get("TNo").getAsString());
		assertEquals(vehicleNo, event.get("VNo").getAsString());
		assertEquals(start + seconds * 1000L, JSonUtilTest.time(event));
		assertEquals(oil, event.get("Oil").getAsDouble(), 1e-6);
		assertEquals(weight, event.get("Weight").getAsDouble(), 1e-6);
		assertEquals(1000 * 0.00062137, event.get("Mile").getAsDouble(), 1e-9);
	}

	@Test
	void eventsGeneratorPrintsAnEventEvery5Seconds() throws Exception {
		String[] lines = run(EventsGenerator::main, "KA01AB1234");

		// 30 / 5 + 16 / 5 = 6 + 3, since the leftover 1 s of each step yields no event.
		assertEquals(30 / 5 + 16 / 5, lines.length);
		assertFirst(lines[0], "KA01AB1234", 5, 99, 50 - 0.0007489);
	}

	@Test
	void mapBTWPrintsAnEventEvery15Seconds() throws Exception {
		String[] lines = run(MapBTW::main, "1234");

		assertEquals(30 / 15 + 16 / 15, lines.length);
		// Oil 499 and weight 100 less one step's share, rather than the 100 and 50 set above, show
		// that MapBTW starts from figures of its own.
		assertFirst(lines[0], "1234", 15, 499, 100 - 0.0007489);
	}
}
