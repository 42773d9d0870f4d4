package com.velbeRen;

/**
 * Receives a track's tags; the Audio<N>$17 helpers implement it. info may be null.
 */
public interface InfoCallback {
	void onTrackInfo(TrackInfo info);
}
