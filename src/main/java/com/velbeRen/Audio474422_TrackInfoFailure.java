/*
 * Runnable that closes dialog 3 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.velbeRen;

import android.widget.Toast;

final class Audio474422_TrackInfoFailure implements Runnable
{

    Audio474422_TrackInfoFailure(Audio474422 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio474422 outer;
}
