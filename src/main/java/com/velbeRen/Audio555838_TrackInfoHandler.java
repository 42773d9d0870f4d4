/*
 * Fills the activity's track info fields from a lookup result plus the item's title and
 * description, removing dialog 3 before showing dialog 2.
 */
package com.velbeRen;

final class Audio555838_TrackInfoHandler
implements InfoCallback
{
    final Audio555838 activity;
    final AudioItem item;

    Audio555838_TrackInfoHandler(Audio555838 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.hideRefreshAction();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // instead of null.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showRefreshAction();
        activity.showDialog(2);
    }
}
