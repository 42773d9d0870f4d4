/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome as a local broadcast. Every step's PlaylistStatus is written to private
 * shared preferences, so other components can query it through the static helpers without a
 * service instance. A load reads a file through a PlaylistLoader, rejects it if older than a
 * maximum age, and caches the result in the static lastPlaylist. Expand builds a new playlist from
 * lastPlaylist plus string-array resources named in the intent, optionally saving it; save writes
 * lastPlaylist. Cancel intents are caught in onStartCommand, which runs on the main thread before
 * queuing, so the volatile fields let it flag a loader or expander that onHandleIntent is still
 * running.
 */
package com.velbeRen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio474422_PlaylistManager
	extends IntentService
{
	private static final String PREFIX = "com.velbeRen.Audio474422.PlaylistManager.";
	/**
	 * Preferences file that holds only the status, stored by name under STATUS_KEY.
	 */
	private static final String PREFS_NAME = "com.velbeRen.Audio474422.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.velbeRen.PlaylistManager.extra.";
	private static final String STATUS_KEY = "STATUS";
	
	// Begin constants indicating type of action to perform
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	// End constants indicating type of action to perform
	
	// Begin constants for extras
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	// End constants for extras.
	
	// Begin constants for broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED =
		PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR =
		PREFIX + "broadcast.ERROR";
	/**
	 * Package-visible, unlike the other broadcasts; it is sent when a load ends without a playlist
	 * and carries the status and filename.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	// End constants for broadcast actions

	// The last playlist "loaded" in memory or expanded.
	private static Playlist lastPlaylist;
	/**
	 * In-memory copy of the last status set; volatile because onDestroy reads it on the main
	 * thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Replaced by each load and each save; onStartCommand and onDestroy mark it cancelled from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only ever set to true, so once a cancel arrives, any later load on this instance reports
	 * CANCELLED_LOADING and any later expand is refused.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager
		localBroadcastManager;
		
	
	
	/**
	 * The name labels the worker thread. The preferences keep the previous instance's status until
	 * the first setStatus call.
	 */
	public Audio474422_PlaylistManager()
	{
		super("Audio474422_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
	 * used when the extra is absent.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent ret = new Intent(ACTION_LOAD, null,
			ctx, Audio474422_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return(ret);
	}
	
	// Attempt to load playlist from file without broadcasting anything, and
	// return the playlist loaded (or null if unable to load playlist).
	// If maxAge > 0, consider it "stale" if it is older than that (or if its
	// date lies in the future).
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist ret=null;
		loader = new Playlist.PlaylistLoader();
		if (loader!=null)
		{
			try
			{
				// Taken before reading, so the age is measured from when the request started, not
				// from when the read finished.
				final long now = System.currentTimeMillis();
				loader.read(this, filename);
				
				// Stop if loading was cancelled or failed
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled read returns null without touching the status, leaving LOADING for
				// onHandleIntent to turn into CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed())
					return(ret);
					
				// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, the age
				// 90000000 exceeds the limit, so the result is STALE and null; any negative age is
				// stale too.
				final long playlistAge = now - loader.timestamp;
				if (maxAge>0 && (playlistAge<0 || playlistAge>maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return(ret);
				}
				
				ret = loader.toPlaylist(this);
				// FRESH is recorded before AudioService is told, so a status query made from that
				// notification already sees FRESH.
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(ret);
			}
			catch (FileNotFoundException e)
			{
				// The caller then broadcasts PLAYLIST_NOT_LOADED carrying NOT_FOUND, unless the
				// load was cancelled.
				setStatus(PlaylistStatus.NOT_FOUND);				
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(ret);
	}
	
	/**
	 * Reads only the persisted value, so it works whether or not the service is running;
	 * PlaylistStatus.valueOf throws IllegalArgumentException if the stored name is not a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		if (sp!=null && sp.contains(STATUS_KEY))
		{
			final String status =
				sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			ret=PlaylistStatus.valueOf(status);
		}
		return(ret);
	}

	public static String getPrefix()
	{
		return(PREFIX);
	}
	
	/**
	 * Set the last playlist loaded.
	 */
	static void setLastPlaylist(Playlist lastPlaylist)
	{
		Audio474422_PlaylistManager.lastPlaylist = lastPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty filename yields ERROR_SAVING plus an error broadcast,
	 * with nothing written.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		if (p==null || filename==null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The write goes through a fresh loader wrapping the playlist; because status is SAVING,
		// onDestroy leaves this loader uncancelled.
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null)
			return;
		
		try
		{
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates both copies, so this must run before any broadcast that reports the status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status=status;
		saveStatus(STATUS_KEY, status);
	}
	
	private void broadcastSaved(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sp = getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		if (sp!=null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor!=null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a receiver of the next broadcast reads the new
				// status through getStatus.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the current field, so callers set the failure status first;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLastPlaylist()
	{
		return(lastPlaylist);
	}
	
	/**
	 * These checks read the persisted status, which is never reset when an instance starts, so
	 * they reflect the last value any instance wrote.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return(status==PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return(status==PlaylistStatus.LOADING ||
			status==PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return(status==PlaylistStatus.SAVING ||
			status==PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set in onCreate, which runs before any intent is handled, so every broadcast path has a
		// manager.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A running save is left to finish, but a pending or running load is marked cancelled, and
		// an expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Requests without this extra treat playlists older than 86400000 ms, one day, as
				// stale.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist p = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the read returns, because the cancel flag,
					// loader state or expander may have changed during it.
					if (cancelled || (loader!=null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// loadPlaylist has already recorded why: NOT_FOUND, STALE or
						// ERROR_LOADING.
						if (p == null)
						{
							final Intent broadcastNotLoaded = new Intent();
							broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
							broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcastNotLoaded);
						}
						else
						{
							if (p != null)
							{
								final Intent broadcastLoaded = new Intent();
								broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	
								// Remember last playlist cached in memory
								lastPlaylist=p;
								broadcastLoaded.putExtra(EXTRA_FILENAME, filename);
								broadcastLoaded.putExtra(EXTRA_PLAYLIST_ID, p.id);
								localBroadcastManager.sendBroadcast(broadcastLoaded);
							}
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Read into a local once, so a concurrent setLastPlaylist cannot swap the input
				// mid-expansion.
				final Playlist inputPlaylist = lastPlaylist;
				if (inputPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = inputPlaylist.id;
				// Missing resource ids default to 0, which getStringArray rejects with
				// Resources.NotFoundException.
				final int titlesId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int trackTypesId = 
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables the save; a null filename passes this check, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding =
					(!"".equals(filename) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist p = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (inputPlaylist != null)
				{
					final Resources r = getResources();
					if (r != null)
					{
						expander = new Playlist.PlaylistExpander(
							inputPlaylist.id, inputPlaylist.name);
						if (expander != null)
						{
							final String[] files = r.getStringArray(filesId);
							final String[] titles = r.getStringArray(titlesId);
							final String[] descriptions =
								r.getStringArray(descriptionsId);
							final String[] trackTypes =
								r.getStringArray(trackTypesId);								
							// Metadata is copied so the expanded playlist keeps the input's mode,
							// options, flags, extras and class name.
							expander.mode=inputPlaylist.mode;
							expander.options=inputPlaylist.options;
							expander.flags=inputPlaylist.flags;
							expander.extras = inputPlaylist.extras;
							expander.className = inputPlaylist.className;
							p = expander.addTracks(files, titles, descriptions,
								trackTypes).build();
						}
					}
				}
				
				// A cancel during expansion wins over a playlist that was still built.
				if (this.expander!=null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);						
				}
				else if (p != null)
				{					
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(p);
					if (p != null)
					{
						final Intent broadcastExpanded = new Intent();
						broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Remember last playlist cached in memory
						lastPlaylist=p;
						broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, lastPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastExpanded);
					}
					
					// Saving runs after the expanded broadcast, so listeners see EXPANDED before
					// SAVING and SAVED.
					if (saveAfterExpanding)
						savePlaylist(p, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);						
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever lastPlaylist holds now, whether it came from a load, an expansion
				// or setLastPlaylist.
				savePlaylist(lastPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent!=null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Runs on the main thread before super queues the intent, so it reaches work
				// already in progress on the worker thread.
				cancelled = true;
				if (loader!=null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander!=null)
					expander.cancel();
				// Stopping leads to onDestroy, which repeats the loader and expander cancellation.
				stopSelf();
			}
		}
		
		return(super.onStartCommand(intent, flags, startId));
	}
}
