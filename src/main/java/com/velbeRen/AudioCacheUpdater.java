package com.velbeRen;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded at PATH) in the cache map file
 * AUDIO_CACHE_FILENAME, which is not the current one, and saves it. Answers SAVED, CANCELLED or
 * ERROR, with all extras of the request.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// This reads AUDIO_CACHE_FILENAME, not the FILENAME extra the base class reads.
		String fileName = intent.getStringExtra("com.velbeRen.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.velbeRen.extra.KEY");
		String path = intent.getStringExtra("com.velbeRen.extra.PATH");
		String action = "com.velbeRen.AudioCacheUpdater.broadcast.SAVED";

		try {
			AudioCacheMap map = AudioCacheService.getCache(fileName);

			// A map that is not in memory is read from its file, or started empty.
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, fileName);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}

				// Registering the map means the next update for the same file finds it in memory
				// and doesn't read the file again.
				AudioCacheService.registerCache(fileName, map);
			}

			// All maps share one directory, so the file name is the item path.
			map.setPath(key, new File(path).getName());
			// Path, downloaded flag and state are all set before the single write, so the file
			// gets all three together.
			map.setDownloaded(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.write(this, fileName);
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			action = "com.velbeRen.AudioCacheUpdater.broadcast.ERROR";
		}

		// As in the base class, a stopped service answers CANCELLED even after a successful write.
		if (cancelled) {
			action = "com.velbeRen.AudioCacheUpdater.broadcast.CANCELLED";
		}

		reply(this, intent, action);
	}
}
