package com.velbeRen;

final class Audio474422$17 implements TrackInfoCallback
{

    Audio474422$17(Audio474422 audio474422, AudioItem audioitem)
    {
        outer = audio474422;
        item = audioitem;
    }

    /**
     * With no track info the artist, album and genre fields are cleared rather than left over from
     * a previous item.
     */
    @Override
    public final void onInfoLoaded(TrackInfo trackinfo)
    {
        // Closes dialog 3 before filling the info fields and opening dialog 2.
        outer.removeDialog(3);
        Audio474422.access$5300(outer);
        outer.infoTitle = item.title;
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audio474422.access$5100(outer);
        outer.showingInfo = true;
        Audio474422.access$5500(outer);
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audio474422 outer;
}
