package com.velbeRen;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache map file, by uri, oldest first. Item paths are relative to
 * getDirectory(). Setters add the item when it is missing.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String uri, String path, boolean success);
	}

	/**
	 * Shared and with cacheSize 0: an item added to it is dropped again at once, so setters on
	 * EMPTY keep nothing.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public CacheController.CacheListener statusListener;
	public DeleteListener deleteListener;
	private final int cacheSize;

	// Beyond cacheSize items the oldest one is dropped, and its downloaded file deleted.
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			// Called after each insert, so at most one item, the oldest, goes per put. For
			// example, with cacheSize 2, adding a third uri drops the first.
			if (size() <= cacheSize)
				return false;

			// Only an item marked downloaded has a file to delete. The path is read while the item
			// is still in the map, because removal follows the true return.
			if (eldest.getValue().flagged) {
				final String uri = eldest.getKey();
				final String path = getCachedPath(uri);
				// The delete runs off the caller's thread. deleteListener is checked when the
				// delete completes and is told on the main thread.
				new AsyncFileCheck(new AsyncFileCheck.FileCheckCallback() {
					@Override
					public void onComplete(boolean success) {
						if (deleteListener != null) {
							deleteListener.onDeleted(uri, path, success);
						}
					}
				}).execute(path);
			}

			return true;
		}
	};

	public AudioCacheMap(int cacheSize, DeleteListener deleteListener) {
		this.cacheSize = cacheSize;
		this.deleteListener = deleteListener;
	}

	/**
	 * Not synchronized: callers hold the lock, except read, which has the only reference to its
	 * new map. Adding an item can evict the oldest one.
	 */
	private CacheItem itemFor(String uri) {
		CacheItem item = items.get(uri);

		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}

		return item;
	}

	public synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	/**
	 * A copy of the item, so later changes do not show in it; an empty item when there is none.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		CacheItem copy = CacheItem.empty();

		if (item != null) {
			copy.flagged = item.flagged;
			copy.path = item.path;
			copy.state = item.state;
			copy.priority = item.priority;
		}

		return copy;
	}

	public synchronized CacheItem.CacheState getState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/**
	 * Only an actual change of state is reported to statusListener.
	 */
	public synchronized void setState(String uri, CacheItem.CacheState state) {
		CacheItem item = itemFor(uri);

		if (item.state != state) {
			item.state = state;

			if (statusListener != null) {
				statusListener.onStatusChanged(uri, state);
			}
		}
	}

	/**
	 * The priority is set even when the state is unchanged and nothing is reported.
	 */
	public synchronized void setState(String uri, int position, CacheItem.CacheState state) {
		itemFor(uri).priority = position;
		setState(uri, state);
	}

	public synchronized void setDownloaded(String uri, boolean downloaded) {
		itemFor(uri).flagged = downloaded;
	}

	public synchronized void setPriority(String key, int priority) {
		itemFor(key).priority = priority;
	}

	public synchronized void setPath(String uri, String path) {
		itemFor(uri).path = path;
	}

	/**
	 * True when the item's file is kept in the cache.
	 */
	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.flagged;
	}

	/**
	 * The stored (relative) path of the item, or "".
	 */
	public synchronized String getItemPath(String key) {
		CacheItem item = items.get(key);
		return item != null && item.path != null ? item.path : "";
	}

	/**
	 * The absolute path of the item's file, or "" when it has no path. A key that names no item
	 * is taken as an item path (the screens pass CacheItem.path).
	 */
	public synchronized String getCachedPath(String key) {
		CacheItem item = items.get(key);
		String path = item != null ? item.path : key;

		if (path == null || path.length() == 0)
			return "";

		// For example, the path "ab-x.mp3" becomes getDirectory() followed by "/ab-x.mp3".
		return new File(getDirectory(), path).getAbsolutePath();
	}

	/**
	 * The app's folder on external storage; all cache maps share it.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.velbeRen/files/audio_cache").getAbsolutePath();
	}

	/**
	 * A file name for the uri, relative to getDirectory(). The uri's hash keeps files of
	 * different uris with the same name apart.
	 */
	public String generatePath(String uri) {
		// For example, a uri whose hash is -1 gives "ffffffff-" followed by the guessed name. A
		// negative hash shows as eight hex digits.
		return Integer.toHexString(uri.hashCode()) + "-" + URLUtil.guessFileName(uri, null, null);
	}

	/**
	 * Adds the other map's items; they replace items of the same uri.
	 */
	public synchronized void merge(AudioCacheMap other) {
		// Items are shared with other, not copied, so a later change through either map shows in
		// both. Uris already here keep their place in the order. New ones go to the end and can
		// evict the oldest.
		synchronized (other) {
			items.putAll(other.items);
		}
	}

	/**
	 * Writes the map as JSON ({uri: {flagged, path, state, priority}}) to the file of that name in
	 * the app's files folder.
	 */
	synchronized void write(Context context, String fileName) throws IOException, JSONException {
		JSONObject json = new JSONObject();

		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			// A null path adds no "path" key, because JSONObject.put drops null values. read turns
			// the missing key back into null.
			json.put(entry.getKey(), new JSONObject()
				.put("flagged", item.flagged)
				.put("path", item.path)
				.put("state", item.state.name())
				.put("priority", item.priority));
		}

		// MODE_PRIVATE replaces any earlier file of that name.
		FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);

		try {
			out.write(json.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Reads a map written by write. A missing file throws FileNotFoundException.
	 */
	static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
		File file = context.getFileStreamPath(fileName);
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		// The whole file is read at once; its length is cast to int.
		byte[] data = new byte[(int) file.length()];

		try {
			in.readFully(data);
		} finally {
			in.close();
		}

		JSONObject json = new JSONObject(new String(data, "UTF-8"));
		// The size comes from the service, not from the file. A file with more items than that
		// loses its oldest ones while it is read, and their downloaded files are deleted with no
		// listener told.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		Iterator<String> keys = json.keys();

		while (keys.hasNext()) {
			String uri = keys.next();
			JSONObject itemJson = json.getJSONObject(uri);
			CacheItem item = map.itemFor(uri);
			item.flagged = itemJson.getBoolean("flagged");
			item.path = itemJson.optString("path", null);
			// valueOf throws IllegalArgumentException for a name that is not a CacheState.
			item.state = CacheItem.CacheState.valueOf(itemJson.getString("state"));
			item.priority = itemJson.getInt("priority");
		}

		return map;
	}
}
