package com.velbeRen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a SHOUTcast server's status page, 7.html at the root of the stream's server:
 * "<body>currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle</body>".
 * Executed with the stream URL.
 */
public class ShoutcastTask extends InfoTask {
	/**
	 * 15 s for the connection and 15 s for each read.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	private final StreamInfoListener listener;
	// The error text, written in doInBackground, read in onPostExecute; null when there is none.
	private String error;

	public ShoutcastTask(StreamInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Object... params) {
		try {
			// For example "http://host:8000/;stream.mp3" gives "http://host:8000/7.html".
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL((String) params[0]), "/7.html").openConnection();
			// The server answers agents other than browsers with the stream instead of the page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try {
				return parse(read(connection.getInputStream()));
			} finally {
				// Disconnects after reading, whether or not the read succeeds.
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// getMessage() can be null, in which case the listener gets null for both error and
			// info.
			error = e.getMessage();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		listener.onGotStreamInfo(error, (StreamInfo) result);
	}

	/**
	 * The info in a 7.html page, or null when the text is not of that form. The song title may
	 * itself hold commas.
	 */
	static StreamInfo parse(String html) {
		// The tags are found case-insensitively; the fields are cut from the original text.
		String lower = html.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		// When there is no <body>, start is -1 and indexOf searches from 0; the check below still
		// returns null.
		int end = lower.indexOf("</body>", start);
		if (start < 0 || end < 0) {
			return null;
		}
		// A limit of 7 keeps commas in the title: "1,1,5,100,3,128,A, B" gives the title "A, B".
		String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			// The six counts are trimmed, and if any one is not an integer the result is null.
			return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			// The page is decoded as UTF-8.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
