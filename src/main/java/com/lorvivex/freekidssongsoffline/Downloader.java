/*
 * Fetches and parses a stream server's status page off the main thread, then reports on the UI
 * thread. doInBackground returns either a DownloadResult or an Integer error code as one Object,
 * and onPostExecute tells them apart by type. A result goes to onResult. A code goes to onError,
 * followed by onResult with the shared empty result, so a caller always gets exactly one onResult
 * per run.
 */
package com.lorvivex.freekidssongsoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from its server's status page (/7.html on the stream's host
 * and port), whose body holds seven comma-separated fields: current listeners, stream status,
 * peak listeners, max listeners, unique listeners, bitrate and song title.
 */
class Downloader extends TrackInfoTask<String> {
	/** The page has no body: not a status page. */
	static final int NO_STATUS_PAGE = -1;
	/** The page could not be fetched. */
	static final int NOT_FETCHED = -2;
	/** The body does not hold the seven fields. */
	static final int BAD_STATUS_PAGE = -3;

	private static final int TIMEOUT_MILLIS = 10000;

	/**
	 * Gets the outcome on the UI thread. After onError comes onResult with the empty result.
	 */
	interface Callback {
		void onResult(DownloadResult result);

		/**
		 * @param uri the stream's uri
		 * @param code NO_STATUS_PAGE, NOT_FETCHED or BAD_STATUS_PAGE
		 */
		void onError(String uri, int code);
	}

	private final Callback callback;
	private String uri;

	Downloader(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(String... uris) {
		// Kept in a field so onPostExecute can name the stream in onError.
		uri = uris[0];
		String page;
		try {
			URL stream = new URL(uri);
			page = fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
		} catch (IOException e) {
			return NOT_FETCHED;
		}
		return parse(page);
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result instanceof DownloadResult) {
			callback.onResult((DownloadResult) result);
		} else {
			callback.onError(uri, (Integer) result);
			callback.onResult(DownloadResult.empty());
		}
	}

	private static String fetch(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Servers give the status page to browsers only
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	// The statistics of the page, or the error code when it is no status page
	private static Object parse(String page) {
		String lower = page.toLowerCase();
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		// The tags are searched in a lower-cased copy, so <BODY> matches too. A missing tag, or a
		// closing tag before the opening one, means no status page.
		if (start < 0 || end < start) {
			return NO_STATUS_PAGE;
		}
		// The limit of 7 keeps any commas of the title inside the last field. Example:
		// "3,1,10,100,5,128,Song, Part 2" gives the title "Song, Part 2" and status 1.
		String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7) {
			return BAD_STATUS_PAGE;
		}
		DownloadResult result = new DownloadResult(fields[6].trim());
		try {
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.status = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			// A single non-numeric field rejects the whole page rather than giving partial
			// statistics.
			return BAD_STATUS_PAGE;
		}
		return result;
	}
}
