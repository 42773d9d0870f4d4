package com.velbeRen;

/**
 * Holds the stream-info listener the Audio<N>_StreamInfoHandler classes implement.
 */
public interface StreamInfoFetcher {

	/**
	 * Nested, so implementers name it StreamInfoFetcher.TrackInfoListener.
	 */
	interface TrackInfoListener {
		void onStreamInfo(StreamInfo info);

		/**
		 * Codes -1 and -3 come with the raw response.
		 */
		void onError(String response, int code);
	}
}
