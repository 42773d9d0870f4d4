package com.velbeRen;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/**
 * An ordered list of tracks with a current index. In SHUFFLE order, advance() and previous()
 * follow playOrder, which shuffle() reorders; otherwise they follow the list order.
 */
public class Playlist {
	/** The track type in a screen's types array that marks an RSS 2.0 podcast feed. */
	private static final String PODCAST = "podcast";

	public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	public enum AdvanceReason { MANUAL }

	public String id;
	public String name;
	public String folder;
	/** The class name of the screen that built this list. */
	public String className;
	public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * AudioService.setState writes this field on every state change.
	 */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	public String description, category, language, author, title, source, subtitle, artwork, creator, link, imageUrl, mode, options, flags, extras;

	private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * playOrder holds each item index once. In SHUFFLE, position p plays items[playOrder[p]]. For
	 * example, [2, 0, 1] plays item 2 first.
	 */
	private final ArrayList<Integer> playOrder = new ArrayList<Integer>();
	/**
	 * -1 means no current track.
	 */
	private int currentIndex = -1;

	private Playlist() {
	}

	public int size() {
		return items.size();
	}

	/** The same list: the same id. */
	public boolean isSameAs(Playlist playlist) {
		// Two lists that both have a null id count as the same.
		return (playlist != null) && TextUtils.equals(id, playlist.id);
	}

	/** The very same object. */
	public boolean matches(Object object) {
		return this == object;
	}

	public boolean sameOrderAs(Playlist playlist) {
		// Two lists have the same order when their play orders hold the same indices in the same
		// sequence.
		return (playlist == this) || ((playlist != null) && playOrder.equals(playlist.playOrder));
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	/** Null for an index out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getUrl(int index) {
		// Unlike getItem, this throws for an index out of range.
		return items.get(index).url;
	}

	/**
	 * This returns the first item with the same URL and title, or -1 when there is none.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).isSameAs(item))
				return i;
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++)
			if (TextUtils.equals(items.get(i).url, url))
				return i;
		return -1;
	}

	/** Steps back in play order. Before the first track: the last with ALL_TRACKS, else the first. */
	public void previous() {
		// From no track (-1) the position drops below 0, so previous() lands on the first track,
		// or the last with ALL_TRACKS.
		int position = positionOf(currentIndex) - 1;
		if (position < 0)
			position = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
		// In an empty list neither 0 nor size - 1 is valid, so the index becomes -1.
		currentIndex = isValidIndex(position) ? indexAt(position) : -1;
	}

	/**
	 * Steps on in play order. After the last track: the first with ALL_TRACKS, else -1 (none).
	 * ONE_TRACK does not hold a MANUAL advance.
	 */
	public void advance(AdvanceReason reason) {
		// From -1 the position is 0, so advance() starts at the first track. With 3 tracks and
		// position 2, the next position is 3: it becomes 0 with ALL_TRACKS, otherwise -1.
		int position = positionOf(currentIndex) + 1;
		if ((position >= items.size()) && (repeatMode == RepeatMode.ALL_TRACKS))
			position = 0;
		currentIndex = isValidIndex(position) ? indexAt(position) : -1;
	}

	public void shuffle() {
		// Only the play order changes. currentIndex keeps pointing at the same item.
		Collections.shuffle(playOrder);
	}

	private int positionOf(int index) {
		// In SHUFFLE, an index missing from playOrder (-1 included) gives position -1.
		return (order == PlaylistOrder.SHUFFLE) ? playOrder.indexOf(index) : index;
	}

	private int indexAt(int position) {
		return (order == PlaylistOrder.SHUFFLE) ? playOrder.get(position) : position;
	}

	private void setItems(ArrayList<AudioItem> list) {
		// This is called once, on a new Playlist from build(), so playOrder becomes 0..n-1 in list
		// order. For n = 3 that is [0, 1, 2].
		items.addAll(list);
		for (int i = 0; i < list.size(); i++)
			playOrder.add(i);
		// A non-empty list starts on its first item.
		currentIndex = list.isEmpty() ? -1 : 0;
	}

	/** Nothing to refresh: a Playlist keeps no shared state. */
	public static void refreshState() {
	}

	/** True when the screen's list holds a podcast feed, which has to be expanded. */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		// A single podcast entry makes the whole list expandable.
		return Arrays.asList(context.getResources().getStringArray(typesArrayRes)).contains(PODCAST);
	}

	/**
	 * Builds a Playlist from a screen's four arrays (files, titles, descriptions, types). A
	 * podcast feed is replaced by its items; the other types name an AudioItem.StreamType.
	 */
	public static class PlaylistExpander {
		/** Feeds shipped as assets are read through the app's assets, kept by the Context ctor. */
		private static AssetManager assets;

		public String key;
		public String className;
		public ExpandMode expandMode;
		public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description, category, language, author, title, source, subtitle, artwork, creator, link, imageUrl, mode, options, flags, extras;

		private String name;
		private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * These flags are volatile because another thread reads them while addTracks runs.
		 */
		private volatile boolean started, finished, cancelled, failed;

		/**
		 * This only sets the static AssetManager shared by all expanders. An expander built from
		 * id and name can open asset feeds only after one was built with a Context.
		 */
		public PlaylistExpander(Context context) {
			assets = context.getApplicationContext().getAssets();
		}

		public PlaylistExpander(String id, String name) {
			this.key = id;
			this.name = name;
		}

		public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes), resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// started is set before the work, so isRunning() is true while the tracks are read.
			started = true;
			try {
				// The four arrays are read by the same index, so titles, descriptions and types
				// need at least files.length entries. A cancel takes effect before the next entry.
				for (int i = 0; (i < files.length) && !cancelled; i++) {
					// Types are lower-case StreamType names. Upper-casing with Locale.US keeps the
					// result independent of the device locale, such as one with a dotless i.
					if (PODCAST.equals(types[i]))
						addFeed(files[i]);
					else
						items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.StreamType.valueOf(types[i].toUpperCase(Locale.US))));
				}
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				// Items added before the failure stay in the list, but build() returns null.
				failed = true;
			}
			// finished is set after a failure too, so isRunning() turns false either way.
			finished = true;
			return this;
		}

		/** Adds the feed's items (title, description, enclosure url); takes the channel's description, category and language. */
		private void addFeed(String file) throws IOException, XmlPullParserException {
			// A name starting with "http" is fetched over the network and blocks, so addTracks
			// must run off the main thread. Any other name is read as an asset.
			InputStream in = file.startsWith("http") ? new URL(file).openStream() : assets.open(file);
			try {
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take it from the XML declaration.
				parser.setInput(in, null);
				String itemTitle = null, itemDescription = null, url = null;
				for (int event = parser.next(); (event != XmlPullParser.END_DOCUMENT) && !cancelled; event = parser.next()) {
					String tag = parser.getName();
					// The item is added at its end tag, so title, description and enclosure can
					// come in any order within it.
					if ((event == XmlPullParser.END_TAG) && "item".equals(tag)) {
						items.add(new AudioItem(url, itemTitle, itemDescription, url.startsWith("http") ? AudioItem.StreamType.HTTP : AudioItem.StreamType.ASSET));
						// The fields are cleared so the next item doesn't inherit them.
						itemTitle = itemDescription = url = null;
					} else if (event == XmlPullParser.START_TAG) {
						// An enclosure is taken at any depth, and the last one in an item wins.
						int depth = parser.getDepth();
						// depth 3: rss > channel > x; depth 4: rss > channel > item > x
						if ("enclosure".equals(tag))
							url = parser.getAttributeValue(null, "url");
						else if ((depth == 3) && "description".equals(tag))
							description = parser.nextText();
						else if ((depth == 3) && "category".equals(tag))
							category = parser.nextText();
						else if ((depth == 3) && "language".equals(tag))
							language = parser.nextText();
						else if ((depth == 4) && "title".equals(tag))
							itemTitle = parser.nextText();
						else if ((depth == 4) && "description".equals(tag))
							itemDescription = parser.nextText();
					}
				}
			} finally {
				in.close();
			}
		}

		/** Null after a cancelled or failed expansion. */
		public Playlist build() {
			if (cancelled || failed)
				return null;
			Playlist playlist = new Playlist();
			playlist.id = key;
			playlist.name = name;
			playlist.className = className;
			playlist.order = order;
			playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.category = category;
			playlist.language = language;
			playlist.author = author;
			playlist.title = title;
			playlist.source = source;
			playlist.subtitle = subtitle;
			playlist.artwork = artwork;
			playlist.creator = creator;
			playlist.link = link;
			playlist.imageUrl = imageUrl;
			playlist.mode = mode;
			playlist.options = options;
			playlist.flags = flags;
			playlist.extras = extras;
			// The items are added to the Playlist's own list, so later changes to this expander's
			// list don't reach it.
			playlist.setItems(items);
			// Shuffling comes after setItems, so playOrder already holds every index. currentIndex
			// stays 0, the first list item, not the first in play order.
			if (order == PlaylistOrder.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}

		public boolean isPending() {
			return !started;
		}

		public boolean isRunning() {
			return started && !finished;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** May be called from another thread while addTracks runs. */
		public void cancel() {
			cancelled = true;
		}
	}

	/** Writes a Playlist to a JSON file in the app's files folder, with the time of writing, and reads it back. */
	public static class PlaylistLoader {
		public enum State { CANCELLED }

		/** Set to CANCELLED from another thread to stop a read. */
		public volatile State state;
		/** When the file was written, in ms. */
		public long timestamp;

		private Playlist playlist;
		private volatile boolean started, finished, failed;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when there is no such file. A file that is no playlist makes hasFailed() true. */
		public void read(Context context, String file) throws IOException {
			started = true;
			try {
				// A missing file throws FileNotFoundException to the caller. The finally block
				// still sets finished.
				InputStream in = context.openFileInput(file);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					for (int n = in.read(buffer); (n != -1) && !isCancelled(); n = in.read(buffer))
						bytes.write(buffer, 0, n);
				} finally {
					in.close();
				}
				// A cancelled read leaves the held Playlist and timestamp unchanged and does not
				// set failed.
				if (isCancelled())
					return;
				// The bytes are decoded as UTF-8, the encoding write() uses.
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				// A file without a timestamp fails like any file that is not a playlist.
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json);
			} catch (JSONException e) {
				e.printStackTrace();
				failed = true;
			} finally {
				finished = true;
			}
		}

		public void write(Context context, String file) throws IOException {
			started = true;
			try {
				JSONObject json = toJson(playlist);
				json.put("timestamp", System.currentTimeMillis());
				// MODE_PRIVATE replaces any existing file of that name.
				OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				// JSON errors reach the caller as IOException, so write() throws only one
				// exception type.
				throw new IOException(e);
			} finally {
				finished = true;
			}
		}

		/**
		 * This is null until a read succeeds, unless the loader was built with a Playlist.
		 */
		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasFailed() {
			return failed;
		}

		public boolean isPending() {
			return !started;
		}

		public boolean isRunning() {
			return started && !finished;
		}

		/**
		 * Only these fields are saved. author, title and the other extra fields come back null.
		 */
		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("folder", playlist.folder);
			json.put("className", playlist.className);
			json.put("description", playlist.description);
			json.put("category", playlist.category);
			json.put("language", playlist.language);
			json.put("order", playlist.order.name());
			json.put("repeatMode", playlist.repeatMode.name());
			// The index and play order are saved, so a restored list resumes at the same track in
			// the same shuffled order.
			json.put("currentIndex", playlist.currentIndex);
			json.put("playOrder", new JSONArray(playlist.playOrder));
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject track = new JSONObject();
				track.put("url", item.url);
				track.put("title", item.title);
				track.put("description", item.description);
				track.put("artist", item.artist);
				track.put("album", item.album);
				track.put("year", item.year);
				track.put("stream", item.stream.name());
				items.put(track);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();
			// A null field is left out of the JSON on writing, so a missing key reads back as
			// null.
			playlist.id = json.optString("id", null);
			playlist.name = json.optString("name", null);
			playlist.folder = json.optString("folder", null);
			playlist.className = json.optString("className", null);
			playlist.description = json.optString("description", null);
			playlist.category = json.optString("category", null);
			playlist.language = json.optString("language", null);
			// order, repeatMode, currentIndex, playOrder, items and each track's stream are
			// required. Without them a JSONException makes hasFailed() true.
			playlist.order = PlaylistOrder.valueOf(json.getString("order"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.currentIndex = json.getInt("currentIndex");
			JSONArray playOrder = json.getJSONArray("playOrder");
			for (int i = 0; i < playOrder.length(); i++)
				playlist.playOrder.add(playOrder.getInt(i));
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject track = items.getJSONObject(i);
				AudioItem item = new AudioItem(track.optString("url", null), track.optString("title", null), track.optString("description", null), AudioItem.StreamType.valueOf(track.getString("stream")));
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				playlist.items.add(item);
			}
			return playlist;
		}
	}
}
