/*
 * Listener that forwards fetched stream info, with the item it was created for, to the activity's
 * showTrackInfo. On error, only codes -3 and -1 keep the response in lastBadHtml.
 */
package com.velbeRen;

final class Audio474382_StreamInfoHandler implements StreamInfoFetcher.TrackInfoListener {
	
	Audio474382_StreamInfoHandler(Audio474382 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		this.activity.showTrackInfo(this.item, info);
	}
	
	@Override
	public final void onError(String response, int code) {
		if ((code == -3) || (code == -1)) {
			this.activity.lastBadHtml = response;
		}
	}
	
	private final Audio474382 activity;
	private final AudioItem item;
}
