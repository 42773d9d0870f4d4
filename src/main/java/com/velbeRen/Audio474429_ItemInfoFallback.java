/*
 * Shows dialog 2 with only the item's own title and description, blanking artist, album, year and
 * Shoutcast fields, after closing dialog 3 and resetting the refresh action.
 */
package com.velbeRen;

final class Audio474429_ItemInfoFallback implements Runnable
{
	final Audio474429 owner;
	final AudioItem item;
	
	Audio474429_ItemInfoFallback(Audio474429 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.hideRefreshAction();
		// Unlike Audio474429_TrackInfoHandler, the dialog is prepared before the fields are filled.
		owner.showRefreshAction();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
