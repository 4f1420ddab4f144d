/*
 * Builds a small Directions answer from string helpers, feeds it to JSonUtil.getEvents and parses
 * the newline-separated JSON events appended to the buffer. The expected values trace the rules: a
 * step yields one event per whole 5 seconds, and times advance in 5-second ticks across steps.
 * Fuel per step is meters / 10000 litres but at least 1. Each leg restarts time, fuel, weight and
 * distance from the given start.
 */
package com.welvito.ws.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

class JSonUtilTest {

	static String step(double lat, double lng, int meters, int seconds) {
		return "{'end_location':{'lat':" + lat + ",'lng':" + lng + "},'distance':{'value':" + meters
				+ "},'duration':{'value':" + seconds + "}}";
	}

	static String leg(int meters, int seconds, String... steps) {
		return "{'distance':{'value':" + meters + "},'duration':{'value':" + seconds + "},'steps':["
				+ String.join(",", steps) + "]}";
	}

	/** A Directions answer of one route with the given legs. */
	static String directions(String... legs) {
		// The helpers write single quotes to avoid escaping, and this turns them into the double
		// quotes JSON needs.
		return ("{'routes':[{'legs':[" + String.join(",", legs) + "]}],'status':'OK'}").replace('\'', '"');
	}

	static long time(JsonObject event) throws Exception {
		// Time holds text with a zone offset, so parsing it back to milliseconds lets it be
		// compared with timestamp.
		return new SimpleDateFormat("yyyy/MM/dd'T'HH:mm:ssZ").parse(event.get("Time").getAsString()).getTime();
	}

	static void assertEvent(JsonObject event, long time, double oil, double weight, int meters) throws Exception {
		assertEquals(time, time(event));
		assertEquals(time, event.get("timestamp").getAsLong());
		assertEquals(oil, event.get("Oil").getAsDouble(), 1e-6);
		assertEquals(weight, event.get("Weight").getAsDouble(), 1e-6);
		// Mile is the leg's meters so far times 0.00062137, the meters-to-miles factor.
		assertEquals(meters * 0.00062137, event.get("Mile").getAsDouble(), 1e-9);
	}

	@Test
	void eventsEvery5SecondsWithFuelWeightAndMetersPerLeg() throws Exception {
		String json = directions(
				leg(29500, 23,
						step(12.5, 77.25, 3500, 14), // 2 events, 0.35 l raised to 1 l
						step(12.6, 77.35, 25000, 4), // no event, yet 2.5 l and 25 000 m count
						step(12.7, 77.45, 1000, 5)), // 1 event
				leg(2000, 10, step(13.0, 78.0, 2000, 10))); // starts again: 2 events
		Date start = new Date(1797494400000L);
		StringBuffer strb = new StringBuffer();

		JSonUtil.getEvents("acme", "KA01", "T7", 100, 50, strb, start, json);

		String[] lines = strb.toString().split("\n");
		// The first leg gives 2 + 0 + 1 events and the second gives 2.
		assertEquals(5, lines.length);
		JsonObject[] events = new JsonObject[lines.length];
		for (int i = 0; i < lines.length; i++) {
			events[i] = JsonParser.parseString(lines[i]).getAsJsonObject();
		}
		long t = start.getTime();
		assertEquals("T7", events[0].get("TNo").getAsString());
		assertEquals("KA01", events[0].get("VNo").getAsString());
		assertEquals("acme", events[0].get("deploymentId").getAsString());
		assertEquals(12.5, events[0].get("Lat").getAsDouble());
		assertEvent(events[0], t + 5000, 99, 50 - 0.0007489, 3500);
		assertEvent(events[1], t + 10000, 99, 50 - 0.0007489, 3500);
		assertEquals(12.7, events[2].get("Lat").getAsDouble());
		// Fuel used is 1 + 2.5 + 1 = 4.5 litres, so oil is 95.5 and weight falls by 4.5 times
		// 0.0007489. The meters are 3500 + 25000 + 1000 = 29500.
		assertEvent(events[2], t + 15000, 95.5, 50 - 4.5 * 0.0007489, 29500);
		assertEvent(events[3], t + 5000, 99, 50 - 0.0007489, 2000);
		assertEvent(events[4], t + 10000, 99, 50 - 0.0007489, 2000);
	}
}
