/*
 * The player kinds a screen can be set to; STREAM is the only one.
 */
package com.velbeRen;

public enum PlayerType {
	STREAM
}
