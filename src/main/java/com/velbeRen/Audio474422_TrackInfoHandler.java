/*
 * InfoCallback for one item that fills the activity's track-info fields from the looked-up
 * TrackInfo plus the item's own title and description, then shows dialog 2. The refresh animation
 * is stopped before the fields change and started again just before the dialog opens.
 */
package com.velbeRen;

final class Audio474422_TrackInfoHandler implements InfoCallback
{

    Audio474422_TrackInfoHandler(Audio474422 activity, AudioItem infoItem)
    {
        outer = activity;
        item = infoItem;
    }

    /**
     * With no track info the artist, album and year fields are cleared rather than left over from
     * a previous item.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is closed first, so it is no longer showing by the time dialog 2 opens with the
        // new fields.
        outer.removeDialog(3);
        outer.stopRefreshAnimation();
        outer.trackInfoTitle = item.title;
        if(info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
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
