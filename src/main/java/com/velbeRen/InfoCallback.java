package com.velbeRen;

/**
 * Receives a track's tags; the Audio<N>_TrackInfoHandler classes implement it. info may be null.
 */
public interface InfoCallback {
	void onTrackInfo(TrackInfo info);
}
