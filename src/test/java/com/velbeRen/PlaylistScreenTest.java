/*
 * Opens screens through a Phone and checks the rows they show. For Audio474382 it also checks the
 * order of its manager's local broadcasts and the refresh spinner. phone() clears the static state
 * a Robolectric run keeps between tests (the broadcast bus, the manager's current playlist, the
 * player's playlist) before any test uses its phone. Waits settle the phone until a condition
 * holds, since the managers work on their own threads. Expandable records each manager broadcast
 * with its STATUS and whether the refresh action view was expanded at that moment, and it tracks
 * the Audio474382 instance the launcher creates.
 */
package com.velbeRen;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The playlist jobs through the screens, as a person starts them from the launcher.
@RunWith(Enclosed.class)
public class PlaylistScreenTest {
	/**
	 * Actions and broadcasts share this prefix; a recorded name is what follows PREFIX plus
	 * "broadcast.", which is 10 characters.
	 */
	static final String PREFIX = "com.velbeRen.Audio474382.PlaylistManager.";
	static final String FILE = "Audio474382_playlist.json";
	/**
	 * The five rows of an expanded Audio474382 list; the other screens show the first three.
	 */
	static final List<String> EXPANDED = Arrays.asList("Tone", "Example Track", "Example Radio", "Episode 1: Low tone", "Episode 2: High tone");

	/** A new phone whose process holds nothing from earlier tests (statics outlive a test in Robolectric). */
	static Phone phone() throws Exception {
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Static in the manager, so a list left from an earlier test would otherwise still be
		// current.
		Audio474382_PlaylistManager.setCurrentPlaylist(null);
		Phone phone = new Phone();
		// Cleared on the instance the phone created, since the player's playlist is static too.
		phone.service(AudioService.class).setPlaylist(null);
		return phone;
	}

	/** Lets the phone settle until done: the managers work on their own threads. */
	static void await(Phone phone, BooleanSupplier done) {
		// Unlike CacheTest's await, a timeout does not fail here; the assertions after it do.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; )
			phone.settle();
	}

	/** The titles of the rows a person sees. */
	static List<String> rows(Activity screen) {
		RecyclerView recycler = Start.find(screen.getWindow().getDecorView(), RecyclerView.class);
		List<String> titles = new ArrayList<>();
		// Only attached children are read, so rows that are not laid out are missing from the
		// result.
		for (int i = 0; i < recycler.getChildCount(); i++)
			titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
		return titles;
	}

	/**
	 * h1000dp gives a window tall enough for all five rows to be laid out, since rows() reads only
	 * attached children.
	 */
	@RunWith(ParameterizedRobolectricTestRunner.class)
	@Config(qualifiers = "h1000dp")
	public static class EachScreen {
		@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
		public static List<Object[]> screens() {
			List<Object[]> screens = new ArrayList<>();
			for (Class<?> screen : Launcher.SCREENS)
				screens.add(new Object[] { screen.getSimpleName() });
			return screens;
		}

		private final String screen;

		public EachScreen(String screen) {
			this.screen = screen;
		}

		@Test
		public void showsItsListAndMarksTheCurrentTrack() throws Exception {
			Phone phone = phone();
			Activity shown = phone.open(Class.forName("com.velbeRen." + screen).asSubclass(Activity.class)).get();
			List<String> expected = screen.equals("Audio474382") ? EXPANDED : Arrays.asList("Tone", "Example Track", "Example Radio");
			// Waits for at least one row, because the list is built off the main thread.
			await(phone, () -> !rows(shown).isEmpty());
			assertEquals(expected, rows(shown));
			RecyclerView recycler = Start.find(shown.getWindow().getDecorView(), RecyclerView.class);
			// Row 0 is marked as current even before anything plays.
			assertEquals(View.VISIBLE, recycler.getChildAt(0).findViewById(R.id.now_playing_indicator).getVisibility());
			assertEquals(View.INVISIBLE, recycler.getChildAt(1).findViewById(R.id.now_playing_indicator).getVisibility());
			// Only an expandable list offers the refresh.
			assertEquals(screen.equals("Audio474382"), Start.find(shown.getWindow().getDecorView(), Toolbar.class).getMenu().findItem(R.id.refresh) != null);
		}
	}

	/** Audio474382 holds the podcast feed: its list is loaded, expanded and saved by its manager. */
	@RunWith(RobolectricTestRunner.class)
	@Config(qualifiers = "h1000dp")
	public static class Expandable {
		Phone phone;
		final List<String> broadcasts = new ArrayList<>();
		/**
		 * shown is set by the lifecycle callback below and read by the receiver; both run on the
		 * main looper.
		 */
		Context app = RuntimeEnvironment.getApplication();
		Activity shown;

		@Before
		public void setUp() throws Exception {
			phone = phone();
			IntentFilter filter = new IntentFilter();
			for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
				filter.addAction(PREFIX + "broadcast." + action);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// STATUS is read under the shared PlaylistManager extra name, not under the
					// screen's prefix.
					String status = intent.getStringExtra("com.velbeRen.PlaylistManager.extra.STATUS");
					// For example,
					// "com.velbeRen.Audio474382.PlaylistManager.broadcast.PLAYLIST_SAVED" becomes
					// "PLAYLIST_SAVED".
					String action = intent.getAction().substring(PREFIX.length() + 10);
					// Seen before the screen's own receiver, registered later, handles it.
					boolean spinning = (shown != null) && (refresh(shown) != null) && refresh(shown).isActionViewExpanded();
					// An entry is the action, then a space and the status if there is one, then "
					// spinning" if the spinner shows, e.g. "PLAYLIST_EXPANDED spinning".
					broadcasts.add(action + (status != null ? " " + status : "") + (spinning ? " spinning" : ""));
				}
			}, filter);
			// The screen a person sees, from its creation on.
			((Application) app).registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { Application.ActivityLifecycleCallbacks.class }, (proxy, method, args) -> {
						// The proxy handles only onActivityCreated; every other callback returns
						// null, which suits their void results.
						if (method.getName().equals("onActivityCreated") && (args[0] instanceof Audio474382))
							shown = (Activity) args[0];
						return null;
					}));
		}

		/** Lets the phone settle until the manager has sent the given broadcast. */
		void await(String broadcast) {
			// Matched by prefix, so an entry with " spinning" after it still counts.
			PlaylistScreenTest.await(phone, () -> broadcasts.stream().anyMatch(b -> b.startsWith(broadcast)));
		}

		MenuItem refresh(Activity screen) {
			return Start.find(screen.getWindow().getDecorView(), Toolbar.class).getMenu().findItem(R.id.refresh);
		}

		@Test
		public void expandsAndSavesTheListWhenThereIsNoFile() {
			phone.open(Audio474382.class);
			await("PLAYLIST_SAVED");
			// With no file: NOT_FOUND, then an expansion reported while the spinner shows, then
			// the save.
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED spinning", "PLAYLIST_SAVED"), broadcasts);
			assertEquals(EXPANDED, rows(shown));
			assertFalse(refresh(shown).isActionViewExpanded());
			assertTrue(new File(app.getFilesDir(), FILE).exists());
		}

		@Test
		public void loadsTheFileUnderADayOldElseExpandsTheList() throws Exception {
			// Aged one day less a minute (86400000 - 60000 ms), so the file is fresh and gets
			// loaded.
			PlaylistTest.writeAged(app, saved(), FILE, 86400000 - 60000);
			ActivityController<Audio474382> first = phone.open(Audio474382.class);
			await("PLAYLIST_SAVED");
			// The screen saves a loaded list again, with its own repeat and shuffle modes.
			assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
			assertEquals(Arrays.asList("Saved"), rows(shown));
			// The first screen is destroyed before the second open, so only one Audio474382 screen
			// is live.
			first.pause().stop().destroy();
			phone.settle();

			// Aged one day plus a minute, so loading reports STALE and the list is expanded
			// instead.
			PlaylistTest.writeAged(app, saved(), FILE, 86400000 + 60000);
			broadcasts.clear();
			phone.open(Audio474382.class);
			await("PLAYLIST_SAVED");
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED spinning", "PLAYLIST_SAVED"), broadcasts);
			assertEquals(EXPANDED, rows(shown));
		}

		@Test
		public void refreshExpandsAgainWithTheSpinnerUntilExpanded() throws Exception {
			openWithSavedList();
			shadowOf(shown).clickMenuItem(R.id.refresh);
			// The spinner shows at once, before any broadcast.
			assertTrue(refresh(shown).isActionViewExpanded());
			await("PLAYLIST_SAVED");
			// No load here: a refresh only expands and saves.
			assertEquals(Arrays.asList("PLAYLIST_EXPANDED spinning", "PLAYLIST_SAVED"), broadcasts);
			assertEquals(EXPANDED, rows(shown));
			assertFalse(refresh(shown).isActionViewExpanded());
		}

		/**
		 * Builds a manager request with the screen's resource arrays; SAVE_AFTER_EXPANDING is set
		 * on every one.
		 */
		Intent action(String action, String file) {
			Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio474382_PlaylistManager.class);
			intent.putExtra("com.velbeRen.PlaylistManager.extra.FILENAME", file);
			intent.putExtra("com.velbeRen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio474382_track_files);
			intent.putExtra("com.velbeRen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio474382_track_titles);
			intent.putExtra("com.velbeRen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio474382_track_descriptions);
			intent.putExtra("com.velbeRen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio474382_track_types);
			return intent.putExtra("com.velbeRen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		}

		/** A list unlike the screen's resources, as if saved earlier. */
		static Playlist saved() {
			// One asset track titled "Saved", so the rows show whether the file or the resources
			// were used.
			return new Playlist.PlaylistExpander("Audio474382/playlist_1", null).addTracks(new String[] { "sound1.wav" },
					new String[] { "Saved" }, new String[] { "From the file" }, new String[] { "asset" }).build();
		}

		void openWithSavedList() throws Exception {
			// Age 0: a fresh file, loaded when the screen opens.
			PlaylistTest.writeAged(app, saved(), FILE, 0);
			phone.open(Audio474382.class);
			await("PLAYLIST_SAVED");
			// Cleared so each test sees only the broadcasts it caused.
			broadcasts.clear();
		}

		@Test
		public void emptyFileNameLoadsNothingAndSavesNothing() throws Exception {
			openWithSavedList();
			// With an empty file name the expansion is still reported but nothing is saved, and
			// the load fails with ERROR_LOADING.
			app.startService(action("EXPAND", ""));
			app.startService(action("LOAD", ""));
			await("ERROR");
			// No " spinning" on either entry: these requests came from the test, not from the
			// screen's refresh.
			assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "ERROR ERROR_LOADING"), broadcasts);
		}

		@Test
		public void cancelledExpansionIsReportedAndStopsTheSpinner() throws Exception {
			openWithSavedList();
			// The cancel comes before the screen's expansion is handled: reported as cancelled, then as failed.
			app.startService(action("CANCEL", null));
			shadowOf(shown).clickMenuItem(R.id.refresh);
			await("ERROR ERROR_EXPANDING");
			// Both errors arrive while the spinner still shows; the screen's own receiver then
			// hides it.
			assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING spinning", "ERROR ERROR_EXPANDING spinning"), broadcasts);
			assertFalse(refresh(shown).isActionViewExpanded());
			// The rows keep the list loaded from the file.
			assertEquals(Arrays.asList("Saved"), rows(shown));
		}
	}
}
