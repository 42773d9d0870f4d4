package com.velbeRen;

/**
 * One entry of an AudioCacheMap.
 */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, STOPPED, STREAMING, PLAYING, PAUSED
	}

	// True while the downloaded file is kept in the cache.
	public boolean flagged;
	// File path relative to the map's directory; AudioCacheMap.getCachedPath resolves it.
	public String path;
	public CacheState state = CacheState.NONE;
	// Written by setPriority (the screens call the value a bookmark or stored position) and by
	// setState with a position.
	public int priority;

	/**
	 * A new item is not flagged, has no path, is in state NONE and has priority 0.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
