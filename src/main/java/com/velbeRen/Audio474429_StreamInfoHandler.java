/*
 * Passes stream info for an item to the owner's showTrackInfo; on error, only codes -3 and -1
 * store the status text in lastBadHtml, and others are ignored.
 */
package com.velbeRen;

final class Audio474429_StreamInfoHandler implements StreamInfoFetcher.TrackInfoListener
{
	final Audio474429 owner;
	final AudioItem item;
	
	Audio474429_StreamInfoHandler(Audio474429 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String status, int errorCode)
	{
		if (errorCode == -3 ||
			errorCode == -1)
		{
			owner.lastBadHtml = status;
		}
	}
}
