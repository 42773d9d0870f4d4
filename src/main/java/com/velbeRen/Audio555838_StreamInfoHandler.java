/*
 * Passes stream info for one item to the activity's showTrackInfo; on error it stores the returned
 * HTML in lastHtml only for codes -3 and -1 and ignores others.
 */
package com.velbeRen;

final class Audio555838_StreamInfoHandler
implements StreamInfoFetcher.TrackInfoListener
{
    final Audio555838 activity;
    final AudioItem item;

    Audio555838_StreamInfoHandler(Audio555838 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        activity.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
        {
            activity.lastHtml = html;
        }
    }
}
