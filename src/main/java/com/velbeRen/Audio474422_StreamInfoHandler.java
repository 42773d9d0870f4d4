/*
 * Listener for a stream-info fetch for one item. A result goes with that item to showTrackInfo;
 * error codes -3 and -1 keep the response in lastBadHtml, and any other code is ignored.
 */
package com.velbeRen;

final class Audio474422_StreamInfoHandler implements StreamInfoFetcher.TrackInfoListener
{

    Audio474422_StreamInfoHandler(Audio474422 activity, AudioItem infoItem)
    {
        outer = activity;
        item = infoItem;
    }

    @Override
    public final void onError(String response, int code)
    {
        if(code == -3 || code == -1)
            outer.lastBadHtml = response;
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        outer.showTrackInfo(item, info);
    }

    final AudioItem item;
    final Audio474422 outer;
}
