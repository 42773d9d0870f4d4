package com.velbeRen;

final class Audio474422_TrackInfoHandler implements InfoCallback
{

    Audio474422_TrackInfoHandler(Audio474422 audio474422, AudioItem audioitem)
    {
        outer = audio474422;
        item = audioitem;
    }

    /**
     * With no track info the artist, album and year fields are cleared rather than left over from
     * a previous item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Closes dialog 3 before filling the info fields and opening dialog 2.
        outer.removeDialog(3);
        outer.stopRefreshAnimation();
        outer.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.startRefreshAnimation();
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audio474422 outer;
}
