package com.welvito.ws.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ReaderInputStream {
	/**
	 * Uses the platform default charset and appends "\n" after every line, including the last. It
	 * always closes in. On a read error, it returns whatever was read before the error.
	 */
	public static String inputStreamToStr(InputStream in) {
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
	 * Utility method to close inputstrem, httpconn
	 * and ignore any exceptions if happen
	 * 
	 * @param ips
	 * @param conn
	 */
	public static void closeAndDisconnectIgnoreExcep(InputStream ips,
			HttpURLConnection conn) {
		try {
			if (ips != null) {
				ips.close();
			}
		} catch (Exception e) {
			// ignored
		}
		try {
			if (conn != null) {
				conn.disconnect();
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Reads the whole stream as UTF-8 in 64-char chunks until read returns -1. The stream is not
	 * closed here.
	 */
	public static String slurp(final InputStream is) throws IOException {
		final StringBuilder out = new StringBuilder();
		InputStreamReader reader = new InputStreamReader(is, "utf8");

		int readCount = 0;
		char[] readBuffer = new char[64];
		do {
			readCount = reader.read(readBuffer);
			if (readCount > 0) {
				out.append(readBuffer, 0, readCount);
			}
		} while (readCount != -1);

		return out.toString();
	}

	/**
	 * Create an URL object out of a string
	 * 
	 * @param url_str
	 *            - String to be converted to URL object
	 * @return URL object, null if string is not valid format
	 */
	public static URL createURL(String url_str) {
		if (url_str == null) {
			return null;
		}

		URL url = null;
		try {
			url = new URL(url_str);
		} catch (MalformedURLException e) {
			// swallow exception
		}
		return url;
	}

	/**
	 * Decode URL string
	 * 
	 * @param url_str
	 * @return decoded string, or the input if decoding fails
	 */
	public static String decodeURL(String url_str) {
		if (url_str == null) {
			return null;
		}

		try {
			url_str = URLDecoder.decode(url_str, "UTF-8");
		} catch (Exception e) {
			// swallowing this exception
		}
		return url_str;
	}

	/**
	 * 
	 * @param url
	 * @param prop
	 * @return HttpUrlConnection obj if connection is success, otherwise null
	 */
	public static HttpURLConnection getConn(URL url, int maxRetries,
			Properties prop) {
		HttpURLConnection conn = null;
		boolean doRetry = true;

		// Makes at most maxRetries attempts, with a 2 s pause before each retry. If maxRetries is
		// 0 or less, no attempt is made and null is returned.
		for (int retryNum = 0; retryNum < maxRetries && doRetry == true; retryNum++) {
			// sleep before another retry; no wait on first call
			if (retryNum > 0) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					// Interruption ends all retries through an unchecked exception.
					throw new RuntimeException(e);
				}
			}
			try {
				// a 404 connection kept from the attempt before is let go
				closeAndDisconnectIgnoreExcep(null, conn);
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);

				final int responseCode = conn.getResponseCode();

				// Only a 200 or 404 on the last attempt leaves conn non-null. A final 404
				// connection is returned, and getConnIps then rejects it as non-200.
				switch (responseCode) {
				case HttpURLConnection.HTTP_OK:
					doRetry = false;
					break;
				case HttpURLConnection.HTTP_BAD_REQUEST:
				case HttpURLConnection.HTTP_UNAUTHORIZED:
				case HttpURLConnection.HTTP_FORBIDDEN:
				case HttpURLConnection.HTTP_BAD_METHOD:
					// unrecoverable; the request needs fixing before retrying
					try {
						// The error body is read and discarded before disconnecting.
						slurp(conn.getErrorStream());
					} catch (Exception e) {
						// noop
					}
					closeAndDisconnectIgnoreExcep(null, conn);
					conn = null;
					doRetry = false;
					break;
				case HttpURLConnection.HTTP_NOT_FOUND:
					// keep the connection until the next attempt, and retry
					break;
				default:
					// all others are unexpected, such as 50x; retried
					closeAndDisconnectIgnoreExcep(null, conn);
					conn = null;
					break;
				} // switch
			} catch (IOException e) {
				closeAndDisconnectIgnoreExcep(null, conn);
				conn = null;
			}
		}
		return conn;
	}

	/**
	 * Given a URL, return a connection and an input stream associated with the
	 * connection.
	 * 
	 * These should be closed eventually by the caller!
	 * 
	 * @param url
	 * @param maxRetries
	 * @param prop
	 * @return list holding the connection and its input stream
	 */
	public static List<Object> getConnIps(URL url, int maxRetries,
			Properties prop) {
		HttpURLConnection conn;
		// This method never returns null. Every failure throws a RuntimeException, and any open
		// connection is disconnected first.
		if ((conn = getConn(url, maxRetries, prop)) == null) {
			String msg = String.format("failed to get conn; url=%s", url);
			throw new RuntimeException(msg);
		}

		/*
		 * get response code
		 */
		int responseCode;
		try {
			// The connection is already open from getConn, so this reads the response code
			// received there.
			responseCode = conn.getResponseCode();
		} catch (IOException e) {
			String msg = String
					.format("failed to get response code url=%s", url);
			closeAndDisconnectIgnoreExcep(null, conn);
			throw new RuntimeException(msg);
		}

		if (responseCode != HttpURLConnection.HTTP_OK) {
			String msg = String.format(
					"request failed; url=%s, responseCode=%d", url,
					responseCode);
			closeAndDisconnectIgnoreExcep(null, conn);
			throw new RuntimeException(msg);
		}

		/*
		 * get input stream
		 */
		InputStream ips = null;
		try {
			ips = conn.getInputStream();
		} catch (IOException e) {
			String msg = String.format(
					"failed to get conn inputStream url=%s", url);
			closeAndDisconnectIgnoreExcep(ips, conn);
			throw new RuntimeException(msg);
		}

		/*
		 * create list to return
		 */
		List<Object> ret = new ArrayList<Object>();
		// Position matters: the connection goes at index 0 and the stream at index 1. The caller
		// casts by index and must close both.
		ret.add(conn);
		ret.add(ips);

		return ret;
	}
}
