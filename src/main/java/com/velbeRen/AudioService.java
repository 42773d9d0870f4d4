/*
 * Plays the static Playlist with one MediaPlayer, driven by action intents through onStartCommand
 * and by bound clients through AudioBinder and the public getters. play() resets the player, sets
 * an asset or URL source, broadcasts Preparing, the track text and TRACK_CHANGED, then prepares
 * asynchronously; onPrepared starts playback. Every state change goes through setState, which
 * copies it into the playlist, moves the service in or out of the foreground and broadcasts
 * STATE_CHANGED. A PLAY for a list that is not held stores a pending id and index and fires the
 * list's load intent, and onPlaylistLoaded plays it later on the main thread.
 */
package com.velbeRen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The one player all audio screens share. It plays the current Playlist with a MediaPlayer and
 * reports its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * setState broadcasts name() of these constants, so receivers compare against these exact
	 * names.
	 */
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY = "com.velbeRen.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.velbeRen.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.velbeRen.audio.action.STOP";
	private static final String ACTION_PREV = "com.velbeRen.audio.action.PREV";
	private static final String ACTION_NEXT = "com.velbeRen.audio.action.NEXT";
	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	// The current playlist outlives the service instance; screens and managers share it.
	private static Playlist playlist;
	/**
	 * Set in onCreate and cleared in onDestroy so the static callbacks can reach the running
	 * service; while it is null, a loaded list is ignored.
	 */
	private static AudioService instance;

	int startIndex;
	private boolean autoPlay;
	private int playerType;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private AudioItem currentItem;
	/**
	 * Id and track index of a PLAY request waiting for its list; a later such request overwrites
	 * both, and a match clears the id.
	 */
	private String pendingPlaylistId;
	private int pendingIndex;

	static void onPlaylistLoaded(final Playlist loaded) {
		// Called on a manager's worker thread. A play request that waits for this list plays it.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// A list with another id is ignored, so only the list named by the latest waiting
				// request gets played.
				if ((instance != null) && (loaded != null) && (instance.pendingPlaylistId != null) && instance.pendingPlaylistId.equals(loaded.id)) {
					instance.pendingPlaylistId = null;
					playlist = loaded;
					instance.play(instance.pendingIndex);
				}
			}
		});
	}

	/**
	 * Handled exactly like a load: an expanded list plays only if its id is the one waiting.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		// Channels exist only from Android O, and the foreground notification posts to this
		// channel, so it is created first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		if (player != null)
			player.release();
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new AudioBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (ACTION_PLAY.equals(action)) {
			// Kept from the last PLAY that carried it and echoed in every STATE_CHANGED broadcast.
			playerType = intent.getIntExtra("com.velbeRen.extra.PLAYER_TYPE", playerType);
			int index = intent.getIntExtra("com.velbeRen.extra.TRACK_INDEX", 0);
			String playlistId = intent.getStringExtra("com.velbeRen.extra.PLAYLIST_ID");

			if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
				// The list is not here (its screen is gone): its manager loads it and
				// onPlaylistLoaded plays the track.
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				PendingIntent loadIntent = intent.getParcelableExtra("com.velbeRen.extra.PLAYLIST_LOAD_INTENT");
				try {
					if (loadIntent != null)
						loadIntent.send();
				} catch (PendingIntent.CanceledException ex) {
					// NOTE: Silent
				}
			} else if ((state == PlayerState.Paused) && (playlist != null) && AudioItem.areSame(playlist.getItem(index), currentItem)) {
				// Paused on the same track the request names (same url and title), so playback
				// resumes where it stopped instead of preparing again.
				player.start();
				setState(PlayerState.Playing);
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// play() stops instead of playing when the index advance() leaves is not valid.
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			play(playlist.getCurrentIndex());
		} else if (ACTION_PREV.equals(action)) {
			playlist.previous();
			play(playlist.getCurrentIndex());
		}

		// The system does not recreate the service after killing it, so onStartCommand is not
		// handed a null intent.
		return START_NOT_STICKY;
	}

	private void play(int index) {
		// An invalid index, such as -1 after the last track with repeat off, stops playback.
		if ((playlist == null) || !playlist.isValidIndex(index)) {
			stop();
			return;
		}

		playlist.setCurrentIndex(index);
		currentItem = playlist.getCurrentItem();

		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}
		// reset() returns a new, playing or failed player to the idle state, which setDataSource
		// requires.
		player.reset();

		try {
			if (currentItem.isAsset()) {
				String folder = playlist.folder;
				// Folder "sounds" with url "a.mp3" opens "sounds/a.mp3"; a null or empty folder
				// uses the url alone.
				AssetFileDescriptor fd = getAssets().openFd(((folder != null) && (folder.length() > 0)) ? (folder + "/" + currentItem.url) : currentItem.url);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The player may close the descriptor once setDataSource has returned.
				fd.close();
			} else {
				player.setDataSource(currentItem.url);
			}

			// Preparing leaves the foreground status as it is.
			setState(PlayerState.Preparing);
			Intent textIntent = new Intent("com.velbeRen.broadcast.NOW_PLAYING_TEXT_CHANGED");
			textIntent.putExtra("com.velbeRen.extra.NOW_PLAYING_TEXT", getTrackTitle());
			broadcast(textIntent);
			broadcast(new Intent("com.velbeRen.broadcast.TRACK_CHANGED"));
			// Returns at once; onPrepared or onError follows on the main thread.
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException ex) {
			// A source that cannot be set is reported like any player error: stop plus an ERROR
			// broadcast.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void stop() {
		if (player != null)
			player.reset();
		setState(PlayerState.Stopped);
	}

	private void setState(PlayerState newState) {
		state = newState;
		// Screens read the state from the shared playlist as well as from the service.
		if (playlist != null)
			playlist.playerState = newState;

		// A playing track keeps the service in the foreground; a pause or stop ends it.
		if (newState == PlayerState.Playing)
			startForeground(NOTIFICATION_ID, buildNotification());
		else if (newState != PlayerState.Preparing)
			stopForeground(true);

		// No comparison with the old state, so a repeated state is broadcast again.
		Intent intent = new Intent("com.velbeRen.broadcast.STATE_CHANGED");
		intent.putExtra("com.velbeRen.extra.STATE", newState.name());
		intent.putExtra("com.velbeRen.extra.PLAYER_TYPE", playerType);
		broadcast(intent);
	}

	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(getTrackTitle())
			.setOngoing(true)
			.setShowWhen(false);

		// A tap opens the screen that owns the list.
		if (playlist.className != null) {
			// NEW_TASK is needed to start an activity from a service context.
			Intent intent = new Intent().setClassName(this, playlist.className);
			intent.putExtra("fromNotification", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0 and UPDATE_CURRENT make each build reuse one pending intent with
			// fresh extras.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}

		return builder.build();
	}

	private void broadcast(Intent intent) {
		// Receivers match only if their filters list every category of the intent, so theirs must
		// include CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlayerState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// ONE_TRACK plays the track again. advance() follows the order and the repeat mode; after
		// the last track with repeat off it gives -1, and play() stops.
		if (playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK)
			playlist.advance(Playlist.AdvanceReason.MANUAL);
		play(playlist.getCurrentIndex());
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		String message = getString(R.string.player_error_cannot_play, getTrackTitle());
		stop();

		Intent intent = new Intent("com.velbeRen.broadcast.ERROR");
		intent.putExtra("com.velbeRen.extra.ERROR_MESSAGE", message);
		broadcast(intent);
		// True marks the error handled, so MediaPlayer does not call onCompletion afterwards.
		return true;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Replaces the list shared by all screens; playback is not stopped or restarted.
	 */
	public void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlayerState getState() {
		return state;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/**
	 * True for HTTP files as well as live streams, whatever the state.
	 */
	public boolean isStreaming() {
		return (currentItem != null) && !currentItem.isAsset();
	}

	/**
	 * Preparing is excluded, so position, duration and seeking never query an unprepared player.
	 */
	public boolean hasTrack() {
		return (state == PlayerState.Playing) || (state == PlayerState.Paused);
	}

	public String getTrackTitle() {
		return (currentItem != null) ? currentItem.title : "";
	}

	// Position and duration are in milliseconds, -1 when there is no track.
	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	/**
	 * Ignored while preparing or stopped; the broadcast carries the requested position.
	 */
	public void seekTo(int position) {
		if (hasTrack()) {
			player.seekTo(position);
			Intent intent = new Intent("com.velbeRen.broadcast.POSITION_CHANGED");
			intent.putExtra("com.velbeRen.extra.SEEK_POSITION", position);
			broadcast(intent);
		}
	}

	/**
	 * Clients build intents with these actions to drive onStartCommand.
	 */
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/**
	 * Without a playlist the mode is dropped and getRepeatMode reports OFF.
	 */
	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * SEQUENTIAL is reported while there is no playlist.
	 */
	public Playlist.PlaylistOrder getPlaylistOrder() {
		return (playlist != null) ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
	}
}
