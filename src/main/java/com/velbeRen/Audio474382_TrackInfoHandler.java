/*
 * Callback that removes dialog 3 and stops the refresh progress. It fills the track info fields
 * from the item's title and description plus the fetched artist, album and year, then restarts the
 * progress and shows dialog 2.
 */
package com.velbeRen;

final class Audio474382_TrackInfoHandler implements InfoCallback {
	
	Audio474382_TrackInfoHandler(Audio474382 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(3);
		this.activity.stopRefreshProgress();
		this.activity.trackInfoTitle = this.item.title;
		// A null TrackInfo leaves artist, album and year blank.
		if (info != null) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.showingTrackInfo = true;
		this.activity.startRefreshProgress();
		this.activity.showDialog(2);
	}
	
	private final Audio474382 activity;
	private final AudioItem item;
}
