package com.velbeRen;

/**
 * A track's tags.
 */
public class TrackInfo {
	/**
	 * All three fields are null until set.
	 */
	String artist;
	String album;
	String year;
}
