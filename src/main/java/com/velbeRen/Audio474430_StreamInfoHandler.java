/*
 * Routes stream-info results back to the activity: a successful lookup goes to showTrackInfo with
 * the item, while an error only keeps its response text in lastBadHtml for codes -3 and -1,
 * leaving it unchanged for other codes.
 */
package com.velbeRen;

final class Audio474430_StreamInfoHandler implements StreamInfoFetcher.TrackInfoListener {
    final Audio474430 activity;
    final AudioItem item;

    Audio474430_StreamInfoHandler(Audio474430 activity, AudioItem item) {

      super();
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
      activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String response, int code) {
      if (code == -3 || code == -1)
        activity.lastBadHtml = response;
    }
}
