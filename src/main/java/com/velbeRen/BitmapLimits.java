package com.velbeRen;

/**
 * The largest bitmap size the hardware canvas accepts, written by MaxTextureSizeLinearLayout.
 */
public class BitmapLimits {
	/**
	 * Both values are zero until MaxTextureSizeLinearLayout writes them.
	 */
	static int maxWidth;
	static int maxHeight;
}
