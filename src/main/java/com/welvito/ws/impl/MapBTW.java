/*
 * Command-line simulator that turns a driving route into a stream of vehicle telemetry lines. main
 * reads its settings from system properties, requests the route from a directions service through
 * getConnIps (which relies on getConn's retry loop), reads the body into a string and parses it
 * with Gson. It walks routes, legs and steps, and each step goes through genearatEvent. That
 * method draws down oil and weight, adds the step's meters and writes one event per full 15
 * seconds of step time through constructJSONString into a shared buffer. The buffer is printed to
 * standard output, one JSON object per line.
 */
package com.welvito.ws.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class MapBTW {

	/**
	 * Reads the whole stream line by line and adds a newline after every line, including the last
	 * one. It always closes the stream. A read error is printed, and whatever was read before it
	 * is returned.
	 */
	private static String inputStreamToStr(InputStream in) {

		if (in == null) {
			return null;
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		String line = null;

		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	/**
	 * Each resource has its own try block, so a failing close still lets the disconnect run.
	 */
	public static void closeAndDisconnectIgnoreExcep(InputStream ips, HttpURLConnection conn) {

		try {
			if (ips != null) {
				ips.close();
			}
		} catch (Exception ignore) {
		}

		try {
			if (conn != null) {
				conn.disconnect();
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * Decodes the stream as UTF-8 in 64-char chunks until read returns -1. It does not close the
	 * stream; getConn uses it to drain error bodies.
	 */
	public static String slurp(final InputStream in) throws IOException {
		final StringBuilder out = new StringBuilder();
		final InputStreamReader reader = new InputStreamReader(in, "utf8");
		final char[] readBuffer = new char[64];
		int readCount = 0;
		do {
			readCount = reader.read(readBuffer);
			if (readCount > 0)
				out.append(readBuffer, 0, readCount);
		} while (readCount != -1);
		return out.toString();
	}

	/**
	 * Returns null both for null input and for a malformed address, so callers cannot tell the two
	 * apart.
	 */
	public static URL createURL(String url_str) {
		if (url_str == null) {
			return null;
		}

		URL url = null;

		try {
			url = new URL(url_str);
		} catch (MalformedURLException ignore) {
		}

		return url;
	}

	/**
	 * On a decode failure the input comes back unchanged; a '+' decodes to a space.
	 */
	public static String decodeURL(String url_str) {
		if (url_str == null) {
			return null;
		}

		try {
			url_str = URLDecoder.decode(url_str, "UTF-8");
		} catch (Exception ignore) {
		}

		return url_str;
	}

	/**
	 * Makes at most maxRetries attempts and sleeps 2 s before each one after the first. With
	 * maxRetries 2 that is at most two requests and one pause. A 200 stops the loop with an open
	 * connection. A 400, 401, 403 or 405 stops it with null. Any other status or an IOException
	 * drops the connection and tries again.
	 */
	public static HttpURLConnection getConn(URL url, int maxRetries, Properties prop) {
		HttpURLConnection conn = null;
		boolean doRetry = true;

		for (int retryNum = 0; retryNum < maxRetries && doRetry; retryNum++) {

			// An interrupt during the pause aborts the whole call instead of retrying.
			if (retryNum > 0) {
				try {
					Thread.sleep(2000L);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}

			try {
				// a 404 connection kept from the attempt before is let go
				closeAndDisconnectIgnoreExcep(null, conn);
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);

				switch (conn.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
					doRetry = false; // got what we needed; get out of this loop
										// and this methods
					break;
				case HttpURLConnection.HTTP_BAD_REQUEST:

				case HttpURLConnection.HTTP_UNAUTHORIZED:
				case HttpURLConnection.HTTP_FORBIDDEN:
				case HttpURLConnection.HTTP_BAD_METHOD:
					try {
						// drain the error stream
						slurp(conn.getErrorStream());
					} catch (Exception ignore) {
					}

					closeAndDisconnectIgnoreExcep(null, conn);
					conn = null;
					doRetry = false; // API errors can't be retried; non-recoverable
					break;
				// The connection is kept until the next attempt. If the last attempt is also
				// 404, that open 404 connection is returned, and getConnIps rejects it.
				case HttpURLConnection.HTTP_NOT_FOUND:
					// retry
					continue;
				// doRetry stays true here, so an unexpected status such as 500 is retried until
				// the attempts run out.
				default:
					closeAndDisconnectIgnoreExcep(null, conn);
					conn = null;
					break;
				}

			} catch (IOException ioe) {
				closeAndDisconnectIgnoreExcep(null, conn);
				conn = null;
			}
		}
		return conn;
	}

	/**
	 * Returns a two-element list: index 0 is the open connection and index 1 is its input stream.
	 * The caller must close both. Every failure path disconnects and throws RuntimeException, so
	 * the caller gets either both objects or an exception.
	 */
	public static List<Object> getConnIps(URL url, int maxRetries, Properties prop) {
		HttpURLConnection conn = null;
		InputStream ips = null;

		// need a basket for the object to return from this method
		List<Object> ret = null;

		// get a functional connection object
		conn = getConn(url, maxRetries, prop);
		if (conn == null) {
			String msg = String.format("failed to get conn; url=%s", url);
			throw new RuntimeException(msg);
		}

		// use it to get the HTTP response status code
		int responseCode;
		try {
			// Reads the cached status again, so a 404 left open by getConn's last attempt is
			// rejected below.
			responseCode = conn.getResponseCode();
		} catch (IOException ioe) {
			String msg = String.format("failed to get response code url=%s", url);

			// no choice than to close this functional connection
			closeAndDisconnectIgnoreExcep(null, conn);

			throw new RuntimeException(msg);
		}

		// if the response code isn't a 200
		if (responseCode != HttpURLConnection.HTTP_OK) {
			String msg = String.format("request failed; url=%s, responseCode=%d", url, responseCode);

			closeAndDisconnectIgnoreExcep(null, conn);
			throw new RuntimeException(msg);
		}

		// use the functional conn object to get an InputStream object to build
		// the return object
		try {
			ips = conn.getInputStream();
		} catch (IOException ioe) {
			String msg = String.format("failed to get conn inputStream url=%s", url);
			closeAndDisconnectIgnoreExcep(ips, conn);
			throw new RuntimeException(msg);
		}

		// The object this method wants to return is a List containing the
		// functional connection object and the input stream.
		ret = new ArrayList<Object>();
		ret.add(conn);
		ret.add(ips);
		return ret;
	}

	/**
	 * Required system properties are From, To, Tenant, VehicleNo (must parse as a long),
	 * TravelDate in "yyyy/MM/dd HH:mm" form, and TripNo. ApiUrl is optional.
	 */
	public static void main(String[] args) {

		String from = System.getProperty("From");
		String to = System.getProperty("To");
		String tenant = System.getProperty("Tenant");
		String vno = System.getProperty("VehicleNo");
		String yyyyMMdd_HH_mm = System.getProperty("TravelDate");
		String tripno = System.getProperty("TripNo");

		// Starting oil and weight for each leg's event object.
		int oilVar = 500;
		int wtVar = 100;

		DateFormat textFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		Date today = null;
		try {
			today = textFormatter.parse(yyyyMMdd_HH_mm);
		} catch (ParseException e1) {
			System.out.println("Debug:: Execption " + yyyyMMdd_HH_mm + " ***** ");
			e1.printStackTrace();
		}

		long vNo = Long.parseLong(vno);

		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd'T'HH:mm:ssZ");
		DecimalFormat df = new DecimalFormat("#.######");
		df.setRoundingMode(RoundingMode.CEILING);

		// The Directions service's address up to the "?"; ApiUrl may point it elsewhere.
		String apiUrl = System.getProperty("ApiUrl", "https://maps.googleapis.com/maps/api/directions/json");

		URL data_url = null;
		try {
			// origin and destination are appended as given, so callers pass them already
			// URL-encoded.
			data_url = new URL(apiUrl + "?origin=" + from + "&destination=" + to);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		Properties mProperties = null;
		List<Object> connIps = getConnIps(data_url, 2, mProperties);

		HttpURLConnection conn = (HttpURLConnection) (connIps.get(0));
		InputStream ips = (InputStream) connIps.get(1);

		String ips_str = inputStreamToStr(ips);

		try {
			ips.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		conn.disconnect();

		JsonObject jsonObj = strToJsonObject(ips_str);

		JsonArray routes = (JsonArray) jsonObj.get("routes");

		Calendar calendar = Calendar.getInstance();
		// Every leg's events start from the travel date, because each leg gets a fresh JSONEvent
		// set to this same Date.
		calendar.setTime(today);
		Date lastOneday = calendar.getTime();

		// Each event appends one line ending in a newline.
		StringBuffer strb = new StringBuffer();
		JsonObject innerObj = (JsonObject) routes.get(0);
		Iterator i = routes.iterator();
		while (i.hasNext()) {

			innerObj = (JsonObject) i.next();
			JsonArray legs = (JsonArray) innerObj.get("legs");

			Iterator j = legs.iterator();

			while (j.hasNext()) {
				JsonObject innerLObj = (JsonObject) j.next();
				JsonObject distance = innerLObj.getAsJsonObject("distance");
				JsonObject duration = innerLObj.getAsJsonObject("duration");
				int totMeters = distance.get("value").getAsInt();
				int totSeconds = duration.get("value").getAsInt();

				JsonArray steps = (JsonArray) innerLObj.get("steps");
				Iterator k = steps.iterator();
				// One state object per leg: oil, weight and meters accumulate across that leg's
				// steps and reset for the next leg.
				JSONEvent obj = new JSONEvent();
				obj.setOil(new Double(oilVar));
				obj.setWeight(new Double(wtVar));
				obj.setDate(lastOneday);

				while (k.hasNext()) {
					JsonObject innerStepsObj = (JsonObject) k.next();
					JsonObject intermediateEndLocation = innerStepsObj.getAsJsonObject("end_location");
					JsonObject intermediateDistance = innerStepsObj.getAsJsonObject("distance");
					JsonObject intermediateDuration = innerStepsObj.getAsJsonObject("duration");

					double interLat = intermediateEndLocation.get("lat").getAsDouble();
					double interLng = intermediateEndLocation.get("lng").getAsDouble();
					int meters = intermediateDistance.get("value").getAsInt();
					int seconds = intermediateDuration.get("value").getAsInt();

					genearatEvent(interLat, interLng, meters, seconds, totMeters, totSeconds, 500.00, 40.00, obj, vNo, tenant, strb, tripno);
				}
			}
		}
		// Remove trailing newline from last string append.
		if (strb.length() > 0) {
			strb.setLength(strb.length() - 1);
		}
		System.out.println(strb);

	}

	/**
	 * Liters for the step are km / 10, raised to at least 1. For example, 30000 m gives 3 L, so
	 * oil falls from 500 to 497, while 2500 m gives 0.25 L and is charged as 1 L. Weight falls by
	 * liters × 0.0007489. The number of events is seconds / 15 with integer division, so 100 s
	 * gives 6 events and a step under 15 s changes the state but writes none.
	 */
	private static void genearatEvent(double interLat, double interLng, int meters, int seconds, int totMeters, int totSeconds, double totWt, double totLt, JSONEvent obj,
			long vNo, String tenant, StringBuffer strb, String tripNo) {

		int noOfeventForEvery15Secs = seconds / 15;
		double mileagePerliter = 10.0;
		double oilWtPerlit = 0.0007489;

		double interKilometers = meters * 0.001;
		double literTillnow = (interKilometers / mileagePerliter);
		if (literTillnow < 1) {
			literTillnow = 1;
		}
		double wt = literTillnow * oilWtPerlit;

		totWt = totWt - wt;

		obj.setWeight(obj.getWeight() - wt);
		obj.setOil(obj.getOil() - literTillnow);
		obj.setMeters(obj.getMeters() + meters);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(obj.getDate());

		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd'T'HH:mm:ssZ");
		DecimalFormat df = new DecimalFormat("#.######");
		df.setRoundingMode(RoundingMode.CEILING);
		// Each iteration moves the object's date 15 s forward, because add15Seconds resets the
		// calendar from the date each time. Every event in a step shares the step's end
		// coordinates.
		for (int i = 0; i < noOfeventForEvery15Secs; i++) {
			add15Seconds(calendar, obj.getDate());
			obj.setDate(add15Seconds(calendar, obj.getDate()));
			constructJSONString(dateFormat, df, obj.getDate(), vNo, vNo, interLat, interLng, strb, tenant, obj.getOil(), obj.getWeight(), tripNo, obj.getMeters());
		}
	}

	/**
	 * Gson throws if the text is not a JSON array.
	 */
	private static JsonArray strToJsonArray(String str) {
		if (str == null) {
			return null;
		}
		JsonParser parser = new JsonParser();
		JsonElement jsonElem = parser.parse(str);
		return jsonElem.getAsJsonArray();
	}

	private static JsonObject strToJsonObject(String str) {
		if (str == null) {
			return null;
		}

		JsonParser parser = new JsonParser();
		JsonElement jsonElem = parser.parse(str);
		return jsonElem.getAsJsonObject();
	}

	/**
	 * Each element is rendered as JSON text, so a string element keeps its quotes: "a" becomes
	 * "\"a\"".
	 */
	private static ArrayList<String> jsonArrayToArrayList(JsonArray jsonArray) {
		if (jsonArray == null) {
			return null;
		}

		ArrayList<String> list = new ArrayList<>();
		if (jsonArray != null) {
			int len = jsonArray.size();
			for (int i = 0; i < len; i++) {
				list.add(jsonArray.get(i).toString());
			}

			return list;
		}

		return list;
	}

	/**
	 * The calendar is reset to the given date first, so the result is always exactly 15 s after
	 * lastOneday, whatever the calendar held before.
	 */
	private static Date add15Seconds(Calendar calendar, Date lastOneday) {

		calendar.setTime(lastOneday);
		calendar.add(Calendar.SECOND, 15);
		return calendar.getTime();

	}

	/**
	 * Builds one JSON object by hand and ends it with a newline. String values are written without
	 * escaping. VNo and groupId both get vno. Time uses a literal 'T' and a numeric zone offset.
	 */
	private static void constructJSONString(DateFormat dateFormat, DecimalFormat df, Date calculatedDate, long vno, long grpId, Double lat, Double lng, StringBuffer strb,
			String tenant, double oil, double wt, String tripNo, int metersTillnow) {
		strb.append("{");
		strb.append("\"TNo\":");
		strb.append("\"");
		strb.append(tripNo);
		strb.append("\"");
		strb.append(",");
		strb.append("\"VNo\":");
		strb.append("\"");
		strb.append(vno);
		strb.append("\"");
		strb.append(",");
		strb.append("\"groupId\":");
		strb.append("\"");
		strb.append(grpId);
		strb.append("\"");
		strb.append(",");
		strb.append("\"deploymentId\":");
		strb.append("\"");
		strb.append(tenant);
		strb.append("\"");
		strb.append(",");
		strb.append("\"Time\":");
		strb.append("\"");
		strb.append(dateFormat.format(calculatedDate));
		strb.append("\"");
		strb.append(",");
		strb.append("\"Acc\": \"off\"");
		strb.append(",");
		strb.append("\"Lat\":");
		// Coordinates keep up to six decimals rounded toward positive infinity, with trailing
		// zeros dropped: 12.3456781 becomes 12.345679.
		strb.append(df.format(lat));
		strb.append(",");
		strb.append("\"Lon\":");
		strb.append(df.format(lng));
		strb.append(",");
		strb.append("\"Speed\": 50");
		strb.append(",");
		strb.append("\"Angle\": 285");

		strb.append(",");
		strb.append("\"Locate\": \"V\"");
		strb.append(",");
		strb.append("\"Oil\":" + oil);
		strb.append(",");
		strb.append("\"Weight\":" + wt);
		strb.append(",");
		// Converts meters to miles: 16093 m gives about 10.0.
		strb.append("\"Mile\": " + (metersTillnow * 0.00062137));
		strb.append(",");
		strb.append("\"version\": \"1\"");
		strb.append(",");
		try {
			// The pause before reading the clock normally gives consecutive events different
			// timestamp values. An interrupt is only printed.
			Thread.sleep(5);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		strb.append("\"timestamp\": \"" + new Date().getTime() + "\"");
		strb.append(",");
		strb.append("\"Location\":");
		strb.append("\"");
		// Location repeats the coordinates as a single "lat,lng" string.
		strb.append(df.format(lat));
		strb.append(",");
		strb.append(df.format(lng));
		strb.append("\"");
		strb.append("}");
		strb.append("\n");
	}
}
