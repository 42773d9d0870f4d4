/*
 * Drives the player through the screens. EachScreen repeats the same playback checks on every
 * screen in Launcher.SCREENS, and Rules checks completion, foreground, errors and waiting play
 * requests on Audio474382, whose list ends with the podcast tracks. Screen builds a fresh Phone,
 * clears the static playlist, opens the screen from the launcher and waits for its list. Its tap,
 * menu and idle helpers settle the phone after each action, so the service and the views have
 * caught up before any assert. Every source decodes as 5000 ms, so times such as "0:05" follow
 * from Phone.DURATION and the idle times.
 */
package com.velbeRen;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The player jobs through the screens, as a person starts them from the launcher, and the
// player's own rules.
@RunWith(Enclosed.class)
public class PlayerTest {
	// Every screen starts with an asset track and an http track; Audio474382's rows 3 and 4 are
	// its podcast's two asset tracks.
	static final String TONE = "Tone", TRACK = "Example Track", EPISODE_1 = "Episode 1: Low tone", EPISODE_2 = "Episode 2: High tone";

	/**
	 * One opened screen, with its phone and the player service instance it is bound to.
	 */
	static class Screen {
		final Phone phone;
		final Activity activity;
		final AudioService player;

		Screen(Class<? extends Activity> screen) throws Exception {
			phone = new Phone();
			// The instance whose binder Phone gave to the screens, so checks on it see what the
			// screen's taps did.
			player = phone.service(AudioService.class);
			// The current playlist is static: none is left from an earlier test.
			player.setPlaylist(null);
			activity = phone.open(screen).get();
			// An expandable list shows once its manager's worker has built it.
			for (int i = 0; (i < 100) && (((RecyclerView) view(R.id.recycler)).getAdapter() == null); i++)
				phone.settle();
		}

		View view(int id) {
			return activity.findViewById(id);
		}

		String text(int id) {
			return ((TextView) view(id)).getText().toString();
		}

		View row(int index) {
			// Only rows that are laid out have a view holder; for any other position
			// findViewHolderForAdapterPosition returns null.
			return ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
		}

		void tap(View view) {
			view.performClick();
			// Settling after the click delivers the intents it started, such as the player's play
			// request.
			phone.settle();
		}

		void menu(int id) {
			shadowOf(activity).clickMenuItem(id);
			phone.settle();
		}

		void play(int row) {
			tap(row(row));
		}

		void idle(long ms) {
			// Moves the main looper's clock ahead, which also advances the shadow player's
			// position, then settles.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
			phone.settle();
		}

		boolean playing(String title) {
			// True only when all three agree: the service plays, its title matches, and the screen
			// shows that title.
			return player.isPlaying() && title.equals(player.getTrackTitle()) && title.equals(text(R.id.track_title));
		}
	}

	@RunWith(ParameterizedRobolectricTestRunner.class)
	public static class EachScreen {
		@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
		public static List<Object[]> screens() {
			List<Object[]> screens = new ArrayList<>();
			for (Class<?> screen : Launcher.SCREENS)
				screens.add(new Object[] { screen.getSimpleName(), screen });
			return screens;
		}

		private final Class<? extends Activity> screenClass;
		private Screen s;

		public EachScreen(String name, Class<? extends Activity> screenClass) {
			this.screenClass = screenClass;
		}

		@Before
		public void open() throws Exception {
			s = new Screen(screenClass);
		}

		@Test
		public void tapRowPlays() {
			s.play(0);
			assertTrue(s.playing(TONE));
			assertEquals(View.VISIBLE, s.row(0).findViewById(R.id.now_playing_indicator).getVisibility());
			assertTrue(s.row(0).isActivated());
			assertEquals(View.INVISIBLE, s.row(1).findViewById(R.id.now_playing_indicator).getVisibility());
			assertEquals(View.VISIBLE, s.view(R.id.pause).getVisibility());
			// Phone.DURATION is 5000 ms, which TimeFormat shows as "0:05".
			assertEquals("0:05", s.text(R.id.time_total));
			s.idle(2000);
			assertEquals("0:02", s.text(R.id.time_current));
			SeekBar seekBar = (SeekBar) s.view(R.id.seekbar);
			assertEquals(Phone.DURATION, seekBar.getMax());
			// Progress is in ms, about 2000 after idle(2000); dividing by 1000 accepts anything
			// from 2000 to 2999.
			assertEquals(2, seekBar.getProgress() / 1000);
		}

		@Test
		public void pauseShowsPlayAndPlayResumes() {
			s.play(0);
			s.idle(2000);
			s.tap(s.view(R.id.pause));
			assertTrue(s.player.isPaused());
			assertEquals(View.VISIBLE, s.view(R.id.play).getVisibility());
			assertEquals(View.GONE, s.view(R.id.pause).getVisibility());
			s.tap(s.view(R.id.play));
			assertTrue(s.playing(TONE));
			// The position survives the pause, still within 2000..2999 ms.
			assertEquals(2, s.player.getPosition() / 1000);
			assertEquals(View.VISIBLE, s.view(R.id.pause).getVisibility());
		}

		@Test
		public void stopMenuStops() {
			s.play(0);
			s.menu(R.id.stop);
			assertTrue(s.player.isStopped());
			assertEquals(View.VISIBLE, s.view(R.id.play).getVisibility());
			assertEquals("0:00", s.text(R.id.time_current));
			assertEquals("", s.text(R.id.track_title));
		}

		@Test
		public void nextAndPreviousMoveThroughTheList() {
			s.play(0);
			s.tap(s.view(R.id.next));
			assertTrue(s.playing(TRACK));
			assertEquals(View.VISIBLE, s.row(1).findViewById(R.id.now_playing_indicator).getVisibility());
			s.tap(s.view(R.id.prev));
			assertTrue(s.playing(TONE));
		}

		@Test
		public void draggingTheSeekBarSeeks() {
			s.play(0);
			SeekBar seekBar = (SeekBar) s.view(R.id.seekbar);
			// The listener is called directly, in the order a drag makes: start, a user change to
			// 3000 ms, stop.
			SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
			listener.onStartTrackingTouch(seekBar);
			listener.onProgressChanged(seekBar, 3000, true);
			listener.onStopTrackingTouch(seekBar);
			s.phone.settle();
			assertEquals(3000, s.player.getPosition());
			// 3000 ms shows as "0:03".
			assertEquals("0:03", s.text(R.id.time_current));
		}

		@Test
		public void shuffleAndRepeatChangeModesAndAreRemembered() throws Exception {
			s.play(0);
			s.tap(s.view(R.id.indicator_shuffle));
			// Each indicator tap both changes the mode and shows a toast naming the new one.
			assertEquals(s.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
			assertEquals(Playlist.PlaylistOrder.SHUFFLE, s.player.getPlaylistOrder());
			s.tap(s.view(R.id.indicator_repeat));
			assertEquals(s.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
			assertEquals(Playlist.RepeatMode.ONE_TRACK, s.player.getRepeatMode());
			s.menu(R.id.repeat_mode_all);
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.player.getRepeatMode());
			s.menu(R.id.shuffle_mode_off);
			assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, s.player.getPlaylistOrder());
			s.menu(R.id.shuffle_mode_on);
			assertEquals(Playlist.PlaylistOrder.SHUFFLE, s.player.getPlaylistOrder());
			// The screen opened again goes on from the remembered modes.
			Activity again = s.phone.open(screenClass).get();
			// The reopened screen toggles on from ALL_TRACKS and SHUFFLE, so repeat turns off and
			// shuffle turns off, as the toasts show.
			again.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(s.activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
			again.findViewById(R.id.indicator_shuffle).performClick();
			assertEquals(s.activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		}

		@Test
		public void shareSaysWhatIsPlaying() {
			s.play(0);
			s.menu(R.id.share);
			Intent share = shadowOf(s.activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, share.getAction());
			// The shared text is listening_to formatted with the playing title.
			assertEquals(s.activity.getString(R.string.listening_to, TONE), share.getStringExtra(Intent.EXTRA_TEXT));
		}

		@Test
		public void aTrackThatCannotBePlayedShowsTheError() {
			// Row 1 is the http track; the shadow player throws IOException when that source is
			// set.
			AudioItem track = ((PlaylistAdapter) ((RecyclerView) s.view(R.id.recycler)).getAdapter()).getItem(1);
			ShadowMediaPlayer.addException(DataSource.toDataSource(track.url), new IOException());
			s.play(1);
			assertTrue(s.player.isStopped());
			// The title view shows the error text, built with the track's title.
			assertEquals(s.activity.getString(R.string.player_error_cannot_play, track.title), s.text(R.id.track_title));
		}
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Rules {
		private Screen s;

		@Before
		public void open() throws Exception {
			// Audio474382, because its rows 3 and 4 are the last two tracks, the two episodes.
			s = new Screen(Audio474382.class);
		}

		@Test
		public void completionAdvancesByRepeatMode() {
			// Off: the next track, and after the last one nothing.
			s.play(3);
			// Idling a whole DURATION completes the playing track.
			s.idle(Phone.DURATION);
			assertTrue(s.playing(EPISODE_2));
			s.idle(Phone.DURATION);
			// With repeat off, completing the last row stops the player.
			assertTrue(s.player.isStopped());
			// One track: the same again.
			s.tap(s.view(R.id.indicator_repeat));
			// The first repeat tap from off gives ONE_TRACK, so completing row 3 plays row 3
			// again.
			s.play(3);
			s.idle(Phone.DURATION);
			assertTrue(s.playing(EPISODE_1));
			// All tracks: after the last, the first.
			s.tap(s.view(R.id.indicator_repeat));
			// The second tap gives ALL_TRACKS; next moves from row 3 to row 4, the last, and
			// completing it wraps round to row 0, Tone.
			s.tap(s.view(R.id.next));
			assertTrue(s.playing(EPISODE_2));
			s.idle(Phone.DURATION);
			assertTrue(s.playing("Tone"));
		}

		@Test
		public void playingRunsInTheForegroundWithANotificationThatOpensTheScreen() {
			s.play(3);
			// The notification the player went into the foreground with.
			Notification notification = shadowOf(s.player).getLastForegroundNotification();
			assertEquals(EPISODE_1, shadowOf(notification).getContentTitle());
			Intent open = shadowOf(notification.contentIntent).getSavedIntent();
			assertEquals(Audio474382.class.getName(), open.getComponent().getClassName());
			// The screen is opened with the fromNotification extra set to true.
			assertTrue(open.getBooleanExtra("fromNotification", false));
			s.tap(s.view(R.id.pause));
			assertTrue(shadowOf(s.player).isForegroundStopped());
		}

		@Test
		public void aDecoderErrorStopsWithTheErrorAndTheNextTrackStillPlays() {
			ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(Phone.DURATION, 0);
			// The error comes 1000 ms into the track, which idle(1000) reaches.
			failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
			s.play(3);
			s.idle(1000);
			assertTrue(s.player.isStopped());
			assertTrue(shadowOf(s.player).isForegroundStopped());
			assertEquals(s.activity.getString(R.string.player_error_cannot_play, EPISODE_1), s.text(R.id.track_title));
			// The normal provider is put back before the next play, so row 0 decodes as usual.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Phone.DURATION, 0));
			s.play(0);
			assertTrue(s.playing(TONE));
		}

		@Test
		public void aPlayRequestWaitingForTheListPlaysItOnceTheScreenHasBuiltIt() {
			// The player lacks the podcast's list, and the screen opened again builds it without its file.
			String list = s.player.getPlaylist().id;
			s.player.setPlaylist(null);
			Context app = s.activity.getApplicationContext();
			// Without the saved file, the reopened screen builds the list from resources rather
			// than loading it.
			app.deleteFile("Audio474382_playlist.json");
			// Index 1 is Example Track in a list with that id, which the player does not hold when
			// the request arrives.
			app.startService(new Intent("com.velbeRen.audio.action.PLAY", null, app, AudioService.class)
					.putExtra("com.velbeRen.extra.TRACK_INDEX", 1).putExtra("com.velbeRen.extra.PLAYLIST_ID", list));
			s.phone.settle();
			s.phone.open(Audio474382.class);
			// Up to 100 settles while the screen's manager builds the list on its own thread.
			for (int i = 0; (i < 100) && !TRACK.equals(s.player.getTrackTitle()); i++)
				s.phone.settle();
			assertTrue(s.player.isPlaying() && TRACK.equals(s.player.getTrackTitle()));
		}

		@Test
		public void aPlayRequestForAListThePlayerLacksLoadsThatListAndPlays() {
			// As the cache's autoplay intent does while another screen's list plays.
			Context app = s.activity.getApplicationContext();
			// Waits for the first screen to save its list, because the load intent below reads
			// that file.
			for (int i = 0; (i < 100) && !new File(app.getFilesDir(), "Audio474382_playlist.json").exists(); i++)
				s.phone.settle();
			// Playing a row of another screen makes the player hold Audio474383's list.
			Activity other = s.phone.open(Audio474383.class).get();
			((RecyclerView) other.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
			s.phone.settle();
			// The load intent goes in as PLAYLIST_LOAD_INTENT, so the player can have the missing
			// list loaded from the saved file.
			Intent load = Audio474382_PlaylistManager.createLoadIntent(app, "Audio474382_playlist.json");
			app.startService(new Intent("com.velbeRen.audio.action.PLAY", null, app, AudioService.class)
					.putExtra("com.velbeRen.extra.TRACK_INDEX", 3)
					.putExtra("com.velbeRen.extra.PLAYLIST_ID", "Audio474382/playlist_1")
					.putExtra("com.velbeRen.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)));
			for (int i = 0; (i < 100) && !EPISODE_1.equals(s.player.getTrackTitle()); i++)
				s.phone.settle();
			// s.playing also needs the first screen's title view to show Episode 1.
			assertTrue(s.playing(EPISODE_1));
		}
	}
}
