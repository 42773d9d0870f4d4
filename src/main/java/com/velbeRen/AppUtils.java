package com.velbeRen;

import android.content.Context;

/**
 * The app's name as the screens show it in shared text.
 */
public class AppUtils {
	// The app has one name, so its index is always 0.
	static int getIndex(Context context) {
		return 0;
	}

	/**
	 * Every index gives the same name, R.string.app_name.
	 */
	static String getAppName(Context context, int index) {
		return context.getString(R.string.app_name);
	}
}
