package com.velbeRen;

/**
 * Formats a time in milliseconds as "m:ss".
 */
public class TimeFormat {
	static String format(int millis) {
		// The time is truncated to whole seconds, so 125999 gives "2:05"; the minutes have no
		// upper limit.
		int seconds = millis / 1000;
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
