package com.velbeRen;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio474382$19 implements Runnable {
	
	Audio474382$19(Audio474382 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
		return;
	}
	
	private final Audio474382 activity;
}
