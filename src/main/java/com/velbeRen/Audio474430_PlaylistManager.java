/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * the static is...() helpers without binding to the service. A loaded or expanded playlist is kept
 * in the static loadedPlaylist, which expansion and saving read as their input, so it must be set
 * by a successful load or by setLoadedPlaylist before those actions do any work. Cancellation
 * arrives through onStartCommand on the main thread and reaches the worker through volatile
 * fields.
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

public class Audio474430_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.velbeRen.Audio474430.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.velbeRen.Audio474430.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.velbeRen.Audio474430.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.velbeRen.Audio474430.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.velbeRen.Audio474430.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velbeRen.Audio474430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.velbeRen.Audio474430.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.velbeRen.Audio474430.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.velbeRen.Audio474430.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.velbeRen.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.velbeRen.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.velbeRen.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velbeRen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velbeRen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.velbeRen.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.velbeRen.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.velbeRen.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velbeRen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String SHARED_PREFS_PREFIX = "com.velbeRen.Audio474430.PlaylistManager";
	private static final String ACTION_PREFIX = "com.velbeRen.Audio474430.PlaylistManager.";
	/**
	 * Shared by every instance of the service and kept after it stops, so an EXPAND or SAVE
	 * handled by a new instance still sees the last loaded or expanded playlist.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent and never cleared in this class, so once true it makes every later
     * load or expand handled by this instance report cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * Last status passed to setStatus; broadcasts read it for EXTRA_STATUS, so it must be updated
     * before any broadcast that reports it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The current worker objects are held in fields so the main thread (onStartCommand, onDestroy)
     * can cancel the one the worker thread is running.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
	
    public Audio474430_PlaylistManager()
	{
		super("Audio474430_PlaylistManager");
	}
	
    /**
     * Builds a LOAD intent whose max age of 0 turns off the staleness check in loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio474430_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return loadIntent;
    }

    /**
     * Reads and converts the playlist file, returning null when it is stale, missing, unreadable,
     * failed or cancelled; the cause is left in status, except that a cancelled read leaves
     * LOADING, which onHandleIntent then turns into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null; 
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Captured before the read, so time spent reading is not counted in the file's
                // age.
                final long initTime = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    final long lastModified = loader.timestamp;
                    boolean stale = false;
                	// A max age of 0 or less skips the check. Example: initTime 10,000,
                	// lastModified 4,000 and maxAgeMillis 5,000 give an age of 6,000, which
                	// exceeds 5,000, so the file is stale and null is returned with status STALE.
                	if (maxAgeMillis > 0)
                	{
                		// A timestamp in the future also counts as stale
                		stale = ((initTime - lastModified) < 0 || (initTime - lastModified) > maxAgeMillis);
                        if (stale)
                        {
                            setStatus(PlaylistStatus.STALE);
                        }
                	}
                	if (!stale)
                	{
                		result = loader.toPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);
                		// AudioService is notified here, before onHandleIntent sends the LOADED
                		// broadcast.
                		AudioService.onPlaylistLoaded(result); 
                	}
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (final FileNotFoundException e)
            {
                // FileNotFoundException is caught ahead of its superclass IOException so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when none has been stored;
     * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
     * It needs only a ContextWrapper, so any component can call it.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                final String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusStr);
            }
        }
        return result;
    }
    
    public static String getActionPrefix()
    {
    	return ACTION_PREFIX;
    }
    
    /**
     * Lets other code supply the playlist that EXPAND and SAVE use without going through a load.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
    	loadedPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename fails at once. On success it broadcasts SAVED
     * and returns early; an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field so onDestroy sees it; onDestroy leaves it uncancelled
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * Updates the field and the persisted copy together; commit() writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
        final Intent longerIntent = new Intent();
        longerIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        longerIntent.addCategory(Intent.CATEGORY_DEFAULT);
        longerIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(longerIntent);
    }
    
    private void saveStatus(String key, PlaylistStatus value)
    {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null)
        {
        	final SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null)
        	{
        		editor.putString(key, value.name());
        		editor.commit();
        	}
        }
    }
    
    /**
     * Carries the current status name, so callers call setStatus first; the filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getLoadedPlaylist()
    {
    	return loadedPlaylist;
    }
    
    /**
     * These checks read the persisted status, so they still report the last status written after
     * the service has been destroyed.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
	@Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Cancels a pending or running load and expansion when the service stops, except that the
     * loader is left alone while status is SAVING, so a write in progress is not marked cancelled.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                {
                	loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
            	expander.cancel();
            }
        }
        super.onDestroy();
    }

	/**
	 * Runs on the IntentService worker thread, one intent at a time, and dispatches on the action;
	 * a null intent or an unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
                // LOADING is persisted before any check so isLoadingOrExpanding reports true while
                // the read runs.
                setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86400000 ms (24 hour) default applies only to intents built without this
                // extra; createLoadIntent always sets 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename))
				{
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked on the shared flag and on both workers; the expander
                    // may be one left over from an earlier EXPAND handled by this instance.
                    final boolean isCancelled = cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()));
                    if (isCancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // Null here means stale, missing or failed; receivers tell which from
                        // EXTRA_STATUS.
                        if (playlist == null)
                        {
                            final Intent longerIntent = new Intent();
                            longerIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            longerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            longerIntent.putExtra(EXTRA_STATUS, status.name());
                            longerIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(longerIntent);
                        }
                        else
                        {
                            broadcastLoadedPlaylist(filename, playlist);
                        }
                    }
				}
                else
				{
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				}
			}
            else if (ACTION_EXPAND.equals(action))
			{
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist expandedPlaylist = null;
                // Read once into a local so a concurrent setLoadedPlaylist cannot swap the input
                // mid-expansion.
                final Playlist basePlaylist = loadedPlaylist;
                if (basePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = basePlaylist.id;
                
                // Each resource id defaults to 0 when absent, which getStringArray cannot resolve,
                // so callers must supply all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveAfterFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so with the flag set savePlaylist
                // still runs and reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(saveAfterFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                }
                else
                {
                    if (basePlaylist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // A new expander starts from the base playlist's id and name and
                            // copies its metadata before the resource tracks are added.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.title = basePlaylist.title;
                                expander.author = basePlaylist.author;
                                expander.description = basePlaylist.description;
                                expander.imageUrl = basePlaylist.imageUrl;
                                expander.className = basePlaylist.className;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

				// Only the expander's own flag is checked here; a cancel that arrived before
				// expansion began was already reported above.
				final boolean isCancelled = ((expander != null && expander.isCancelled()));
                if (isCancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                }
                else
                {
                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The broadcast's expanded list also replaces loadedPlaylist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpandedPlaylist(expandedPlaylist);
                        // Saving runs after the expanded broadcast, so receivers get EXPANDED
                        // before SAVED or the save error.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, saveAfterFilename);
                            return;
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
			}
            else if (ACTION_SAVE.equals(action))
			{
                // SAVE works on whatever loadedPlaylist holds when the intent runs, which may be
                // the list produced by an earlier EXPAND.
                setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = loadedPlaylist;
                savePlaylist(playlist, filename);
			}
            else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Publishes the playlist to loadedPlaylist before broadcasting, so a receiver that reacts by
	 * sending EXPAND or SAVE finds it set.
	 */
	private void broadcastLoadedPlaylist(String filename, Playlist playlist)
	{
        if (playlist != null)
        {
        	final Intent longerIntent = new Intent();
        	longerIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        	longerIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	loadedPlaylist = playlist;
        	longerIntent.putExtra(EXTRA_FILENAME, filename);
        	longerIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	broadcastManager.sendBroadcast(longerIntent);
        }
	}
	
	/**
	 * Same pattern as broadcastLoadedPlaylist, but without a filename extra.
	 */
	private void broadcastExpandedPlaylist(Playlist playlist)
	{
        if (playlist != null)
        {
        	final Intent longerIntent = new Intent();
        	longerIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        	longerIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	loadedPlaylist = playlist;
        	longerIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	broadcastManager.sendBroadcast(longerIntent);
        }
	}

    /**
     * Runs on the main thread when the intent arrives, so a CANCEL acts on the work currently
     * running instead of queuing behind it. The CANCEL intent is still passed to super and later
     * reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                	loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null)
                {
                	expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
