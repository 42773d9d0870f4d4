/*
 * Checks a Playlist built in memory: the order in which advance() and previous() move under each
 * repeat mode and under shuffle, and a round trip through a JSON file in the app's files directory
 * and through a Parcel. It also checks how the playlist manager services judge a saved file's age
 * and report an unreadable one. The helpers list() and playOrder() are shared by the tests. list
 * builds numbered tracks, and playOrder walks a list from its start with repeat off, so two lists
 * can be compared by the indices they visit. writeAged rewrites a saved file's timestamp to give
 * it any age.
 */
package com.velbeRen;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

// The rules the playlist jobs rest on: advancing in order and repeat mode, the JSON file, freshness.
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * The Robolectric application context; its files directory is where write and read resolve
	 * bare file names, which is why the junk and bad files are written there directly.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	static Playlist list(int size) {
		// Example: list(3) gives tracks at 0.mp3, 1.mp3 and 2.mp3 titled Track 0, Track 1 and
		// Track 2; the titles array fills two of addTracks' arguments.
		String[] files = new String[size], titles = new String[size], types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "https://127.0.0.1/" + i + ".mp3";
			titles[i] = "Track " + i;
			types[i] = "http";
		}
		return new Playlist.PlaylistExpander("id", "name").addTracks(files, titles, titles, types).build();
	}

	/** The indices advance() visits from before the first track until it runs out (repeat off). */
	static List<Integer> playOrder(Playlist playlist) {
		List<Integer> visited = new ArrayList<>();
		// Repeat is forced off so the walk can end, and the setting stays on the playlist after
		// the call, so callers that need another mode set it again afterwards.
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(-1);
		// Starting from -1, the first advance lands on the first track in play order; the loop
		// stops once advance past the last track leaves a negative index.
		for (playlist.advance(Playlist.AdvanceReason.MANUAL); playlist.getCurrentIndex() >= 0; playlist.advance(Playlist.AdvanceReason.MANUAL))
			visited.add(playlist.getCurrentIndex());
		return visited;
	}

	@Test
	public void advancesAndStepsBackByRepeatMode() {
		Playlist playlist = list(3);
		assertEquals(Arrays.asList(0, 1, 2), playOrder(playlist));
		// With repeat off, previous() on the first track stays at 0 rather than wrapping.
		playlist.setCurrentIndex(0);
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());
		// ONE_TRACK does not hold a manual advance on the same track: it still moves from 0 to 1.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, playlist.getCurrentIndex());
		// ALL_TRACKS wraps both ways: advance from the last index 2 goes to 0, and previous() from
		// 0 goes back to 2.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffledListAdvancesAndStepsBackInItsPlayOrder() {
		// Twenty tracks make a shuffle that keeps the natural order only once in 20! tries, so the
		// inequality below is not left to chance in practice.
		Playlist playlist = list(20);
		playlist.order = Playlist.PlaylistOrder.SHUFFLE;
		playlist.shuffle();
		List<Integer> order = playOrder(playlist);
		assertNotEquals(playOrder(list(20)), order);
		// Sorting the shuffled visits must give 0 to 19, so each track is played exactly once.
		List<Integer> sorted = new ArrayList<>(order);
		sorted.sort(null);
		assertEquals(playOrder(list(20)), sorted);
		// Stepping back from the sixth track in shuffled order must land on the fifth, so
		// previous() follows the play order, not the index.
		playlist.setCurrentIndex(order.get(5));
		playlist.previous();
		assertEquals(order.get(4), (Integer) playlist.getCurrentIndex());
	}

	@Test
	public void roundTripsThroughItsJsonFileAndAParcel() throws Exception {
		Playlist playlist = list(5);
		playlist.order = Playlist.PlaylistOrder.SHUFFLE;
		playlist.shuffle();
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(3);
		playlist.folder = "tones";
		playlist.getItem(1).artist = "Artist";
		// Taken before write, so the stored timestamp must fall between this and the time after
		// reading.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(playlist).write(app, "list.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.read(app, "list.json");
		Playlist read = loader.toPlaylist(app);
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		assertEquals(Arrays.asList("id", "name", "tones", Playlist.RepeatMode.ALL_TRACKS, 3, "Artist", "https://127.0.0.1/4.mp3"),
				Arrays.asList(read.id, read.name, read.folder, read.repeatMode, read.getCurrentIndex(), read.getItem(1).artist, read.getItem(4).url));
		// The shuffled play order survives the file, not only the current index.
		assertEquals(playOrder(playlist), playOrder(read));

		Parcel parcel = Parcel.obtain();
		read.getItem(1).writeToParcel(parcel, 0);
		// Rewinds the parcel so createFromParcel reads from the start of what was just written.
		parcel.setDataPosition(0);
		AudioItem item = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(item.isSameAs(playlist.getItem(1)) && "Artist".equals(item.artist) && !item.isAsset());

		// A file that does not exist surfaces as FileNotFoundException from read(); reaching
		// fail() means read accepted it.
		try {
			new Playlist.PlaylistLoader().read(app, "none.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		// A file that exists but holds no playlist does not throw; read() records the failure in
		// hasFailed() instead.
		Files.write(new File(app.getFilesDir(), "junk.json").toPath(), "no list".getBytes(StandardCharsets.UTF_8));
		loader = new Playlist.PlaylistLoader();
		loader.read(app, "junk.json");
		assertTrue(loader.hasFailed());
	}

	/** Writes the list to a file dated age ms ago. */
	static void writeAged(Context context, Playlist playlist, String file, long age) throws Exception {
		new Playlist.PlaylistLoader(playlist).write(context, file);
		File path = new File(context.getFilesDir(), file);
		// The file is parsed and written back with only the timestamp changed to now minus age, so
		// a negative age dates the file into the future.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(path.toPath()), StandardCharsets.UTF_8));
		json.put("timestamp", System.currentTimeMillis() - age);
		Files.write(path.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void managerTakesAFileUpToItsMaxAge() throws Exception {
		Audio474382_PlaylistManager manager = Robolectric.buildService(Audio474382_PlaylistManager.class).create().get();
		// Milliseconds in a day: 24 × 60 × 60 × 1000.
		long day = 86400000;
		// age, max age (-1: the intent's default of a day), status
		Object[][] cases = { { day - 60000, -1L, PlaylistStatus.FRESH }, { day + 60000, -1L, PlaylistStatus.STALE },
				{ -60000L, day, PlaylistStatus.STALE }, { 10 * day, 0L, PlaylistStatus.FRESH } };
		// Cases in order: a day less a minute under the default is FRESH; a day plus a minute is
		// STALE; a file dated a minute ahead is STALE even under a day's limit; with a max age of
		// 0, a ten-day-old file is FRESH.
		for (Object[] c : cases) {
			writeAged(app, list(1), "aged.json", (Long) c[0]);
			Intent load = new Intent(Audio474382_PlaylistManager.getActionPrefix() + "action.LOAD", null, app, Audio474382_PlaylistManager.class);
			load.putExtra("com.velbeRen.PlaylistManager.extra.FILENAME", "aged.json");
			// A -1 in the table leaves the extra out, so the manager falls back to its own
			// default.
			if ((Long) c[1] >= 0)
				load.putExtra("com.velbeRen.PlaylistManager.extra.MAX_AGE_MILLISECS", (Long) c[1]);
			// Called directly, so the load runs on the test thread and its status can be read as
			// soon as the call returns.
			manager.onHandleIntent(load);
			// The case array is the assertion message, so a failure names the case.
			assertEquals(Arrays.toString(c), c[2], Audio474382_PlaylistManager.getStatus(manager));
		}
	}

	@Test
	public void eachManagerReportsAnUnreadableFileAsALoadError() throws Exception {
		Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
		List<String> reasons = new ArrayList<>();
		// Each screen's manager is a Service found by name: the screen's class name plus
		// _PlaylistManager.
		for (Class<?> screen : Launcher.SCREENS) {
			String prefix = "com.velbeRen." + screen.getSimpleName() + ".PlaylistManager.";
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			// The default category is added so the filter still matches if the broadcast carries
			// it.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Receivers are never unregistered, but each listens only to its own screen's action
			// prefix, so each reason is added once.
			LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					reasons.add(intent.getStringExtra("com.velbeRen.PlaylistManager.extra.STATUS"));
				}
			}, filter);
			Class<? extends Service> manager = Class.forName(screen.getName() + "_PlaylistManager").asSubclass(Service.class);
			Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
			// setAccessible lets the reflective call through whatever access onHandleIntent is
			// declared with.
			handle.setAccessible(true);
			handle.invoke(Robolectric.buildService(manager).create().get(),
					new Intent(prefix + "action.LOAD", null, app, manager).putExtra("com.velbeRen.PlaylistManager.extra.FILENAME", "bad.json"));
			// Local broadcasts are delivered through the main looper, so it is idled before the
			// next screen is tried.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One ERROR_LOADING reason per screen, in launcher order, six in all.
		assertEquals(Collections.nCopies(6, PlaylistStatus.ERROR_LOADING.name()), reasons);
	}
}
