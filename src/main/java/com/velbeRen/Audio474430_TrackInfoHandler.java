package com.velbeRen;

final class Audio474430_TrackInfoHandler implements InfoCallback {
    final Audio474430 this$0;
    final AudioItem item;

    Audio474430_TrackInfoHandler(Audio474430 audio, AudioItem audioitem) {

      super();
      this$0 = audio;
      item = audioitem;
    }

    /**
     * Fills the track info fields from the lookup result, using empty strings when no info came
     * back, then swaps the progress dialog 3 for dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
      this$0.removeDialog(3);
      this$0.stopRefreshSpinner();
      this$0.trackInfoTitle = item.title;
      if (trackinfo != null) {
        this$0.trackInfoArtist = trackinfo.artist;
        this$0.trackInfoAlbum = trackinfo.album;
        this$0.trackInfoYear = trackinfo.year;
      }
      else {
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
      }
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = item.description;
      this$0.showingTrackInfo = true;
      this$0.startRefreshSpinner();
      this$0.showDialog(2);
    }
}
