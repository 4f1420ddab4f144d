/*
 * Turns a directions-service JSON response into a newline-separated series of JSON telemetry
 * records. getEvents walks routes, then legs, then steps. For each leg it creates one Event seeded
 * with the given oil, weight and start date, and genearatEvent changes that Event for each step by
 * subtracting fuel and weight, adding meters and advancing the time. For every five seconds of a
 * step's duration, constructJSONString appends one record at the step's end point to the caller's
 * StringBuffer, so the records follow step order.
 */
package com.welvito.ws.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class JSonUtil {

	public static void getEvents(String tenant, String vno,
			String tripno, int oilVar, int wtVar, StringBuffer strb,
			final Date generationDate, final String ips_str) {

		final JsonObject jsonObj = JSonUtil
				.strToJsonObject(ips_str);

		final JsonArray routes = (JsonArray) jsonObj.get("routes");
		Iterator i = routes.iterator();

		while (i.hasNext()) {
			final JsonObject innerObj = (JsonObject) i.next();

			final JsonArray legs = (JsonArray) innerObj.get("legs");
			final Iterator j = legs.iterator();
			while (j.hasNext()) {
				final JsonObject innerLObj = (JsonObject) j.next();

				final JsonObject distance = innerLObj
						.getAsJsonObject("distance");

				final JsonObject duration = innerLObj
						.getAsJsonObject("duration");

				final int totMeters = distance.get("value").getAsInt();

				final int totSeconds = duration.get("value").getAsInt();

				final JsonArray steps = (JsonArray) innerLObj
						.get("steps");
				Iterator k = steps.iterator();

				// Because each leg gets a fresh Event, the meters count restarts at zero and the
				// clock restarts at generationDate for each leg, and oil and weight go back to the
				// given values.
				Event obj = new Event();
				obj.setOil(new Double(oilVar));
				obj.setWeight(new Double(wtVar));
				obj.setDate(generationDate);

				while (k.hasNext()) {
					final JsonObject innerStepsObj = (JsonObject) k
							.next();

					final JsonObject intermediateEndLocation = innerStepsObj
							.getAsJsonObject("end_location");

					final JsonObject intermediateDistance = innerStepsObj
							.getAsJsonObject("distance");

					final JsonObject intermediateDuration = innerStepsObj
							.getAsJsonObject("duration");

					double interLat = intermediateEndLocation.get("lat")
							.getAsDouble();
					double interLng = intermediateEndLocation.get("lng")
							.getAsDouble();
					int meters = intermediateDistance.get("value")
							.getAsInt();
					int seconds = intermediateDuration.get("value")
							.getAsInt();

					JSonUtil.genearatEvent(interLat, interLng, meters,
							seconds, totMeters, totSeconds, obj, vno, tenant,
							strb, tripno);
				}
			}// while loop2
		} // while loop1
	}

	public static void genearatEvent(double interLat, double interLng,
			int meters, int seconds, int totMeters, int totSeconds, Event obj,
			String vNo, String tenant, StringBuffer strb, String tripNo) {

		// Integer division drops the remainder: a 23-second step gives 4 records, and a step
		// shorter than 5 seconds gives none, although its fuel, weight and meters are still
		// applied.
		int noOfeventForEvery5Secs = seconds / 5;

		double interKilometers = (meters * 0.001);
		double literTillnow = interKilometers / 10.0; // when avg is 10km/ltr.
		if (literTillnow < 1) { // minimum he uses 1 ltr. of fuel.
			literTillnow = 1;
		}
		// Weight falls in proportion to the fuel burned. A 2500 m step gives 0.25 L, which is
		// raised to 1 L, so weight drops by 0.0007489 and oil drops by 1.
		final double wt = (0.0007489 * literTillnow);

		obj.setWeight(obj.getWeight() - wt);
		obj.setOil(obj.getOil() - literTillnow);
		obj.setMeters(obj.getMeters() + meters);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(obj.getDate());

		DateFormat dateFormat = new SimpleDateFormat(
				"yyyy/MM/dd'T'HH:mm:ssZ");

		// Formats to at most six decimals, rounded toward positive infinity, so 12.3456781 prints
		// as 12.345679.
		DecimalFormat df = new DecimalFormat("#.######");
		df.setRoundingMode(RoundingMode.CEILING);

		for (int i = 0; i < noOfeventForEvery5Secs; i++) {
			add5Seconds(calendar, obj.getDate());
			// Each pass moves the Event's date 5 seconds past its previous value, so timestamps
			// keep rising across all steps of the same leg.
			obj.setDate(add5Seconds(calendar, obj.getDate()));

			constructJSONString(dateFormat, df, obj.getDate(), vNo, vNo,
					interLat, interLng, strb, tenant,
					obj.getOil(), obj.getWeight(), tripNo, obj.getMeters());
		}

	}

	/**
	 * Returns null for null input; otherwise Gson parses the text, and getAsJsonObject throws if
	 * the top level is not an object.
	 */
	private static JsonObject strToJsonObject(String str) {
		if (str == null)
			return null;

		JsonParser parser = new JsonParser();
		JsonElement jsonElem = parser.parse(str);
		return jsonElem.getAsJsonObject();
	}

	/**
	 * add five seconds
	 * 
	 * @param calendar
	 *            calendar used for the calculation
	 * @param lastOneday
	 *            last data time
	 * @return five seconds after data time
	 */
	private static Date add5Seconds(Calendar calendar, Date lastOneday) {

		calendar.setTime(lastOneday);
		calendar.add(Calendar.SECOND, 5);
		return calendar.getTime();
	}

	/**
	 * Writes one record as hand-built JSON text ending in a newline. The call from genearatEvent
	 * passes the vehicle number for both VNo and groupId.
	 */
	private static void constructJSONString(DateFormat dateFormat,
			DecimalFormat df, Date calculatedDate, String vno, String grpId,
			Double lat, Double lng, StringBuffer strb, String tenant,
			double oil, double wt, String tripNo, int metersTillnow) {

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
		// Time uses a literal T and a numeric zone offset such as +0000, taken from the JVM's
		// default time zone.
		strb.append(dateFormat.format(calculatedDate));
		strb.append("\"");
		strb.append(",");

		strb.append("\"Acc\": \"off\"");
		strb.append(",");

		strb.append("\"Lat\":");
		strb.append(df.format(lat));
		strb.append(",");

		strb.append("\"Lon\":");
		strb.append(df.format(lng));
		strb.append(",");

		strb.append("\"Speed\": 50"); // need to calc.
		strb.append(",");

		strb.append("\"Angle\": 285"); // need to calc.
		strb.append(",");

		strb.append("\"Locate\": \"V\"");
		strb.append(",");

		strb.append("\"Oil\":" + df.format(oil));
		strb.append(",");

		strb.append("\"Weight\":" + df.format(wt));
		strb.append(",");

		// Converts the accumulated meters to miles without rounding; for example, 1000 m gives
		// about 0.62137.
		strb.append("\"Mile\": " + ((metersTillnow) * 0.00062137)); // meters to miles
		strb.append(",");

		strb.append("\"version\": \"1\"");
		strb.append(",");

		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// timestamp carries the same instant as Time, written as epoch milliseconds inside a
		// string.
		strb.append("\"timestamp\": \"" + calculatedDate.getTime() + "\"");
		strb.append(",");

		// Location repeats the formatted latitude and longitude as a single "lat,lng" string.
		strb.append("\"Location\":");
		strb.append("\"");
		strb.append(df.format(lat));
		strb.append(",");
		strb.append(df.format(lng));
		strb.append("\"");

		strb.append("}");
		strb.append("\n");
	}

}
