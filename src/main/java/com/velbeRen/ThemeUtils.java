package com.velbeRen;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Looks up theme attributes: resource ids, themed contexts and colours.
 */
public class ThemeUtils {
	// Returns the resource id the attribute points to, or 0 when the theme does not set it.
	static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references, so resourceId is the final resource and not another
		// attribute.
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	static Context getThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	static int getTextColor(Context context) {
		// The colour is 0, transparent, when the theme does not set textColorPrimary.
		return getThemeColor(context, android.R.attr.textColorPrimary, 0);
	}

	/**
	 * The primary colour is used when the theme has no secondary text colour.
	 */
	static int getSecondaryTextColor(Context context, int primary) {
		return getThemeColor(context, android.R.attr.textColorSecondary, primary);
	}

	static int getThemeColor(Context context, int attr) {
		return getThemeColor(context, attr, 0);
	}

	private static int getThemeColor(Context context, int attr, int defaultColor) {
		TypedArray typedArray = context.obtainStyledAttributes(new int[] { attr });
		// For a colour state list, getColor() returns that list's default colour.
		int color = typedArray.getColor(0, defaultColor);
		// The array is recycled after the read and must not be used after this line.
		typedArray.recycle();
		return color;
	}
}
