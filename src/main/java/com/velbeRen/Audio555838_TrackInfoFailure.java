/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.velbeRen;

import android.widget.Toast;

final class Audio555838_TrackInfoFailure
implements Runnable
{
    final Audio555838 activity;

    Audio555838_TrackInfoFailure(Audio555838 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
