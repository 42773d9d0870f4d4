package com.velbeRen;

import android.widget.Toast;

final class Audio474430_TrackInfoFailure implements Runnable {
    final Audio474430 this$0;

    Audio474430_TrackInfoFailure(Audio474430 audio) {

      super();
      this$0 = audio;
    }

    @Override
    public final void run() {
      this$0.removeDialog(3);
      Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
