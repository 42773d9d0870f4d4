/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so readStatus and the is* helpers let other components
 * check progress without a receiver. Loaded and expanded playlists are kept in the static
 * currentPlaylist, which EXPAND and SAVE use as their input, so a LOAD or a setCurrentPlaylist
 * call has to come first. CANCEL is acted on in onStartCommand on the main thread, setting
 * volatile flags that the worker checks after loading and around expanding.
 */
package com.velbeRen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.velbeRen.Playlist.PlaylistExpander;
import com.velbeRen.Playlist.PlaylistLoader;
import com.velbeRen.Playlist.PlaylistLoader.State;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio474429_PlaylistManager extends IntentService {

	/**
	 * A compile-time constant, so the broadcast and action names below can build on it during
	 * static initialisation; it also names the SharedPreferences file that holds the status.
	 */
	private static final String PACKAGE_NAME = "com.velbeRen.Audio474429.PlaylistManager";

	public static String getPackagePrefix() {
		return PACKAGE_NAME + ".";
	}

	/**
	 * Extras share their own prefix, separate from the action and broadcast prefix built from
	 * PACKAGE_NAME.
	 */
	static final String EXTRA_FILENAME = "com.velbeRen.PlaylistManager.extra.FILENAME";

	static final String EXTRA_PLAYLIST_ID = "com.velbeRen.PlaylistManager.extra.PLAYLIST_ID";

	static final String EXTRA_FILES_RES_ID = "com.velbeRen.PlaylistManager.extra.FILES_RES_ID";
	
	static final String EXTRA_TITLES_RES_ID = "com.velbeRen.PlaylistManager.extra.TITLES_RES_ID";
	
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velbeRen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.velbeRen.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velbeRen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Carries PlaylistStatus.name() in NOT_LOADED and ERROR broadcasts so receivers can tell why a
	 * request ended.
	 */
	static final String EXTRA_STATUS = "com.velbeRen.PlaylistManager.extra.STATUS";

	/**
	 * Maximum data age for LOAD; 0 or less skips the age check.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.velbeRen.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Result broadcasts go out through LocalBroadcastManager, so only receivers in this process
	 * see them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";

	/**
	 * Actions read by onHandleIntent; ACTION_CANCEL is acted on earlier, in onStartCommand.
	 */
	static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";

	static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";

	static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";

	static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

	/**
	 * Static so it outlives any one service instance; written by setCurrentPlaylist and by the
	 * loaded and expanded broadcasts, read as input by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * The volatile fields are shared between the worker thread and the main thread
	 * (onStartCommand, onDestroy), so a cancel request is seen by the running job.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled = false;

	private volatile PlaylistLoader fileLoader = null;

	private LocalBroadcastManager broadcastManager = null;

	private volatile PlaylistExpander expander = null;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Explicit intent aimed at this service with the age check turned off.
	 */
	static Intent buildLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio474429_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 disables the age check, so the file is never treated as stale
		return intent;
	}

	/**
	 * Ends in SAVED plus a saved broadcast, or in ERROR_SAVING plus an error broadcast when the
	 * playlist or filename is null or empty or the write throws. Putting the writer in fileLoader
	 * lets onDestroy see it, and onDestroy leaves it running while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {			
			setStatus(PlaylistStatus.SAVING);
			this.fileLoader = new PlaylistLoader(playlist);
			if (this.fileLoader != null) {
				try {
					this.fileLoader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();					
				}
			}
		}	
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}

	// This will load the playlist in the current thread.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		this.fileLoader = new PlaylistLoader();
		if (this.fileLoader != null) {
			PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
			Playlist loaded = null;
			try {
				long loadStarted = System.currentTimeMillis();
				this.fileLoader.read(this, filename); //may stall a while if down loading
				if (!this.fileLoader.isCancelled() && !this.fileLoader.hasFailed()) {
					long dataAge = loadStarted - this.fileLoader.timestamp;
					if (maxAgeMillis > 0 && (dataAge < 0 || dataAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return loaded;
					}
					// Converted only after the age check passes, and handed to AudioService before
					// onHandleIntent broadcasts it.
					loaded = this.fileLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loaded);
				}
				// a failed read is an ERROR_LOADING; a cancelled load leaves the status unchanged
				else if (this.fileLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return loaded;
			}
			catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
			return loaded;
		}
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this instance; IntentService calls onCreate before any
		// intent reaches onHandleIntent.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is left to finish, while loads and expansions are cancelled when the
		// service is destroyed.
		if (this.status != PlaylistStatus.SAVING) {
			// cancel loading but not saving
			if (this.fileLoader != null && (this.fileLoader.isRunning() || this.fileLoader.isPending())) {
				this.fileLoader.state = State.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}


	// This will load the playlist in a new worker thread by default, so you
	// will need to have a BroadcastReceiver to receive the result.
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist loaded = null;

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A LOAD intent without the extra uses 24*60*60*1000 = 86,400,000 ms, while
				// buildLoadIntent always supplies 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,24*60*60*1000); //default to 24 hours
				if (filename != null && !"".equals(filename)) {
					loaded = loadPlaylist(filename, maxAge);
					// Cancellation wins over the result: even a playlist that loaded is reported
					// as CANCELLED_LOADING and not made current, although
					// AudioService.onPlaylistLoaded has already been called.
					if (this.cancelled || (this.fileLoader != null && this.fileLoader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;						
					}
					if (loaded != null) {
						broadcastPlaylistLoaded(loaded, filename);
						return;
					}
					// Reached when loadPlaylist returned null without cancellation; the status
					// extra carries the reason loadPlaylist recorded.
					broadcastPlaylistNotLoaded(filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever playlist is currently held; with none, the request ends as
				// ERROR_EXPANDING with no id.
				Playlist base = this.currentPlaylist;
				if (base != null) {
					String sourceId = base.id;
					// The ids default to 0, so each of the four must name a string-array resource:
					// getStringArray throws Resources.NotFoundException otherwise, and that is not
					// caught here.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(savePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
					}
					else if (base != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander takes the base playlist's id, name and metadata, then
							// builds a new playlist from the four arrays.
							this.expander = new PlaylistExpander(base.id, base.name);
							if (this.expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] trackTitles = res.getStringArray(titlesResId);
								String[] trackDescriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								this.expander.description = base.description;
								this.expander.creator = base.creator;
								this.expander.category = base.category;
								this.expander.link = base.link;
								this.expander.className = base.className;
								loaded = this.expander.addTracks(files, trackTitles, trackDescriptions, trackTypes).build();				
							}
						}
					}
					// A cancelled expander overrides any result, reporting CANCELLED_EXPANDING
					// with the source id captured before expanding.
					if (this.expander != null && this.expander.isCancelled()) {
						//expanding was cancelled, so force status to cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					}
					else if (loaded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then the broadcast makes the expanded
						// playlist current; the optional save runs last and moves the status on to
						// SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(loaded);
						if (loaded != null) {
							broadcastPlaylistExpanded(loaded);
						}
						if (saveAfterExpanding) {
							savePlaylist(loaded, savePlaylistFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					}				
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.fileLoader != null) {
					this.fileLoader.state = State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels anything still
				// loading or expanding.
				stopSelf();
			}			
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reads the stored status, so it works from any activity or service even when no instance of
	 * this service exists.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; stored values come from PlaylistStatus.name() in
	 * saveStatusPref, so valueOf maps them back, and an unknown name would make valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains("STATUS")) {
			String thisName = statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			newStatus = PlaylistStatus.valueOf(thisName);
		}
		return newStatus;
	}

	/**
	 * Keeps the field and the preference in step: the field feeds EXTRA_STATUS and onDestroy, the
	 * preference feeds readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatusPref("STATUS", newStatus);
	}

	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences statusPrefs = this.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor prefEdit = statusPrefs.edit();
			if (prefEdit != null) {
				prefEdit.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that follows most setStatus calls.
				prefEdit.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		//remember the current playlist!
		currentPlaylist = playlist;  //playlist is guaranteed not null when passed into function
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		//remember the current playlist!
		currentPlaylist = playlist;  //playlist is guaranteed not null when passed into function
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * A null filename or id is left out of the intent, so receivers see it as absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}		
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The name goes to IntentService, which uses it for its worker thread.
	 */
	public Audio474429_PlaylistManager() {
		super("Audio474429_PlaylistManager");
	}

}
