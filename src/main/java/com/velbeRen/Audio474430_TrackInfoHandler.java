/*
 * Callback that copies a track lookup into the activity's track-info fields, title and description
 * from the item and artist, album and year from the info, then removes dialog 3 and shows dialog
 * 2. A null info gives empty strings instead, and shoutcast is blanked on both paths.
 */
package com.velbeRen;

final class Audio474430_TrackInfoHandler implements InfoCallback {
    final Audio474430 activity;
    final AudioItem item;

    Audio474430_TrackInfoHandler(Audio474430 activity, AudioItem item) {

      super();
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
      activity.removeDialog(3);
      activity.stopRefreshSpinner();
      activity.trackInfoTitle = item.title;
      if (info != null) {
        activity.trackInfoArtist = info.artist;
        activity.trackInfoAlbum = info.album;
        activity.trackInfoYear = info.year;
      }
      else {
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
      }
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.showingTrackInfo = true;
      activity.startRefreshSpinner();
      activity.showDialog(2);
    }
}
