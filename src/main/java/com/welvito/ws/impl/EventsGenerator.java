/*
 * Command-line entry point that fetches a driving route between two places from a directions web
 * service and prints simulated vehicle telemetry along it. main reads all its inputs from system
 * properties, downloads the route JSON through ReaderInputStream, and parses the trip start time.
 * It then hands both to JSonUtil.getEvents, which appends one JSON record per line into a shared
 * buffer that main prints.
 */
package com.welvito.ws.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class EventsGenerator {

	public static void main(String[] args) {
		String from = System.getProperty("From");
		String to = System.getProperty("To");
		String tenant = System.getProperty("Tenant");
		String vno = System.getProperty("VehicleNo");
		String tripDate = System.getProperty("TravelDate");
		String tripno = System.getProperty("TripNo");
		// Oil and Weight must be present as integer properties; otherwise parseInt throws
		// NumberFormatException before any request is made.
		int oilVar = Integer.parseInt(System.getProperty("Oil"));
		int wtVar = Integer.parseInt(System.getProperty("Weight"));
		StringBuffer strb = new StringBuffer();

		final String ips_str = getDataBetweenRoutes(from, to);
		final Date generationDate = getEventGenarationDate(tripDate);
		JSonUtil.getEvents(tenant, vno, tripno, oilVar, wtVar, strb,
				generationDate, ips_str);
		if (strb.length() > 0) {
			strb.setLength(strb.length() - 1); // removing last \n
		}
		System.out.println(strb);
	}

	private static String getDataBetweenRoutes(String from, String to) {
		URL data_url = EventsGenerator.getAPIUrl(from, to);
		int maxRetries = 2;
		Properties prop = new Properties();
		// At most two attempts are made, and a failed request ends in a RuntimeException rather
		// than a null list. Index 0 holds the connection and index 1 its stream.
		List<Object> connIps = ReaderInputStream.getConnIps(data_url,
				maxRetries, prop);

		HttpURLConnection conn = (HttpURLConnection) connIps.get(0);
		InputStream ips = (InputStream) connIps.get(1);

		String ips_str = ReaderInputStream.inputStreamToStr(ips);

		try {
			ips.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		conn.disconnect();
		return ips_str;
	}

	private static Date getEventGenarationDate(String yyyyMMdd_HH_mm) {
		DateFormat textFormatter = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm");
		Date today = null;
		try {
			// Expects text in the form "yyyy/MM/dd HH:mm"; if parsing fails, the stack trace is
			// printed and null is returned.
			today = textFormatter.parse(yyyyMMdd_HH_mm);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		return today;
	}

	private static URL getAPIUrl(String from, String to) {
		URL data_url = null;
		try {
			// The service's address up to the "?" may be set with ApiUrl.
			String apiUrl = System.getProperty("ApiUrl",
					"https://maps.googleapis.com/maps/api/directions/json");
			data_url = new URL(
					apiUrl + "?origin="
							+ from + "&destination=" + to);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return data_url;
	}

}
