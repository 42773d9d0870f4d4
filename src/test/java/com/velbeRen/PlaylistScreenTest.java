package com.velbeRen;

import android.app.Activity;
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

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The playlist jobs through the screens, as a person starts them from the launcher.
@RunWith(Enclosed.class)
public class PlaylistScreenTest {
	static final String PREFIX = "com.velbeRen.Audio474382.PlaylistManager.";
	static final String FILE = "Audio474382_playlist.json";
	static final List<String> EXPANDED = Arrays.asList("Tone", "Example Track", "Example Radio", "Episode 1: Low tone", "Episode 2: High tone");

	/** The titles of the rows a person sees. */
	static List<String> rows(Activity screen) {
		RecyclerView recycler = Start.find(screen.getWindow().getDecorView(), RecyclerView.class);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < recycler.getChildCount(); i++)
			titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
		return titles;
	}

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
			Phone phone = new Phone();
			phone.service(AudioService.class).setPlaylist(null);
			Activity shown = phone.open(Class.forName("com.velbeRen." + screen).asSubclass(Activity.class)).get();
			List<String> expected = screen.equals("Audio474382") ? EXPANDED : Arrays.asList("Tone", "Example Track", "Example Radio");
			assertEquals(expected, rows(shown));
			RecyclerView recycler = Start.find(shown.getWindow().getDecorView(), RecyclerView.class);
			assertEquals(View.VISIBLE, recycler.getChildAt(0).findViewById(R.id.now_playing_indicator).getVisibility());
			assertEquals(View.INVISIBLE, recycler.getChildAt(1).findViewById(R.id.now_playing_indicator).getVisibility());
		}
	}

	/** Audio474382 holds the podcast feed: its list is loaded, expanded and saved by its manager. */
	@RunWith(RobolectricTestRunner.class)
	@Config(qualifiers = "h1000dp")
	public static class Expandable {
		Phone phone;
		final List<String> broadcasts = new ArrayList<>();
		Context app = RuntimeEnvironment.getApplication();

		@Before
		public void setUp() throws Exception {
			phone = new Phone();
			phone.service(AudioService.class).setPlaylist(null);
			Audio474382_PlaylistManager.setCurrentPlaylist(null);
			IntentFilter filter = new IntentFilter();
			for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
				filter.addAction(PREFIX + "broadcast." + action);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String status = intent.getStringExtra("com.velbeRen.PlaylistManager.extra.STATUS");
					broadcasts.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
				}
			}, filter);
		}

		/** Lets the phone settle until the manager has sent the given broadcast. */
		void await(String broadcast) {
			for (long end = System.currentTimeMillis() + 10000; !broadcasts.contains(broadcast) && System.currentTimeMillis() < end; )
				phone.settle();
		}

		MenuItem refresh(Activity screen) {
			return Start.find(screen.getWindow().getDecorView(), Toolbar.class).getMenu().findItem(R.id.refresh);
		}

		@Test
		public void missingFileIsExpandedAndSaved() throws Exception {
			long t=System.currentTimeMillis();
			Activity shown = phone.open(Audio474382.class).get();
			System.out.println("open "+(System.currentTimeMillis()-t));
			await("PLAYLIST_SAVED");
			System.out.println("await "+(System.currentTimeMillis()-t));
			System.out.println(broadcasts);
			assertEquals(EXPANDED, rows(shown));
			assertFalse(refresh(shown).isActionViewExpanded());
			assertTrue(new File(app.getFilesDir(), FILE).exists());
		}
	}
}
