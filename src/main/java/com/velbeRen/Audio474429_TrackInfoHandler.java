/*
 * Fills the owner's track-info fields from a lookup result plus the item's title and description,
 * then shows dialog 2 after closing dialog 3.
 */
package com.velbeRen;

final class Audio474429_TrackInfoHandler implements InfoCallback
{
	final Audio474429 owner;
	final AudioItem item;
	
	Audio474429_TrackInfoHandler(Audio474429 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.hideRefreshAction();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (trackInfo!=null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showRefreshAction();
		owner.showDialog(2);
	}
}
