/*
 * Runnable that fills the activity's track-info fields from the item's title and description
 * alone, with artist, album, year and shoutcast blank, then removes dialog 3 and shows dialog 2.
 * It matches TrackInfoHandler's null-info path except that the spinner is restarted before the
 * fields are set.
 */
package com.velbeRen;

final class Audio474430_ItemInfoFallback implements Runnable {
    final Audio474430 activity;
    final AudioItem item;

    Audio474430_ItemInfoFallback(Audio474430 activity, AudioItem item) {

      super();
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void run() {
      activity.removeDialog(3);
      activity.stopRefreshSpinner();
      activity.startRefreshSpinner();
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
