package com.velbeRen;

/** The playlist managers' status, stored by name in their preferences and broadcasts. */
public enum PlaylistStatus {
	/**
	 * Stored by name, so renaming a constant changes the stored text.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
