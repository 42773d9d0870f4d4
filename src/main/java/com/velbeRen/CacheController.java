package com.velbeRen;

/**
 * Implemented by AudioCacheService; holds the listener type for cache item status changes.
 */
public interface CacheController {
	/**
	 * Status values are CacheItem.CacheState constants.
	 */
	interface CacheListener {
		void onStatusChanged(String fileName, CacheItem.CacheState status);
	}
}
