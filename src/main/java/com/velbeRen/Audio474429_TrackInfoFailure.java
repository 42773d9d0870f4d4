/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.velbeRen;

import android.widget.Toast;

final class Audio474429_TrackInfoFailure implements Runnable
{
	final Audio474429 owner;
	
	Audio474429_TrackInfoFailure(Audio474429 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
