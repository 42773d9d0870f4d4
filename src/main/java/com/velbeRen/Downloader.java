package com.velbeRen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

public class Downloader {
	public interface ProgressCallback {
		int getBufferSize();

		/**
		 * @return true to stop the download
		 */
		boolean onProgress(long progressBytes);

		void setTotalBytes(long n);
	}

	/**
	 * Downloads fromUri into toFile with an HTTP GET. A response whose content type is in
	 * unacceptableMimeTypes is refused. The callback gets the total size (0 when unknown), then
	 * the bytes so far every getBufferSize() bytes and once at the end. A download that is stopped
	 * or fails leaves no file behind.
	 */
	public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();

		try {
			// The Accept header must be set before getInputStream opens the connection.
			connection.setRequestProperty("Accept", acceptHeader);
			// Throws for an HTTP error status.
			InputStream in = connection.getInputStream();
			String contentType = connection.getContentType();

			// Parameters such as "; charset=utf-8" are not part of the MIME type.
			if (contentType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(contentType.split(";")[0].trim())) {
				throw new IOException("Unacceptable content type: " + contentType);
			}

			// getContentLength gives -1 when the size is unknown, and max turns that into 0.
			callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
			int interval = callback.getBufferSize();
			OutputStream out = new FileOutputStream(toFile);
			boolean complete = false;

			try {
				byte[] buffer = new byte[8192];
				long progress = 0;
				long reported = 0;
				int n;

				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					progress += n;

					// With an interval of 65536, a report comes at the first read that brings
					// progress 64 KiB past the last report. An interval of 0 or less reports on
					// every read.
					if (progress - reported >= interval) {
						reported = progress;

						if (callback.onProgress(progress)) {
							// complete stays false, so the finally block deletes the partial file.
							return;
						}
					}
				}

				// The final report is always made, and returning true here also deletes the
				// finished file.
				complete = !callback.onProgress(progress);
			} finally {
				out.close();

				if (!complete) {
					toFile.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
