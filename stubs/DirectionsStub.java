/*
 * A stand-in for the Directions web service, for running EventsGenerator and MapBTW on a machine
 * that can't reach the real one. Start it with: java stubs/DirectionsStub.java PORT
 *
 * GET .../directions/json?origin=LAT,LNG&destination=LAT,LNG answers one route of one leg along
 * the straight line between the two points: the great-circle distance, cut into equal steps of at
 * most 2 km, each step driven at 50 km/h. A place that is not LAT,LNG gets no routes.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DirectionsStub {

	static final double EARTH_RADIUS_METERS = 6371000.0;
	static final double MAX_STEP_METERS = 2000.0;
	static final double METERS_PER_SECOND = 50 / 3.6; // 50 km/h

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", DirectionsStub::handle);
		server.start();
		System.out.println("Directions stand-in on http://localhost:" + port + "/maps/api/directions/json");
	}

	static void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		String body;
		if (!exchange.getRequestURI().getPath().endsWith("/directions/json")) {
			code = 404;
			body = "{\"routes\": [], \"status\": \"NOT_FOUND\"}";
		} else {
			Map<String, String> query = new HashMap<>();
			String rawQuery = exchange.getRequestURI().getQuery();
			for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
			double[] origin = latLng(query.get("origin"));
			double[] destination = latLng(query.get("destination"));
			body = (origin == null || destination == null)
					? "{\"routes\": [], \"status\": \"NOT_FOUND\"}"
					: route(origin, destination);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** "LAT,LNG" as two degrees, or null when it is not that. */
	static double[] latLng(String place) {
		if (place == null) {
			return null;
		}
		String[] parts = place.split(",");
		if (parts.length != 2) {
			return null;
		}
		try {
			return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Great-circle distance in meters (haversine). */
	static double distanceMeters(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]);
		double dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	static String route(double[] origin, double[] destination) {
		double total = distanceMeters(origin, destination);
		int noOfSteps = Math.max(1, (int) Math.ceil(total / MAX_STEP_METERS));
		int stepMeters = (int) Math.round(total / noOfSteps);
		int stepSeconds = (int) Math.round(stepMeters / METERS_PER_SECOND);

		StringBuilder steps = new StringBuilder();
		for (int i = 1; i <= noOfSteps; i++) {
			double fraction = (double) i / noOfSteps;
			double lat = origin[0] + (destination[0] - origin[0]) * fraction;
			double lng = origin[1] + (destination[1] - origin[1]) * fraction;
			if (i > 1) {
				steps.append(",");
			}
			steps.append(String.format(Locale.ROOT,
					"{\"end_location\": {\"lat\": %.7f, \"lng\": %.7f}, \"distance\": {\"value\": %d}, \"duration\": {\"value\": %d}}",
					lat, lng, stepMeters, stepSeconds));
		}
		return String.format(Locale.ROOT,
				"{\"routes\": [{\"legs\": [{\"distance\": {\"value\": %d}, \"duration\": {\"value\": %d}, \"steps\": [%s]}]}], \"status\": \"OK\"}",
				stepMeters * noOfSteps, stepSeconds * noOfSteps, steps);
	}
}
