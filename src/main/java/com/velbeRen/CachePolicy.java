package com.velbeRen;

import android.os.Environment;

/**
 * All three checks are the same mount test on external storage.
 */
public class CachePolicy {
	/**
	 * The cache directory is on external storage, so downloads and deletes need it mounted.
	 */
	public static boolean isAllowed() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isCacheEnabled() {
		return isAllowed();
	}

	public static boolean isDownloadAllowed() {
		return isAllowed();
	}
}
