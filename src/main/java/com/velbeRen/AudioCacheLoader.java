package com.velbeRen;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME, registers the map under that name and answers LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR, with all extras of the request.
 */
public class AudioCacheLoader extends IntentService {
	// Set when the service is stopped before the load finishes.
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time. A reply is sent whatever the outcome.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.velbeRen.extra.FILENAME");
		// LOADED is the default; the branches below only replace it.
		String action = "com.velbeRen.AudioCacheLoader.broadcast.LOADED";

		try {
			AudioCacheMap map = AudioCacheMap.read(this, fileName);

			// Checked only after the read, so a stop during the read still finishes it, and a
			// cancelled map is never registered.
			if (cancelled) {
				action = "com.velbeRen.AudioCacheLoader.broadcast.CANCELLED";
			} else {
				// Registered before LOADED, since AudioCacheService fetches it with getCache.
				AudioCacheService.registerCache(fileName, map);
			}
		} catch (FileNotFoundException e) {
			// A missing file gets its own answer instead of ERROR. This catch must stay ahead of
			// IOException, its superclass.
			action = "com.velbeRen.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			action = "com.velbeRen.AudioCacheLoader.broadcast.ERROR";
		}

		AudioCacheSaver.reply(this, intent, action);
	}
}
