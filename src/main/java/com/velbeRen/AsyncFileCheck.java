package com.velbeRen;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then reports on the main thread
 * whether the delete succeeded.
 */
public class AsyncFileCheck extends AsyncTask<String, Void, Boolean> {
	public interface FileCheckCallback {
		void onComplete(boolean success);
	}

	private final FileCheckCallback callback;

	public AsyncFileCheck(FileCheckCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used, and calling execute() with none throws. A missing file
		// gives false.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// Runs on the main thread; the callback must not be null.
		callback.onComplete(success);
	}
}
