package com.velbeRen;

final class Audio474430_ItemInfoFallback implements Runnable {
    final Audio474430 this$0;
    final AudioItem item;

    Audio474430_ItemInfoFallback(Audio474430 audio, AudioItem audioitem) {

      super();
      this$0 = audio;
      item = audioitem;
    }

    /**
     * Shows the info dialog using only the item's own title and description, with every looked-up
     * field empty.
     */
    @Override
    public final void run() {
      this$0.removeDialog(3);
      this$0.stopRefreshSpinner();
      this$0.startRefreshSpinner();
      this$0.trackInfoTitle = item.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = item.description;
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
    }
}
