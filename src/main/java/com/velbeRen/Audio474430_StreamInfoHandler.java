package com.velbeRen;

final class Audio474430_StreamInfoHandler implements StreamInfoFetcher.TrackInfoListener {
    final Audio474430 this$0;
    final AudioItem item;

    Audio474430_StreamInfoHandler(Audio474430 audio, AudioItem audioitem) {

      super();
      this$0 = audio;
      item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
      this$0.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i) {
      // The raw response is kept only for the -3 and -1 results.
      if (i == -3 || i == -1)
        this$0.lastBadHtml = s;
    }
}
