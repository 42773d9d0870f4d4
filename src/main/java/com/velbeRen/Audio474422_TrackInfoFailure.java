package com.velbeRen;

import android.widget.Toast;

final class Audio474422_TrackInfoFailure implements Runnable
{

    Audio474422_TrackInfoFailure(Audio474422 audio474422)
    {
        outer = audio474422;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio474422 outer;
}
