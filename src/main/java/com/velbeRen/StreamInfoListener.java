package com.velbeRen;

/**
 * Receives a ShoutcastTask's result on the main thread: an error text (null when there is none)
 * and the info read from the status page (null when there was none or it was not in the 7.html
 * format).
 */
public interface StreamInfoListener {
	/**
	 * Either argument may be null, and both are null after an IOException with no message.
	 */
	void onGotStreamInfo(String error, StreamInfo info);
}
