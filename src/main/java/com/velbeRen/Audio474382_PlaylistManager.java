/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts under the action prefix. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can query
 * it through the static getStatus, isBusy, isWorking and isExpanding without binding. The loaded
 * or expanded playlist is kept in a static field that later EXPAND and SAVE requests read, so LOAD
 * or setCurrentPlaylist must come first. CANCEL is acted on in onStartCommand, before the queue,
 * by flagging the service and the active loader or expander.
 */
package com.velbeRen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio474382_PlaylistManager extends IntentService {
	public static String getActionPrefix() {
		return "com.velbeRen.Audio474382.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader field holds the writer from savePlaylist, so it is not marked
		// cancelled here. A pending or running reader or expander is cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	public Audio474382_PlaylistManager() {
		super("Audio474382_PlaylistManager");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if ("com.velbeRen.Audio474382.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.velbeRen.PlaylistManager.extra.FILENAME");
			// The default maximum age is 86400000 ms, one day. createLoadIntent passes 0, which
			// accepts any age.
			long maxAge = intent.getLongExtra("com.velbeRen.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
			
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
		
			Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
			
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			else if (loadedPlaylist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.velbeRen.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.velbeRen.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}
			
			if (loadedPlaylist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The static current playlist is replaced before the broadcast is sent, so
				// receivers reacting to PLAYLIST_LOADED can read it through getCurrentPlaylist.
				currentPlaylist = loadedPlaylist;
				broadcastIntent.putExtra("com.velbeRen.PlaylistManager.extra.FILENAME", filename);
				broadcastIntent.putExtra("com.velbeRen.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		}
		else if ("com.velbeRen.Audio474382.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// EXPAND works on the playlist left by an earlier LOAD, EXPAND or setCurrentPlaylist.
			// With none set, it reports ERROR_EXPANDING.
			Playlist playlist = currentPlaylist;
			String playlistId = playlist != null ? playlist.id : null;
			Playlist expandedPlaylist = null;
		
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// The four extras name string-array resources that are passed to addTracks together. A
			// missing extra defaults to id 0.
			int filesRsrcId = intent.getIntExtra("com.velbeRen.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesRsrcId = intent.getIntExtra("com.velbeRen.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsRsrcId = intent.getIntExtra("com.velbeRen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesRsrcId = intent.getIntExtra("com.velbeRen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.velbeRen.PlaylistManager.extra.FILENAME");
			// Saving needs the flag to be set. An empty filename turns saving off here, while a
			// null filename still passes this test but is then rejected by savePlaylist with
			// ERROR_SAVING.
			boolean save = !"".equals(filename) && intent.getBooleanExtra("com.velbeRen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else {
				Resources rsrc = getResources();
			
				if ((playlist != null) && (rsrc != null)) {
					// The expander is built from the source playlist's id and name. It is then
					// given the source's description, source, category, language and className,
					// plus the tracks from the four arrays.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						String[] files = rsrc.getStringArray(filesRsrcId),
								 titles = rsrc.getStringArray(titlesRsrcId),
								 descriptions = rsrc.getStringArray(descriptionsRsrcId),
								 types = rsrc.getStringArray(typesRsrcId);
						expander.description = playlist.description;
						expander.source = playlist.source;
						expander.category = playlist.category;
						expander.language = playlist.language;
						expander.className = playlist.className;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
					}
				}
			}
		
			// An expander that was cancelled by CANCEL during the build reports
			// CANCELLED_EXPANDING instead of a result.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(expandedPlaylist);
			
			if (expandedPlaylist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expandedPlaylist;
				broadcastIntent.putExtra("com.velbeRen.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}
			
			if (save)
				savePlaylist(expandedPlaylist, filename);
		}
		else if ("com.velbeRen.Audio474382.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
		
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra("com.velbeRen.PlaylistManager.extra.FILENAME");
		
			savePlaylist(playlist, filename);
		}
		else if ("com.velbeRen.Audio474382.PlaylistManager.action.CANCEL".equals(action)) {
			; // handled in onStartCommand
		}
	}
	
	/**
	 * Builds a LOAD request for filename with a maximum age of 0, so loadPlaylist accepts the
	 * saved file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio474382_PlaylistManager.class);
		intent.putExtra("com.velbeRen.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.velbeRen.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.velbeRen.Audio474382.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String key = "STATUS";
		SharedPreferences prefs = context.getSharedPreferences("com.velbeRen.Audio474382.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(key))
			status = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	/**
	 * Busy means LOADING or EXPANDING, while isWorking counts SAVING or EXPANDING. A save in
	 * progress is therefore working but not busy.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isWorking(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent != null ? intent.getAction() : null;
		if ("com.velbeRen.Audio474382.PlaylistManager.action.CANCEL".equals(action)) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;
		
		try {
			long now = System.currentTimeMillis();
			loader.read(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = now - loader.timestamp;
				// A maxAge of 0 or less accepts any timestamp; otherwise the age must lie between
				// 0 and maxAge. For example, a file saved 2 hours ago (7200000 ms) with a one-day
				// limit is FRESH, while a timestamp in the future is STALE.
				if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else
					setStatus(PlaylistStatus.STALE);
			}
			else if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
		} catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND rather than ERROR_LOADING.
			// FileNotFoundException has to be caught before IOException because IOException is its
			// superclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused here as a writer, and onDestroy relies on the SAVING status
		// to leave it alone.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every failure path ends here. The broadcast carries the current status name, which tells
	 * receivers which step failed, plus the filename or playlist id when either is known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velbeRen.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.velbeRen.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.velbeRen.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velbeRen.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private LocalBroadcastManager broadcaster;
	/**
	 * The volatile fields are shared between the worker thread in onHandleIntent and the main
	 * thread running onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This field is static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
}
