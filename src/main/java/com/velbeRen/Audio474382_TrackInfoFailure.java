/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.velbeRen;

import android.widget.Toast;

final class Audio474382_TrackInfoFailure implements Runnable {
	
	Audio474382_TrackInfoFailure(Audio474382 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private final Audio474382 activity;
}
