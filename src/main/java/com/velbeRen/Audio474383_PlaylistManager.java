/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist from a file,
 * expanding the current playlist with tracks from string-array resources, and saving a playlist to
 * a file. Each result is reported to receivers in this process through LocalBroadcastManager. Each
 * step is recorded through setStatus, both in a field and in SharedPreferences, so the static
 * getStatus helpers can report progress without a service instance. The static currentPlaylist
 * links the actions: a load or expand sets it, and a later expand or save reads it, so one of
 * those (or setCurrentPlaylist) must come first. A cancel intent is acted on in onStartCommand on
 * the main thread, setting flags that the worker checks when a load or expand finishes.
 */
package com.velbeRen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.velbeRen.Playlist.PlaylistExpander;
import com.velbeRen.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio474383_PlaylistManager extends IntentService {
   /**
    * Broadcast actions go out only through the local broadcast manager, so only receivers
    * registered in this app's process get them.
    */
   private static final String BROADCAST_PLAYLIST_LOADED = "com.velbeRen.Audio474383.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED = "com.velbeRen.Audio474383.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velbeRen.Audio474383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.velbeRen.Audio474383.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_ERROR = "com.velbeRen.Audio474383.PlaylistManager.broadcast.ERROR";

   private static final String CATEGORY = Intent.CATEGORY_DEFAULT;
   private static final String ACTION_PREFIX = "com.velbeRen.Audio474383.PlaylistManager.";
   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   /**
    * Extras use a prefix different from ACTION_PREFIX; receivers must read these exact keys.
    */
   private static final String EXTRA_PREFIX = "com.velbeRen.PlaylistManager.extra.";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

   private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   private static final String PREFS_NAME = "com.velbeRen.Audio474383.PlaylistManager";
   private static final String PREFS_STATUS = "STATUS";
   
  /**
   * Static, so it outlives the service instance, which the IntentService stops once its queue is
   * empty; it holds the last loaded or expanded playlist for as long as the process lives.
   */
  private static Playlist currentPlaylist = null;

   private android.support.v4.content.LocalBroadcastManager broadcastManager;
   /**
    * Volatile because the worker thread assigns these while onStartCommand and onDestroy read them
    * on the main thread.
    */
   private volatile PlaylistLoader playlistLoader;
   private volatile PlaylistExpander playlistExpander;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile boolean cancelled;

   
   @Override
   public void onCreate() {
      super.onCreate();
      // Get handle to LocalBroadcastManager instance
      broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   /**
    * Each intent passes through here on the main thread before it is queued, so a cancel reaches a
    * load or expand that is already running instead of waiting behind it. The cancel intent is
    * still handed to super, and onHandleIntent ignores it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (playlistLoader != null)
               playlistLoader.state = PlaylistLoader.State.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onDestroy() {
      // A loader in use while status is SAVING is left running, so destroying the service does not
      // cut short a write. Pending or running loads and expansions are cancelled.
      if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
         playlistLoader.state = PlaylistLoader.State.CANCELLED;
      
      if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
         playlistExpander.cancel();

      super.onDestroy();
   }

   public Audio474383_PlaylistManager() {
      super("Audio474383_PlaylistManager");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the read so that isLoadingOrExpanding reports it while
            // the file is being read.
            PlaylistStatus statusTemp = PlaylistStatus.LOADING;
            setStatus(statusTemp);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A null filename gives an error broadcast without a filename extra; an empty filename
            // is included as an empty string.
            if (filename == null || "".equals(filename)) {
               statusTemp = PlaylistStatus.ERROR_LOADING;
               setStatus(statusTemp);
               broadcastError(filename, null);
            } else {
               Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
               
               // Results are reported only if no cancellation flag is set. Otherwise
               // CANCELLED_LOADING replaces whatever status loadPlaylist left.
               if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                  // A null result covers NOT_FOUND, STALE and ERROR_LOADING. The broadcast carries
                  // the status name so receivers can tell these apart.
                  if (loadedPlaylist == null) {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     broadcastIntent.addCategory(CATEGORY);
                     broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  } else {
                     // The loaded playlist becomes the one that ACTION_EXPAND and ACTION_SAVE
                     // operate on.
                     currentPlaylist = loadedPlaylist;
                     if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(CATEGORY);
                        
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        
                        // Broadcasts the Intent to receivers in this app.
                        broadcastManager.sendBroadcast(broadcastIntent);
                     }
                  }
               } else {
                  statusTemp = PlaylistStatus.CANCELLED_LOADING;
                  setStatus(statusTemp);
                  broadcastError(filename, null);
               }
            }
         } else if (ACTION_EXPAND.equals(action)) {
            PlaylistStatus statusTemp = PlaylistStatus.EXPANDING;
            setStatus(statusTemp);
            // Expansion needs a current playlist from an earlier load or setCurrentPlaylist.
            // Without one, the error broadcast carries neither a filename nor an id.
            if (currentPlaylist == null) {
               statusTemp = PlaylistStatus.ERROR_EXPANDING;
               setStatus(statusTemp);
               broadcastError(null, null);
               return;
            }
            // Gets data from the incoming Intent
            final String dataString = currentPlaylist.id;
            // A missing extra yields 0, which is not a valid resource ID, so getStringArray would
            // throw; callers must supply all four IDs.
            final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expansion needs the flag and a non-empty filename. A null filename
            // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
            final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            // A cancel that arrives before expansion starts skips building the expander
            // altogether.
            if (cancelled) {
               statusTemp = PlaylistStatus.CANCELLED_EXPANDING;
               setStatus(statusTemp);
               broadcastError(null, currentPlaylist.id);
            } else {
               if (currentPlaylist != null) {
                  final Resources res = getResources();
                  if (res != null) {
                     // The expander is stored in the field before tracks are added, so a cancel
                     // from onStartCommand can reach it while addTracks or build runs. It copies
                     // the current playlist's id, name and metadata, then adds the four arrays as
                     // tracks.
                     playlistExpander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                     if (playlistExpander != null) {
                        final String[] fileNames = res.getStringArray(filesResID);
                        final String[] titles = res.getStringArray(titlesResID);
                        final String[] descriptions = res.getStringArray(descriptionsResID);
                        final String[] trackTypes = res.getStringArray(trackTypesResID);
                        playlistExpander.title = currentPlaylist.title;
                        playlistExpander.description = currentPlaylist.description;
                        playlistExpander.subtitle = currentPlaylist.subtitle;
                        playlistExpander.artwork = currentPlaylist.artwork;
                        playlistExpander.className = currentPlaylist.className;
                        expandedPlaylist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                     }
                  }
               }
            }
            // Cancellation is checked before the result, so a cancelled expander reports
            // CANCELLED_EXPANDING even if build returned a playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
               statusTemp = PlaylistStatus.CANCELLED_EXPANDING;
               setStatus(statusTemp);
               broadcastError(null, dataString);
            } else if (expandedPlaylist != null) {
               statusTemp = PlaylistStatus.EXPANDED;
               setStatus(statusTemp);
               // Order on success: EXPANDED is persisted, AudioService is notified, receivers get
               // the broadcast, and the optional save runs last. Receivers therefore see EXPANDED
               // before any SAVED or error broadcast from the save.
               AudioService.onPlaylistExpanded(expandedPlaylist);
               if (expandedPlaylist != null) {

                  // BROADCAST_PLAYLIST_EXPANDED is the "expanded" action
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  broadcastIntent.addCategory(CATEGORY);
                  
                  // The expanded playlist replaces the current one, so a later ACTION_SAVE writes
                  // the expanded version.
                  currentPlaylist = expandedPlaylist;
                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                  
                  // Broadcasts the Intent to receivers in this app.
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
               if (saveAfterExpanding) {
                  savePlaylist(expandedPlaylist, filename);
               }
            } else {
               statusTemp = PlaylistStatus.ERROR_EXPANDING;
               setStatus(statusTemp);
               broadcastError(null, dataString);
            }
         } else if (ACTION_SAVE.equals(action)) {
            PlaylistStatus statusTemp = PlaylistStatus.SAVING;
            setStatus(statusTemp);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Writes whatever playlist is current; savePlaylist turns a null playlist or a missing
            // filename into ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
         } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
         }
      }
   }

   /**
    * The playlist is written through a new PlaylistLoader that wraps it. This replaces the loader
    * field, so while status is SAVING, onDestroy leaves this write alone. Success persists SAVED
    * and then broadcasts; an IOException persists ERROR_SAVING and sends an error broadcast with
    * the filename.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      PlaylistStatus statusTemp;

      if (playlist == null || filename == null || "".equals(filename)) {
         statusTemp = PlaylistStatus.ERROR_SAVING;
         setStatus(statusTemp);
         broadcastError(filename, null);
         return;
      } else {
         statusTemp = PlaylistStatus.SAVING;
         setStatus(statusTemp);
         
         playlistLoader = new PlaylistLoader(playlist);
         if (playlistLoader != null) 
            try {
               playlistLoader.write(this, filename);

               statusTemp = PlaylistStatus.SAVED;
               setStatus(statusTemp);

               broadcastPlaylistSaved(filename);
            } catch (IOException e) {
               e.printStackTrace();
               statusTemp = PlaylistStatus.ERROR_SAVING;
               setStatus(statusTemp);
               broadcastError(filename, null);
            }
      }
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(CATEGORY);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      
      // Broadcasts the Intent to receivers in this app.
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   /**
    * Returns the playlist only if the read succeeded and its stored timestamp is within
    * maxAgeMillis; in every other case it returns null, leaving the reason in status. If the
    * loader is cancelled, status stays LOADING here and onHandleIntent changes it.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist loadedPlaylist = null;

      playlistLoader = new PlaylistLoader();
      if (playlistLoader != null) 
         try {
            // The time is taken before reading, so the time the read takes does not count towards
            // the age.
            final long now = System.currentTimeMillis();
            
            playlistLoader.read(this, filename);

            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
               final long loadedAge = now - playlistLoader.timestamp;
               // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now give an age
               // over the limit, so the status is STALE. A timestamp in the future gives a
               // negative age and is also STALE. A maxAgeMillis of 0 or less skips the check.
               if (maxAgeMillis > 0 && (loadedAge < 0 || loadedAge > maxAgeMillis)) {
                  PlaylistStatus statusTemp = PlaylistStatus.STALE;
                  setStatus(statusTemp);
               } else {
                  loadedPlaylist = playlistLoader.toPlaylist(this);

                  PlaylistStatus statusTemp = PlaylistStatus.FRESH;
                  setStatus(statusTemp);
                  
                  // AudioService hears about a load only when the playlist is fresh.
                  AudioService.onPlaylistLoaded(loadedPlaylist);
               }
            }
            else if (playlistLoader.hasFailed())
               setStatus(PlaylistStatus.ERROR_LOADING);
         } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // give NOT_FOUND rather than ERROR_LOADING.
            PlaylistStatus statusTemp = PlaylistStatus.NOT_FOUND;
            setStatus(statusTemp);
         } catch (IOException e) {
            e.printStackTrace();
            PlaylistStatus statusTemp = PlaylistStatus.ERROR_LOADING;
            setStatus(statusTemp);
         }
      return loadedPlaylist;
   }

   /**
    * The status extra is read from the field, so callers call setStatus before this. Null filename
    * or id values are left out of the intent.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(CATEGORY);
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      
      // Broadcasts the Intent to receivers in this app.
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   /**
    * Updates the in-memory field and the persisted copy together, so getStatus in other components
    * agrees with this service.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      saveStatus(PREFS_STATUS, status);
   }

   private void saveStatus(String key, PlaylistStatus status) {
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so the new status is on disk before the worker moves
            // on. This blocks only the worker thread.
            editor.commit();
         }
      }
   }

   /**
    * The max age is set to 0, so a load started with this intent accepts a saved playlist however
    * old it is.
    */
   static Intent createLoadIntent(Context context, String filename) {
      final Intent intent = new Intent(ACTION_LOAD, null, context, Audio474383_PlaylistManager.class);
      
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
      
      return intent;
   }

   /**
    * Reads the persisted status, so it works while the service is not running. A stored name that
    * is not a PlaylistStatus constant would make valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus getStatus(ContextWrapper cw) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
         if (prefs.contains(PREFS_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   static boolean isExpanding(ContextWrapper cw) {
      return getStatus(cw) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper cw) {
      PlaylistStatus cws = getStatus(cw);
      return cws == PlaylistStatus.LOADING || cws == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper cw) {
      PlaylistStatus cws = getStatus(cw);
      return cws == PlaylistStatus.SAVING || cws == PlaylistStatus.EXPANDING;
   }

   /**
    * Lets a caller provide the playlist for a later expand or save without loading one from a
    * file.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }
}
