package com.velbeRen;

import android.content.Context;

/**
 * The player settings the screens read. Streaming is the only player type.
 */
public class PodcastPreferences {
	/**
	 * Returns STREAM for every context.
	 */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
