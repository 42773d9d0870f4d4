package com.velbeRen;

final class Audio474422_StreamInfoHandler implements StreamInfoFetcher.TrackInfoListener
{

    Audio474422_StreamInfoHandler(Audio474422 audio474422, AudioItem audioitem)
    {
        outer = audio474422;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep their message; other errors are dropped.
        if(i == -3 || i == -1)
            outer.lastBadHtml = s;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        // Passes the resolved stream on to the outer activity for this item.
        outer.showTrackInfo(item, streaminfo);
    }

    final AudioItem item;
    final Audio474422 outer;
}
