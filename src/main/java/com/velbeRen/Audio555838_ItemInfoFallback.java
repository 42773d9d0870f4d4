/*
 * Shows item details built only from the item: dialog 3 is removed, title and description come
 * from the item, artist, album, year and shoutcast are blanked, and dialog 2 is shown.
 */
package com.velbeRen;

final class Audio555838_ItemInfoFallback
implements Runnable
{
    final Audio555838 activity;
    final AudioItem item;

    Audio555838_ItemInfoFallback(Audio555838 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.hideRefreshAction();
        activity.showRefreshAction();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
