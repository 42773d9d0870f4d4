/*
 * Runnable that removes dialog 3 and restarts the activity's refresh progress. It then fills the
 * track info fields from the item alone, leaving artist, album, year and shoutcast blank, and
 * shows dialog 2.
 */
package com.velbeRen;

final class Audio474382_ItemInfoFallback implements Runnable {
	
	Audio474382_ItemInfoFallback(Audio474382 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.stopRefreshProgress();
		this.activity.startRefreshProgress();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
	
	private final Audio474382 activity;
	private final AudioItem item;
}
