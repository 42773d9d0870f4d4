package com.velbeRen;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's title, album, artist and year with MediaMetadataRetriever. Executed with the
 * track's URL.
 */
public class MetadataTask extends InfoTask {
	private final InfoTask.MetadataInfoReceiver receiver;

	public MetadataTask(InfoTask.MetadataInfoReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// Slots 0 to 3 hold title, album, artist and year, the order onPostExecute passes them in.
		String[] tags = new String[4];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// params[0] must be the track URL as a String.
			setDataSource(retriever, params[0]);
			tags[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			tags[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			tags[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			tags[3] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		} catch (IOException | RuntimeException e) {
			// An unreadable track leaves the tags null.
			e.printStackTrace();
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return tags;
	}

	void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
		// The map form is the one that reads http URLs.
		retriever.setDataSource((String) source, new HashMap<String, String>());
	}

	@Override
	protected void onPostExecute(Object result) {
		String[] tags = (String[]) result;
		// This runs on the main thread. Any tag that could not be read arrives as null.
		receiver.gotMetadataInfo(tags[0], tags[1], tags[2], tags[3]);
	}
}
