/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.velbeRen;

import android.widget.Toast;

final class Audio474430_TrackInfoFailure implements Runnable {
    final Audio474430 activity;

    Audio474430_TrackInfoFailure(Audio474430 activity) {

      super();
      this.activity = activity;
    }

    @Override
    public final void run() {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
