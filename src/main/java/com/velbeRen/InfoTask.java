package com.velbeRen;

import android.os.AsyncTask;

/**
 * The common base of the track-info lookups, so a screen can hold any of them and cancel it.
 * A cancelled task calls no listener.
 */
@SuppressWarnings("rawtypes")
public abstract class InfoTask extends AsyncTask {

	/**
	 * Receives a track's tags on the main thread; a tag that could not be read is null.
	 */
	public interface MetadataInfoReceiver {
		/**
		 * The arguments come in the order title, album, artist, year, the same order as
		 * MetadataTask's tags array.
		 */
		void gotMetadataInfo(String title, String album, String artist, String year);
	}
}
