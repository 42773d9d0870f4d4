package com.velbeRen;

/**
 * A SHOUTcast server's status as read from its 7.html page. empty() is the one "no info"
 * instance; the screens compare with it by identity.
 */
public class StreamInfo {
	/**
	 * This is the only "no info" object: a new StreamInfo with the same zeros is not empty().
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/**
	 * This is the page's second field, the status.
	 */
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	/**
	 * This is the page's last field, the song title, kept untrimmed.
	 */
	private final String name;

	StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String name) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.name = name;
	}

	public static StreamInfo empty() {
		return EMPTY;
	}

	/**
	 * The song now playing; empty, never null, when the server gives none.
	 */
	public String getName() {
		return name;
	}
}
