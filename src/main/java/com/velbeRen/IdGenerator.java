package com.velbeRen;

/**
 * Hands out distinct request codes for pending intents.
 */
public class IdGenerator {
	private static int lastId;

	static int next() {
		// The first id is 1, and each call gives one more.
		return ++lastId;
	}
}
