package com.velbeRen;

/**
 * Receives a ShoutcastTask's result on the main thread: the raw status page (null when none came
 * back) and the info read from it (null when there was none or it was not in the 7.html format).
 */
public interface StreamInfoListener {
	void onGotStreamInfo(String response, StreamInfo info);
}
