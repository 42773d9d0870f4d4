package com.velbeRen;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and also the PlaylistAdapter's
 * item-click and context-menu listener, so all three kinds of user input arrive at methods of this
 * class.
 */
public class Audio474383 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Color.WHITE acts as "not set yet": onCreate replaces it with AppUtils.getIndex, and the
	 * value is later passed to AppUtils.getAppName when a share message needs a fallback text.
	 */
	int					themeColor = Color.WHITE;

	/**
	 * Name of the shared preferences file that holds the shuffle and repeat modes; it is separate
	 * from the activity-private preferences used by saveListPosition.
	 */
	private final static String SHARED_PREFS_NAME = "com.velbeRen.AudioActivity";
	/**
	 * Preference keys for the persisted shuffle order and repeat mode; both store an enum name()
	 * and are read back with valueOf.
	 */
	private final static String EXTRA_PLAYLIST_MODE = "PLAYLIST_MODE";
	private final static String EXTRA_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Keys written by saveListPosition into the activity's own preferences; restoreListPosition
	 * reads back only the list index.
	 */
	private final static String EXTRA_LIST_INDEX = "listIndex";
	private final static String EXTRA_PLAYER_STATE = "playerState";
	private final static String EXTRA_CURRENT_TRACK = "currentTrack";

	/**
	 * True while the track info dialog is meant to be visible; OK and cancel clear it, and it is
	 * saved in instance state so onPrepareDialog only fills the dialog when it is set.
	 */
	boolean				showingTrackInfo;

	/**
	 * Texts shown in the track info dialog; a null or empty value hides that whole section
	 * (heading, divider and text) in onPrepareDialog.
	 */
	String				trackInfoTitle;
	String				trackInfoAlbum;
	String				trackInfoArtist;
	String				trackInfoYear;
	String				trackInfoShoutcast;
	String				trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and re-applied by
	 * a posted scrollTo in onPrepareDialog.
	 */
	int					trackInfoScrollY;

	/**
	 * Track whose info is being fetched; it is parcelled into instance state, and in onCreate a
	 * non-null value marks a track info dialog as being restored.
	 */
	AudioItem			pendingItem;
	/**
	 * URL of the last live stream whose info request failed; hasNewHtml compares against it so the
	 * same URL is not requested again. It is volatile because it is written from task callbacks.
	 */
	volatile String		lastBadHtml;

	/**
	 * Background task currently fetching track info, kept so the progress dialog's cancel and
	 * onDestroy can cancel it.
	 */
	InfoTask			metadataTask;

	/**
	 * The playlist shown in the list; it can be swapped for the service's own instance when both
	 * describe the same list, so index and player state stay shared.
	 */
	private Playlist	playlist;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Codes 1 to 3 serve both as runtime-permission request codes and as the remembered
	 * pendingRequestCode, which selects the RingtoneManager sound type; 50 is the activity-result
	 * code for the system write-settings screen.
	 */
	private static final int REQ_WRITE_STORAGE_FOR_RINGTONE = 1;
	private static final int REQ_WRITE_STORAGE_FOR_NOTIFICATION_SOUND = 2;
	private static final int REQ_WRITE_STORAGE_FOR_ALARM_SOUND = 3;
	private static final int REQ_WRITE_SETTINGS = 50;

	/**
	 * The sound request waiting for a permission, as request code and list index; -1 in either
	 * means nothing is pending. The pair has to survive the round trip to the system settings
	 * screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Last text put into the title view; saved in instance state and compared with the no_track
	 * string to tell a real title from the placeholder.
	 */
	private String			statusText;

	private int controlsColor;

	private TextView titleView;

	private TextView currentTimeView;

	private TextView totalTimeView;

	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the one already on
	 * screen instead of queueing a second toast.
	 */
	private Toast toast = null;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private SeekBar seekBar;

	/**
	 * Both colors are recomputed by applyThemeColors; activeColor tints the transport buttons and
	 * enabled mode icons, inactiveColor tints disabled mode icons.
	 */
	private int	activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * bindRequested becomes true as soon as bindService is called, serviceBound only once the
	 * connection arrives; onStop unbinds on bindRequested because a binding exists even before it
	 * connects.
	 */
	private boolean bindRequested = false;
	private boolean serviceBound = false;
	/**
	 * Null until the service connects; nearly every playback path checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * All four context-menu switches start true and are not reassigned anywhere in this class;
	 * each gates both adding the menu entry and handling its selection.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareInToolbar = true;
	/**
	 * Which visibility the next blinker tick applies.
	 */
	private boolean blinkState = false;
	/**
	 * Created with the activity, so runnables posted to it run on the main thread after the
	 * current callback returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; consumed once
	 * by the service connection or by refreshPlaylistView and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * Set when the framework retains a non-configuration instance and cleared in the next onPause.
	 */
	private boolean retaining;

	/**
	 * Whether the playlist comes from the playlist manager service instead of being built
	 * synchronously from resources.
	 */
	private boolean playlistExpandable;

	/**
	 * refreshPending records a refresh animation requested before the menu item existed;
	 * needRefresh decides whether the refresh menu item is kept at all.
	 */
	private boolean refreshPending;
	private MenuItem refreshItem;
	private boolean needRefresh;

	/**
	 * Content view of the track info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Rotation of the default display as seen in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Connection state of AudioCacheService; when not bound, cache actions fall back to starting
	 * the service with an intent.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheController cacheHandle;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Ids of the managed dialogs created by onCreateDialog and filled by onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO			= 2;
	private static final int DIALOG_GET_TRACK_INFO		= 3;

	private static boolean firstTime = true;

	/**
	 * Receives the AudioService once bound and reconciles its playlist with this activity's
	 * playlist before any auto-play starts.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference whose get() can yield null, which is why the
			// following steps check audioService again.
			audioService = (AudioService)((AudioBinder)binder).serviceRef.get();
			serviceBound = true;
			// Refreshing here brings the controls up to date as soon as the service is available,
			// since before that refreshPlaybackUi could only show the idle state.
			refreshPlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused)
			{
				stopBlinking();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When the service already holds an equivalent list, the activity adopts the
					// service's instance, so the current index and player state shown in the list
					// are the ones playback uses, and the adapter is pointed at that instance too.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// A service with no playlist receives this one, with auto-play off, so it is
					// ready for later play intents without starting playback.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// The intent's explicit track index wins over autoPlayPending, which would play
				// from track 0; both are cleared so auto-play happens at most once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the stale audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service, selects its cache file and then hands it the older per-activity
	 * file name through mergeAndDelete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((AudioBinder)binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio474383_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// cacheHandle is cleared along with the bound flag when the service disconnects.
			cacheHandle = null;
		}
	};

	// Toggles the current time display while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// Each tick applies the visibility named by blinkState and then flips it, so consecutive
		// ticks alternate visible and invisible.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkState)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Updates the seek bar and current-time text once, then posts itself again after 1000 ms on
	 * the seek bar's queue as long as the service reports it is playing, so the loop ends by
	 * itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// getPosition returns -1 when there is no position; setProgress(-1) is clamped
					// to 0 by ProgressBar, and the text shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Inflates the options menu, then either forces the share item into the toolbar with its icon
	 * or removes it, and keeps the refresh item only when a refresh action is needed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInToolbar)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			// The refresh item is remembered for start/stopRefreshAnimation; a refresh requested
			// before the menu existed (refreshPending) starts animating now.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Saves the list scroll position on every pause, so restoreListPosition can scroll back when
	 * the playlist view is next refreshed.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retaining = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every piece of dialog and status state under the keys onCreate reads back;
	 * onRestoreInstanceState adds nothing of its own.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
		{
			// The item being looked up is parcelled so that, after recreation, onCreate knows a
			// track info request was in progress.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		// This key string must match the one read in onCreate for lastBadHtml to survive
		// recreation.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			// The scroll offset is read from the live dialog view, so it is only updated while the
			// dialog is showing.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// refreshPending is saved under this key so a refresh animation requested before
		// recreation is started again once the new menu exists.
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * After the activity comes back from stopped, an expandable playlist is brought up to date
	 * from the manager's status: EXPANDED starts a fresh expansion, SAVED reloads the saved file
	 * with a maximum age of 86400000 ms (24 hours); other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus status = Audio474383_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The cache service is bound while the screen is visible; its connection hands the
		// service to the list's cache sync.
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// The player type is re-read on each start; the bind intent below still carries a fixed
		// PLAYER_TYPE of 0.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding only once while a request is outstanding keeps a second onStart or a playTrack
		// call from stacking bindings before the first connection arrives.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent audioIntent = new Intent("com.velbeRen.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.velbeRen.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered with LocalBroadcastManager, which onCreate has already
		// obtained, so this depends on onCreate running first; the null checks pair with onStop
		// nulling each receiver after unregistering it.
		if (audioServiceReceiver == null)
		{
			// Player broadcasts handled by AudioServiceReceiver: state, now-playing text,
			// position, track change and error.
			IntentFilter intentFilter = new IntentFilter("com.velbeRen.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.velbeRen.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.velbeRen.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.velbeRen.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.velbeRen.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.velbeRen.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.velbeRen.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			// Playlist manager results handled by PlaylistManagerReceiver: loaded, not loaded,
			// saved, expanded and error.
			IntentFilter intentFilter = new IntentFilter("com.velbeRen.Audio474383.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.velbeRen.Audio474383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.velbeRen.Audio474383.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.velbeRen.Audio474383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.velbeRen.Audio474383.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Runs before the service connection usually exists, so it normally shows the idle
		// controls until onServiceConnected refreshes them again.
		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart: unbinds both services, saves an expandable playlist, cancels the cache sync,
	 * unregisters receivers and drops cached view references, leaving the activity with no service
	 * links while stopped.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// The playlist is saved only when the manager is not already saving or expanding, so a
		// save does not overlap a running manager job.
		if (playlistExpandable && !Audio474383_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (bindRequested)
		{
			// The unbind happens even if the connection never arrived, because bindRequested, not
			// serviceBound, tracks whether bindService was called.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached title view and seek bar are dropped so the next refresh looks them up again;
		// refreshPlaybackUi looks up the seek bar on every call anyway.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onDestroy()
	{
		// Cancels a running track info request and clears the pending item and service reference
		// before the activity goes away.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * A theme color other than white paints the control pane background; white leaves the layout's
	 * own background. The palette color always goes to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int themeColor, int paletteColor)
	{
		if (themeColor != Color.WHITE)
		{
			controlsColor = themeColor;

			LinearLayout pane = (LinearLayout)findViewById(R.id.music_controls);
			if (pane != null)
			{
				pane.setBackgroundColor(controlsColor);
			}
		}

		applyThemeColors(paletteColor);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Asks the shared ActivityHelper with the "material" argument whether the parent screen is
	 * reachable.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Parent activity class names come from the activity_000_classes string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio474383_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Intentionally does not call the parent class's onUserLeaveHint().
	}

	/**
	 * Completes a sound request after the storage permission prompt: the request code picks the
	 * RingtoneManager type, and the service starts only when the first result is granted; an empty
	 * result array, as when the request is interrupted, starts nothing.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults)
	{
		int soundType;
		switch (requestCode)
		{
		case REQ_WRITE_STORAGE_FOR_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				soundType = RingtoneManager.TYPE_RINGTONE;
				startSetRingtoneService(pendingItemIndex, soundType);
			}
			break;

		case REQ_WRITE_STORAGE_FOR_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				soundType = RingtoneManager.TYPE_NOTIFICATION;
				startSetRingtoneService(pendingItemIndex, soundType);
			}
			break;

		case REQ_WRITE_STORAGE_FOR_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				soundType = RingtoneManager.TYPE_ALARM;
				startSetRingtoneService(pendingItemIndex, soundType);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending pair is cleared on every path, including denial and codes passed to the base
		// class, so a later result cannot reuse a stale index.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Handles the return from the system write-settings screen: if writing is now allowed and a
	 * request is still pending, it goes on to the storage permission step; otherwise the pending
	 * request is dropped. The base class sees every result.
	 */
	@Override
	public void onActivityResult(
		int requestCode,
		int resultCode,
		Intent data)
	{
		if (requestCode == REQ_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingItemIndex != -1)
				{
					setSoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
	 	super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the control-bar buttons by view id; a null view does nothing.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// Play hands the activity's playlist to the service, then starts it with the
				// service's play action and the playlist's current index, or 0 without a playlist;
				// with no service bound the tap does nothing.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					audioIntent.putExtra("com.velbeRen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					audioIntent.putExtra("com.velbeRen.extra.PLAYER_TYPE", 0);
					startService(audioIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service holds this playlist, previous and next go to the service;
				// otherwise only the local playlist cursor moves and the list is redrawn, so the
				// highlighted track changes without playback.
				if (isCurrentPlaylistPlaying())
				{
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE based on the effective mode, which comes
				// from preferences first, and reports the new state in a toast.
				if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
				{
					setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Creates the two managed dialogs; the framework keeps them and calls onPrepareDialog before
	 * each display, which is where they are filled or where the info fetch starts.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(
								DialogInterface dialog,
								int which)
							{
								showingTrackInfo = false;
							}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog, so the
				// next showDialog builds a fresh one and onPrepareDialog starts a new request.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;

							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * For DIALOG_TRACK_INFO it copies the stored texts into the view; for DIALOG_GET_TRACK_INFO it
	 * starts the background request for pendingItem, so showing that dialog is what triggers the
	 * fetch.
	 */
	@Override
	protected void onPrepareDialog(
		int id,
		final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					View headerView;
					View lineView;
					View textView;

					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						// An empty or null title falls back to the track_has_no_title string;
						// every other section is hidden instead of showing an empty value.
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					headerView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					// Each section has a heading, a divider and a text view that are shown
					// together when the value is non-empty and set to GONE together otherwise; the
					// same pattern repeats for album, year, stream statistics and description.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							((TextView)textView).setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headerView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							((TextView)textView).setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headerView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							((TextView)textView).setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							((TextView)textView).setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headerView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							((TextView)textView).setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll offset is applied in a posted runnable so it runs after
							// the dialog has been laid out; before layout the ScrollView has no
							// content height and the offset would be clamped to 0.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GET_TRACK_INFO:
				// The item is copied into a final local so the callbacks below still know it after
				// pendingItem has been cleared.
				final AudioItem item = pendingItem;
				if (item != null)
				{
					// Live streams get stream statistics through a network task, unless their URL
					// is the last one that failed; then the dialog opens at once with
					// StreamInfo.empty(), which shows only title and description.
					if (item.stream.isLive())
					{
						String url = item.url;
						if (hasNewHtml(url))
						{
							pendingItem = item;

							StreamInfoListener receiver = new StreamInfoListener()
							{
								@Override
								public void onGotStreamInfo(
									final String errorMessage,
									final StreamInfo streamInfo)
								{
									// The listener may be called off the main thread, so all
									// dialog and field work is moved to the UI thread.
									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											Audio474383.this.metadataTask = null;

											if (streamInfo != null)
											{
												Audio474383.this.showTrackInfo(item, streamInfo);
											}
											else
											{
												pendingItem = null;
												removeDialog(DIALOG_GET_TRACK_INFO);
												String message;
												if (errorMessage != null && errorMessage.length() > 0)
												{
													message = errorMessage;
												}
												else
												{
													message = Audio474383.this.getString(R.string.error_message_metadata_request);
												}
												// Remember the failing address so it is not requested again.
												lastBadHtml = item.url;
												new android.support.v7.app.AlertDialog.Builder(Audio474383.this)
													.setMessage(message)
													.create()
													.show();
											}
										}
									});
								}
							};

							ShoutcastTask task = new ShoutcastTask(receiver);
							metadataTask = task;
							task.execute(url);
						}
						else
						{
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else
					{
						pendingItem = item;

						// For non-live items one receiver serves both the asset task and the URL
						// task; it closes the progress dialog, stores the tags with the item title
						// as fallback for an empty title, clears the stream statistics and opens
						// the info dialog.
						InfoTask.MetadataInfoReceiver receiver = new InfoTask.MetadataInfoReceiver()
						{
							@Override
							public void gotMetadataInfo(
								final String title,
								final String album,
								final String artist,
								final String year)
							{
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										Audio474383.this.metadataTask = null;
										pendingItem = null;
										removeDialog(DIALOG_GET_TRACK_INFO);

										trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						};

						// Bundled asset tracks are read through a file descriptor from the asset
						// manager; other tracks are passed to MetadataTask by URL.
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(receiver);
							metadataTask = task;

							try
							{
								String assetPath = item.url;

								// A non-empty playlist folder is prefixed to the asset path:
								// folder "music" and url "a.mp3" give "music/a.mp3"; a null or
								// empty folder leaves the url unchanged.
								String folder = (playlist != null) ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
								{
									assetPath = folder + "/" + assetPath;
								}
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
							}
							catch (IOException ioe)
							{
								ioe.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
											{
												removeDialog(DIALOG_GET_TRACK_INFO);

												String message = getString(R.string.error_reading_track_inf);

												new android.support.v7.app.AlertDialog.Builder(Audio474383.this)
													.setMessage(message)
													.create()
													.show();
											}
									});
								}
							}
						}
						else
						{
							MetadataTask task = new MetadataTask(receiver);
							metadataTask = task;
							task.execute(item.url);
						}
					}
				}
				else
				{
					// With no pending item, as when the dialog is re-shown without one, the
					// progress dialog is closed through a posted runnable and an error message is
					// shown.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GET_TRACK_INFO);

								String message = getString(R.string.error_reading_track_inf);

								new android.support.v7.app.AlertDialog.Builder(Audio474383.this)
									.setMessage(message)
									.create()
									.show();
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Sets up the screen in order: the broadcast manager first, because onStart registers
	 * receivers with it, then the control bar, the list, restored state and finally the playlist
	 * source.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio474383_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id from its layout file instead of giving it the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (null == inflated)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's size does not depend on its contents, which lets RecyclerView skip relayout
		// of the list itself when rows change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == Color.WHITE)
		{
			themeColor = AppUtils.getIndex(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			// A track info dialog is considered restored when it was showing or when an info
			// request was pending at save time; this decides the cache age passed to loadPlaylist
			// below.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A saved status text is put straight back into the title view so the title survives
			// rotation.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Only when the playlist manager is idle is the playlist source decided here; if it is
		// still loading or expanding, its broadcast will deliver the playlist to
		// PlaylistManagerReceiver.
		if (!Audio474383_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable =
				Playlist.isExpandable(
					this, R.array.Audio474383_track_types,
					R.array.Audio474383_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;

				// An expandable playlist is loaded from its saved file with a maximum age of
				// 86400000 ms (24 hours), or 0 while a track info dialog is being restored; the
				// result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the track resource arrays
				// with the effective shuffle and repeat modes, then shown at once through
				// refreshPlaylistView.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio474383/playlist_2";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio474383_track_files,
						R.array.Audio474383_track_titles,
						R.array.Audio474383_track_descriptions,
						R.array.Audio474383_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.order = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh launch while the manager is busy, only the flags are computed; on
			// recreation the values restored from the bundle stand. If the manager is expanding,
			// the refresh spinner starts, or waits as refreshPending until the menu exists.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio474383_track_types,
					R.array.Audio474383_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio474383_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null)
		{
			displayRotation = disp.getRotation();
		}

		// Passing white makes applyThemeColors take the toolbar theme's text color as the active
		// color until onToolbarSwatchReady supplies a palette color.
		applyThemeColors(Color.WHITE);
	}

	/**
	 * Handles the options menu; the shuffle items leave handled false, so the base class also
	 * receives them after the mode is set.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		Intent intent;
		switch (menuItem.getItemId())
		{
		case R.id.stop:
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		// Refresh saves the scroll position and then asks the playlist manager for a fresh
		// expansion, whose result arrives as a PLAYLIST_EXPANDED broadcast.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
			break;

		// This entry always answers with the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		// The share text prefers the service's current track: its title unless empty or the
		// no_track placeholder, plus the URL when the item shows URLs. Otherwise the playlist's
		// current item is described, and if the text is still empty the app name is used.
		case R.id.share:
		{
			String message = "";

			if (audioService != null && audioService.hasTrack())
			{
				String title = audioService.getTrackTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					message = getString(R.string.listening_to, title);
				}

				AudioItem item = audioService.getCurrentItem();
				if (item != null && item.showsUrl())
				{
					if (message.length() > 0)
					{
						message += " ";
					}
					message += item.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem item = playlist.getCurrentItem();
				message = describeTrack(item);
			}

			if (message.length() == 0)
			{
				message = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);

			handled = true;
			break;
		}
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Checks the submenu entries that match the effective shuffle and repeat modes, so the radio
	 * state follows preferences each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		int id;

		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.PlaylistOrder playlistOrder = getShuffleMode();
				id = playlistOrder == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(id);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				}
				menuItem = subMenu.findItem(id);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Context menu items carry the list position as item id and the action as group id, as
	 * populateContextMenu adds them; position -1 or an unknown group goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
		// Sound items first need permission to write system settings; when it is missing the user
		// is sent to the settings screen, and onActivityResult continues with
		// setSoundWithPermission.
		case 1:
			if (ringtoneMenuEnabled)
			{
				if (canWriteSettings())
				{
					setSoundWithPermission(REQ_WRITE_STORAGE_FOR_RINGTONE, position);
				}
				else
				{
					requestWriteSettingsPermission(REQ_WRITE_STORAGE_FOR_RINGTONE, position);
				}
			}
			break;

		case 2:
			if (notificationMenuEnabled)
			{
				if (canWriteSettings())
				{
					setSoundWithPermission(REQ_WRITE_STORAGE_FOR_NOTIFICATION_SOUND, position);
				}
				else
				{
					requestWriteSettingsPermission(REQ_WRITE_STORAGE_FOR_NOTIFICATION_SOUND, position);
				}
			}
			break;

		case 3:
			if (alarmMenuEnabled)
			{
				if (canWriteSettings())
				{
					setSoundWithPermission(REQ_WRITE_STORAGE_FOR_ALARM_SOUND, position);
				}
				else
				{
					requestWriteSettingsPermission(REQ_WRITE_STORAGE_FOR_ALARM_SOUND, position);
				}
			}
			break;

		case 4:
		{
			if (shareMenuEnabled)
			{
				intent = null;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						String message = describeTrack(audioItem);
						if (message.length() == 0)
						{
							message = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null)
				{
					startActivity(intent);
				}
			}
			break;
		}

		// Info stores the item as pendingItem and shows the progress dialog; onPrepareDialog of
		// that dialog starts the actual fetch.
		case 6:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					pendingItem = audioItem;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			break;

		// Download-and-play applies only to downloadable, non-live items: a PendingIntent that
		// plays this position in AudioService, carrying the playlist id, the manager prefix, the
		// title and a nested PendingIntent to reload the saved playlist file, is handed to the
		// cache download.
		case 11:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive())
				{
					// Distinct request codes from IdGenerator keep PendingIntent.getService from
					// handing back an existing PendingIntent for an equal intent.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.velbeRen.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.velbeRen.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.velbeRen.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
					{
						playIntent.putExtra("com.velbeRen.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.velbeRen.extra.PLAYLIST_MANAGER_PREFIX", Audio474383_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
					{
						playIntent.putExtra("com.velbeRen.extra.TITLE", title);
					}
					Intent loadIntent = Audio474383_PlaylistManager.createLoadIntent(this, "Audio474383_playlist.json");
					playIntent.putExtra("com.velbeRen.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent != null)
					{
						// With the cache service bound the download is requested directly;
						// otherwise AudioCacheService is started with a DOWNLOAD intent carrying
						// the same URL, auto-play flag and play intent.
						if (cacheService != null)
						{
							cacheService.download(audioItem.url, false, true, playPendingIntent);
						}
						else
						{
							intent = new Intent("com.velbeRen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velbeRen.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.velbeRen.extra.AUTOPLAY", true);
							intent.putExtra("com.velbeRen.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Download-only uses the same path without a play intent and with auto-play false.
		case 12:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive())
				{
					if (cacheService != null)
					{
						cacheService.requestDownload(audioItem.url);
					}
					else
					{
						intent = new Intent("com.velbeRen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.velbeRen.extra.FROM_URI", audioItem.url);
						intent.putExtra("com.velbeRen.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;

		case 13:
			if (playlist != null && cacheService != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					cacheService.cancelDownload(audioItem.url);
				}
			}
			break;

		case 14:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case 15:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop act only when the service holds this playlist and the chosen position is
		// its current track, so they cannot interrupt a different list or track.
		case 16:
			if (audioService != null && playlist != null)
			{
				boolean isProspectivePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (isProspectivePlaylist && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

		case 17:
			if (audioService != null && playlist != null)
			{
				boolean isProspectivePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (isProspectivePlaylist && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

		// For the current track, restart seeks to 0 and, if the cache is bound, sets the item's
		// cache priority to 0; for other tracks only the priority changes, which needs the cache
		// service. The list is redrawn only when something was changed.
		case 18:
			if (audioService != null && playlist != null)
			{
				boolean isProspectivePlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean rearranged = false;
				if (isProspectivePlaylist && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					audioService.seekTo(0);
					if (cacheService != null)
					{
						cacheService.setItemPriority(playlist.getUrl(position), 0);
					}
					rearranged = true;
				}
				else if (cacheService != null)
				{
					cacheService.setItemPriority(playlist.getUrl(position), 0);
					rearranged = true;
				}
				if (rearranged)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Deleting a cached file goes to the bound cache service or, when not bound, is sent as a
		// DELETE intent with the item's URL.
		case 19:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					if (cacheService != null)
					{
						cacheService.deleteCache(audioItem.url);
					}
					else
					{
						intent = new Intent("com.velbeRen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.velbeRen.extra.FROM_URI", audioItem.url);
						startService(intent);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it records
	 * refreshPending so onCreateOptionsMenu starts the animation once the item is created.
	 */
	void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		}
		else
		{
			refreshPending = true;
		}
	}

	/**
	 * Collapses the refresh action view if present, and always clears the pending request so a
	 * later menu creation does not restart it.
	 */
	void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	/**
	 * A row tap plays that track; negative indices are ignored.
	 */
	@Override
	public void onItemClick(int itemIndex)
	{
		if (itemIndex >= 0)
		{
			playTrack(itemIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the per-track menu for a valid index: the header is the track title, and each entry
	 * is added with its action as group id and the index as item id, which onContextItemSelected
	 * decodes. The ringtone entry also requires telephony.
	 */
	@Override
	public void populateContextMenu(
		ContextMenu contextMenu,
		int itemIndex)
	{
		if (playlist != null && playlist.isValidIndex(itemIndex))
		{
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony())
			{
				contextMenu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				contextMenu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				contextMenu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				contextMenu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Clears the request state at once, then posts the dialog switch to the handler so it runs
	 * after the current callback, including a running onPrepareDialog, has returned.
	 */
	void	 showTrackInfo(
		final AudioItem item,
		final StreamInfo streamInfo)
	{
		metadataTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GET_TRACK_INFO);

					fillTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields for a live stream; StreamInfo.empty() is recognized by identity and
	 * leaves only the item title and description.
	 */
	private void fillTrackInfo(
		AudioItem item,
		StreamInfo streamInfo)
	{
		String shoutcastInfo;
		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
			String nl = System.getProperty("line.separator");
			// A non-empty stream name is added after a blank line: item title "Radio" with stream
			// name "Morning" gives "Radio", two line separators, then "Morning".
			trackInfoTitle = streamInfo.getName().length() > 0 ? item.title + nl + nl + streamInfo.getName() : item.title;

			String shoutcastStatus;
			// online is treated as a flag where any non-zero value means online; each statistic is
			// formatted through its own string resource on its own line.
			if (streamInfo.online != 0)
			{
				shoutcastStatus = getString(R.string.metadata_status_online);
			}
			else
			{
				shoutcastStatus = getString(R.string.metadata_status_offline);
			}

			shoutcastInfo =
				shoutcastStatus + nl +
					getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + nl +
					getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + nl +
					getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + nl +
					getString(R.string.metadata_bitrate, streamInfo.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are blanked so onPrepareDialog hides those sections for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * SEQUENTIAL resets the drawable and applies the inactive tint; SHUFFLE only applies the
	 * active tint to the drawable already set.
	 */
	private void updateShuffleIcon(Playlist.PlaylistOrder playlistOrder)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (playlistOrder)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the order to the activity's playlist and to the service's playlist, then updates the
	 * icon, persists the mode and shows the optional toast.
	 */
	private void setShuffleMode(
		Playlist.PlaylistOrder mode,
		String toastMessage)
	{
		if (playlist != null)
		{
			playlist.order = mode;
			if (mode == Playlist.PlaylistOrder.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist currentPlaylist = null;
		if (audioService != null)
		{
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null)
		{
			currentPlaylist.order = mode;
			if (mode == Playlist.PlaylistOrder.SHUFFLE)
			{
				// The service's playlist is shuffled only when it does not already have the same
				// order as the activity's; if both are the same object, the shuffle above already
				// makes sameOrderAs true and it is not shuffled a second time.
				if (playlist == null || !currentPlaylist.sameOrderAs(playlist))
				{
					currentPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences preferences = getAppPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// commit writes synchronously, so the next getShuffleMode call, which reads
				// preferences first, sees the new value.
				editor.putString(EXTRA_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode playlistRepeatMode)
	{
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			switch (playlistRepeatMode)
			{
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and to the activity's playlist, updates the icon and
	 * persists the mode the same way as setShuffleMode.
	 */
	private void setRepeatMode(
		Playlist.RepeatMode mode,
		String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences preferences = getAppPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(EXTRA_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * The pause button is shown only when playing and the service holds this playlist; exactly one
	 * of play and pause is visible at any time.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPause = isPlaying && isCurrentPlaylistPlaying();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null URL that differs from the last failed one; a null URL counts as not new,
	 * so it is never requested.
	 */
	private boolean hasNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Needs a bound cache service and a non-empty path, and then checks whether the file at the
	 * service's cached path exists.
	 */
	private boolean cacheFileExists(String path)
	{
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
	}

	/**
	 * Remembers the pending sound request, then asks for confirmation; OK opens the system
	 * write-settings screen for this package, whose result arrives in onActivityResult with
	 * REQ_WRITE_SETTINGS. Cancel or dismissal drops the request.
	 */
	private void requestWriteSettingsPermission(
		final int requestCode,
		int position)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(
				DialogInterface dialog,
				int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.velbeRen"));
					startActivityForResult(intent, REQ_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;

				default:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Second step of a sound request: without the storage permission it requests it, showing a
	 * rationale first when the platform asks for one, and the result lands in
	 * onRequestPermissionsResult; with the permission already granted the sound is set at once.
	 */
	private void setSoundWithPermission(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(
						DialogInterface dialog,
						int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// The pending request code is used as the permission request code, so
							// onRequestPermissionsResult can map it back to the sound type.
							ActivityCompat.requestPermissions(Audio474383.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;

						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Maps the request code to a RingtoneManager type, e.g. code 2 gives
			// TYPE_NOTIFICATION, then clears the pending pair because the request has been
			// handled.
			int soundType = RingtoneManager.TYPE_RINGTONE;
			switch (requestCode)
			{
			case REQ_WRITE_STORAGE_FOR_RINGTONE:
				soundType = RingtoneManager.TYPE_RINGTONE;
				startSetRingtoneService(pendingItemIndex, soundType);
				break;
			case REQ_WRITE_STORAGE_FOR_NOTIFICATION_SOUND:
				soundType = RingtoneManager.TYPE_NOTIFICATION;
				startSetRingtoneService(pendingItemIndex, soundType);
				break;
			case REQ_WRITE_STORAGE_FOR_ALARM_SOUND:
				soundType = RingtoneManager.TYPE_ALARM;
				startSetRingtoneService(pendingItemIndex, soundType);
				break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream and, for ringtones, that the device has telephony; the first
	 * failed check shows a toast and returns, and only if all pass is SetRingtoneService started
	 * with the item, the playlist folder and the sound type.
	 */
	private void startSetRingtoneService(int itemIndex, int soundType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(itemIndex))
				{
					item = playlist.getItem(itemIndex);
				}
				else
				{
					item = null;
				}
				if (item != null)
				{
					if (item.stream.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.velbeRen.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.velbeRen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.velbeRen.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Alarm is tested first; ringtone and notification map to their own strings, and any other
	 * type throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int nameId;
		if (soundType != RingtoneManager.TYPE_ALARM)
		{
			switch (soundType)
			{
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
			}
		}
		else
		{
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The saved preference wins; since the stored default is OFF, the fallback to the playlist,
	 * the service and finally OFF is reached only when the preferences object is null. An unknown
	 * stored name makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode prm = loadSavedRepeatMode();
		if (prm == null)
		{
			if (playlist != null)
			{
				prm = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				prm = audioService.getRepeatMode();
			}
			else
			{
				prm = Playlist.RepeatMode.OFF;
			}
		}
		return prm;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle order, with SEQUENTIAL as stored default and
	 * final fallback.
	 */
	private Playlist.PlaylistOrder getShuffleMode()
	{
		Playlist.PlaylistOrder po = loadSavedShuffleMode();
		if (po == null)
		{
			if (playlist != null)
			{
				po = playlist.order;
			}
			else if (audioService != null)
			{
				po = audioService.getPlaylistOrder();
			}
			else
			{
				po = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return po;
	}

	/**
	 * Records the text in statusText before touching the view, so the title survives
	 * instance-state saving even when no view is found.
	 */
	private void	 setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private void	 setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void	 setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * Starts the blinker only when the current-time view has already been looked up, and makes it
	 * visible at the start.
	 */
	private void startBlinking()
	{
		if (blinker != null)
		{
			if (currentTimeView != null)
			{
				blinker.start();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void stopBlinking()
	{
		if (blinker != null)
		{
			blinker.stop();
		}
	}

	/**
	 * Sets the bar to 0 and the time text to 0:00, looking up the seek bar first if onStop dropped
	 * it.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Registers an expander keyed like the resource-built playlist as the manager's current
	 * playlist, then asks the manager to expand the resource arrays and save the result to the
	 * playlist file; the finished list arrives as a PLAYLIST_EXPANDED broadcast.
	 */
	private void	 expandPlaylist()
	{
		Intent playlistIntent = new Intent("com.velbeRen.Audio474383.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio474383_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio474383/playlist_2";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.order = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio474383_PlaylistManager.setCurrentPlaylist(expander.build());

		playlistIntent.putExtra("com.velbeRen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio474383_track_files);
		playlistIntent.putExtra("com.velbeRen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio474383_track_titles);
		playlistIntent.putExtra("com.velbeRen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio474383_track_descriptions);
		playlistIntent.putExtra("com.velbeRen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio474383_track_types);
		playlistIntent.putExtra("com.velbeRen.PlaylistManager.extra.FILENAME", "Audio474383_playlist.json");
		playlistIntent.putExtra("com.velbeRen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playlistIntent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the current playlist, restores the
	 * scroll position and then runs any pending auto-play.
	 */
	private void	 refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio474383));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on a different
				// playlist, so a track already playing is not interrupted; the auto-play state is
				// cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList))
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping its current track:
	 * the previous index is used when it still matches the service's current item, otherwise the
	 * item is looked up in the new list, first as an item and then by URL.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist prevPlaylist = audioService.getPlaylist();
			if (prevPlaylist != null)
			{
				Playlist.refreshState();

				// The comparison uses the activity's playlist field, which the receiver has
				// already set to newPlaylist; when the service's list differs and is not the same
				// as the new one, the method returns without touching the service.
				if (!prevPlaylist.matches(playlist))
				{
					if (!prevPlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int trackIndex = prevPlaylist.getCurrentIndex();
					// Example: the previous list's current index is 3, but the service now plays
					// an item found at index 5 in the new list; indexOf returns 5 and that index
					// becomes current. An item not found gives -1, which isValidIndex rejects.
					if (trackIndex == -1 || !AudioItem.areSame(prevPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUrl(item.url);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The new playlist takes over the service's player state so the list shows the
				// right play or pause markers.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Publishes the activity's playlist as the manager's current playlist, then asks the manager
	 * to write it to the playlist file.
	 */
	private void savePlaylist()
	{
		Intent playlistIntent = new Intent("com.velbeRen.Audio474383.PlaylistManager.action.SAVE", null, this, Audio474383_PlaylistManager.class);
		playlistIntent.putExtra("com.velbeRen.PlaylistManager.extra.FILENAME", "Audio474383_playlist.json");
		Audio474383_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * Asks the manager to load the playlist file no older than maxAgeMillis; the result arrives as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent playlistIntent = new Intent("com.velbeRen.Audio474383.PlaylistManager.action.LOAD", null, this, Audio474383_PlaylistManager.class);
		playlistIntent.putExtra("com.velbeRen.PlaylistManager.extra.FILENAME", "Audio474383_playlist.json");
		playlistIntent.putExtra("com.velbeRen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistIntent);
	}

	/**
	 * Moves the playlist cursor, then plays only if the adapter has an item at that index and the
	 * service is bound; the service receives the playlist first and then the play intent with the
	 * index.
	 */
	private void	 playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("com.velbeRen.extra.TRACK_INDEX", trackIndex);
			startService(audioIntent);
			// Dropping titleView makes refreshPlaybackUi replace the title with the new track's.
			titleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Rebuilds the whole control bar from the service: when the service holds this playlist, seek
	 * range, position, times and title come from it and the progress loop starts while playing;
	 * otherwise the bar is disabled and shows the idle placeholder state.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when no title view is cached or the
					// placeholder is shown, so now-playing text from a broadcast is not replaced
					// by the track title.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getTrackTitle());
					}

					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1)
					{
						setTotalTimeText(TimeFormat.format(totalTime));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(
						SeekBar seekBar,
						int progress,
						boolean fromUser)
					{
						// Only user drags seek, and only when the service holds this playlist; the
						// time text follows the drag either way.
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}

			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				startBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True whenever the service's playlist isSameAs the activity's, including while playback is
	 * stopped or paused.
	 */
	private boolean	 isCurrentPlaylistPlaying()
	{
		boolean isCurrentList = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
		return isCurrentList;
	}

	/**
	 * The same listener serves both buttons, so callers switch on the which argument to tell OK
	 * from cancel.
	 */
	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Both ringtone results are recognized, and neither changes anything in the activity.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(
			Context context,
			Intent intent)
		{
			String action = intent.getAction();
			if ("com.velbeRen.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.velbeRen.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(
			Context context,
			Intent intent)
		{
			// Cache broadcasts are not acted upon here.
		}
	}

	/**
	 * Turns playlist manager results into activity state: loaded or expanded lists become the
	 * activity's playlist, a missing file starts an expansion, and an expansion error stops the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(
			Context context,
			Intent intent)
		{
			String action = intent.getAction();
			int restart = 1;
			Playlist playlist;
			Playlist.RepeatMode repeatMode;
			Playlist.PlaylistOrder order;
			if ("com.velbeRen.Audio474383.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// restart stays 1 only when a service exists and holds either no playlist or one
				// equal to the activity's; a null service gives 0, which also keeps the
				// setPlaylist call below from running without a service.
				if (audioService == null
					|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Audio474383.this.playlist)))
				{
					restart = 0;
				}
				// The effective modes are read before the playlist is replaced and applied to the
				// new list, so saved preferences override whatever modes the file held.
				repeatMode = getRepeatMode();
				order = getShuffleMode();

				playlist = Audio474383_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio474383.this.playlist = playlist;

					Audio474383.this.playlist.repeatMode = repeatMode;
					Audio474383.this.playlist.order = order;
					syncServicePlaylist(Audio474383.this.playlist);
					refreshPlaylistView();
					updateModeIcons();
					// A loaded list is written back to the playlist file at once.
					savePlaylist();
					if (restart != 0)
					{
						audioService.setPlaylist(Audio474383.this.playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();

					if (audioService != null && isCurrentPlaylistPlaying()
						&& audioService.getState() == AudioService.PlayerState.Paused)
					{
						stopBlinking();
					}
				}
			}
			else if ("com.velbeRen.Audio474383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file: the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.velbeRen.Audio474383.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService == null
					|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Audio474383.this.playlist)))
				{
					restart = 0;
				}
				repeatMode = getRepeatMode();
				order = getShuffleMode();

				playlist = Audio474383_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio474383.this.playlist = playlist;

					Audio474383.this.playlist.repeatMode = repeatMode;
					Audio474383.this.playlist.order = order;
					syncServicePlaylist(Audio474383.this.playlist);
					refreshPlaylistView();
					// An expanded list is not saved here, because expandPlaylist already asks the
					// manager to save after expanding.
					updateModeIcons();
					if (restart != 0)
					{
						audioService.setPlaylist(Audio474383.this.playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.velbeRen.Audio474383.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.velbeRen.Audio474383.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String value = intent.getStringExtra("com.velbeRen.PlaylistManager.extra.STATUS");
				if (value != null)
				{
					// PlaylistStatus.valueOf throws for a name that is not a constant; only
					// ERROR_EXPANDING has an effect, stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status)
					{
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Applies player broadcasts to the control bar; everything is ignored unless the service holds
	 * this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(
			Context context,
			Intent intent)
		{
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying())
			{
				return;
			}

			if ("com.velbeRen.broadcast.STATE_CHANGED".equals(action))
			{
				String value = intent.getStringExtra("com.velbeRen.extra.STATE");
				intent.getIntExtra("com.velbeRen.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(value);
				switch (state)
				{
				// Stopped resets the bar, shows play, starts the blinker and blanks any real
				// title, but keeps the no_track placeholder.
				case Stopped:
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlinking();
					if (statusText != null)
					{
						if (!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
					}
					break;
				}

				// Preparing already shows pause and the new title while position stays at 0:00.
				case Preparing:
				{
					if (audioService != null)
					{
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayPauseButtons(true);
					startBlinking();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				}

				// Playing does a full refresh, which also restarts the once-per-second progress
				// loop.
				case Playing:
				{
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					startBlinking();
					break;
				}

				case Paused:
				{
					updatePlayPauseButtons(false);
					stopBlinking();
					break;
				}

				default:
					break;
				}

				// Every state change redraws the list so the row markers follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.velbeRen.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seek = intent.getIntExtra("com.velbeRen.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seek);
					setCurrentTimeText(TimeFormat.format(seek));
				}
			}
			else if ("com.velbeRen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.velbeRen.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; while stopped, a real title already
				// shown is blanked instead of updated.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}

				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			}

			else if ("com.velbeRen.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			else if ("com.velbeRen.broadcast.ERROR".equals(action))
			{
				String value = intent.getStringExtra("com.velbeRen.extra.ERROR_MESSAGE");
				if (value != null)
				{
					setTrackTitle(value);
				}
			}
		}
	}

	/**
	 * A white palette color means "use the toolbar theme": its text color becomes the active color
	 * when the theme attribute resolves, otherwise the previous active color stays. The inactive
	 * color is the theme's secondary text color derived from the active one.
	 */
	private void applyThemeColors(int paletteColor)
	{
		if (paletteColor == Color.WHITE)
		{
			int tbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (tbarTheme != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tbarTheme));
			}
		}
		else
		{
			activeColor = paletteColor;
		}
		inactiveColor = activeColor;
		int tbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (tbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, tbarTheme), activeColor);
		}

		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView)findViewById(R.id.pause);
		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView)findViewById(R.id.prev);
		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView)findViewById(R.id.next);
		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
		// switch them to the active tint when their mode is on.
		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Empty or null messages are ignored; the single toast is created on first use.
	 */
	private void	 showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored; -1, when no row is fully visible, is stored
			// as 0. Player state and current index are stored only when a playlist exists.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt(EXTRA_LIST_INDEX, listIndex);
					if (playlist != null)
					{
						editor.putString(EXTRA_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(EXTRA_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the saved row, or to row 0 when nothing was saved.
	 */
	private void restoreListPosition()
	{
		int listIndex;
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			listIndex = preferences.getInt(EXTRA_LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private SharedPreferences getAppPrefs()
	{
		return getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		Playlist.RepeatMode prm = null;
		SharedPreferences preferences = getAppPrefs();
		if (preferences != null)
		{
			String modeName = preferences.getString(EXTRA_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			prm = Playlist.RepeatMode.valueOf(modeName);
		}
		return prm;
	}

	private Playlist.PlaylistOrder loadSavedShuffleMode()
	{
		Playlist.PlaylistOrder pm = null;
		SharedPreferences preferences = getAppPrefs();
		if (preferences != null)
		{
			String modeName = preferences.getString(EXTRA_PLAYLIST_MODE, Playlist.PlaylistOrder.SEQUENTIAL.name());
			pm = Playlist.PlaylistOrder.valueOf(modeName);
		}
		return pm;
	}

	/**
	 * Before API 23 (M) there is no separate settings permission, so writing is always allowed.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means no telephony.
		boolean isPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return isPhone;
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();

		boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
		return mounted;
	}

	/**
	 * Builds the share text for an item: the title with album, artist and year in parentheses,
	 * e.g. title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". Without a
	 * title the URL is used, and the URL is appended after a title only when the item shows URLs.
	 * The result is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item)
	{
		String message = "";

		String title = null;
		String album = null;
		String artist = null;
		String year = null;
		boolean showUrl = false;

		if (item != null)
		{
			title = item.title;
			if (title != null && title.length() > 0)
			{
				album = item.album;
				artist = item.artist;
				year = item.year;

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveAlbum || haveArtist || haveYear)
				{
					title += " (";
					if (haveAlbum)
					{
						title += album;
						if (haveArtist)
						{
							title += ", " + artist;
						}
						if (haveYear)
						{
							title += ", " + year;
						}
					}
					else if (haveArtist)
					{
						title += artist;
						if (haveYear)
						{
							title += ", " + year;
						}
					}
					else if (haveYear)
					{
						title += year;
					}
					title += ")";
				}

				message = title;
				showUrl = item.showsUrl();
			}
			else
			{
				String url = item.url;
				if (url != null && url.length() > 0)
				{
					message = item.url;
				}
			}

			if (showUrl)
			{
				if (message.length() > 0)
				{
					message += " ";
				}
				message += item.url;
			}
		}
		message = getString(R.string.listening_to, message);
		return message;
	}

	// Brings the cache state of each playlist item in line with the files on storage and the player state.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute; doInBackground reads the playlist and services through
		 * it.
		 */
		Audio474383 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null)
			{
				boolean storageAvailable = CachePolicy.isCacheEnabled();
				boolean networkAvailable = CachePolicy.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.isDownloaded(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// A flagged item loses its flag when storage is unavailable or the
								// file is gone; an unflagged DOWNLOADED item is flagged when the
								// file exists and reset to NONE otherwise.
								if (cacheItem.flagged)
								{
									if (!(storageAvailable && activity.cacheFileExists(cacheItem.path)))
									{
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && activity.cacheFileExists(cacheItem.path))
									{
										activity.cacheService.setItemFlag(url, true);
									}
									else
									{
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are requested again when downloads are allowed and
								// the item is downloadable and not live; items marked PLAYING or
								// STREAMING that are not the current track of the current list are
								// set to STOPPED.
								if (networkAvailable && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.stream.isLive())
									{
										activity.cacheService.requestDownload(item.url);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentList || !isCurrentItem))
								{
									activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's cache state follows the player: STREAMING or
							// PLAYING while playing, PAUSED while paused; when neither, continue
							// skips the update.
							if (isCurrentList && isCurrentItem)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemState(url, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only the flag and file checks run; continue skips
					// items that need no change, so changed reports only real updates.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							if (activity.cacheService.isDownloaded(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.flagged)
								{
									if (storageAvailable && activity.cacheFileExists(cacheItem.path))
									{
										continue;
									}
									activity.cacheService.setItemFlag(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && activity.cacheFileExists(cacheItem.path))
									{
										activity.cacheService.setItemFlag(url, true);
									}
									else
									{
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * The list is redrawn only when the task was not cancelled and some cache state changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
