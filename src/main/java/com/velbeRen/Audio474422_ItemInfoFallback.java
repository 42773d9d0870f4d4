/*
 * Runnable that shows track info for an item using only its own title and description: it clears
 * the other fields, closes dialog 3, restarts the refresh animation and then shows dialog 2.
 */
package com.velbeRen;

final class Audio474422_ItemInfoFallback implements Runnable
{

    Audio474422_ItemInfoFallback(Audio474422 activity, AudioItem infoItem)
    {
        outer = activity;
        item = infoItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.stopRefreshAnimation();
        outer.startRefreshAnimation();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audio474422 outer;
}
