/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through in-process local broadcasts. A static current playlist is shared by
 * all three paths: a successful load or expand replaces it, and expand and save read it. Each step
 * writes a status enum both to a field and to shared preferences, so other components can poll
 * progress through readStatus without binding to the service. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the loader and expander that the worker thread
 * checks once its current step returns.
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

public class Audio555838_PlaylistManager extends IntentService {
    public Audio555838_PlaylistManager() {
        // The name given to super names the worker thread that runs onHandleIntent.
        super("Audio555838_PlaylistManager");
    }

    private static final String ACTION_LOAD = "com.velbeRen.Audio555838.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.velbeRen.Audio555838.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.velbeRen.Audio555838.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.velbeRen.Audio555838.PlaylistManager.action.CANCEL";

    /**
     * Outgoing broadcast actions, sent only through LocalBroadcastManager, so only receivers in
     * this process see them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.velbeRen.Audio555838.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.velbeRen.Audio555838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.velbeRen.Audio555838.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.velbeRen.Audio555838.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_MANAGER_ERROR = "com.velbeRen.Audio555838.PlaylistManager.broadcast.ERROR";
    
    private static final String PREFKEY_STATUS = "STATUS";

    /**
     * Extras keys are shared by incoming command intents and outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.velbeRen.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velbeRen.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.velbeRen.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.velbeRen.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.velbeRen.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.velbeRen.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velbeRen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velbeRen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velbeRen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Passing 0 as the max age turns the age check off in loadPlaylist, because any value of 0 or
     * less accepts a playlist of any age.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio555838_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Status comes from shared preferences rather than a live instance, so it answers even when
     * the service is not running and may report a state written by an earlier run.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * The playlist is static, so it outlives each service instance and is shared with whoever
     * calls setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper depends on this LocalBroadcastManager, so no intent can be
        // handled before onCreate has run.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The status check keeps a write still in progress from being marked cancelled; a loader
        // that is reading is flagged.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the limit defaults to 86400000 ms, which is 24 hours;
                // createLoadIntent always supplies 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after the load returns and overrides any status
                    // loadPlaylist set, so a cancel from onStartCommand during the read reports
                    // CANCELLED_LOADING rather than a result.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist covers NOT_FOUND, STALE and ERROR_LOADING, and
                        // broadcastNotLoaded sends the status that tells them apart.
                        if (playlist != null) {
                            broadcastLoaded(filename, playlist);
                        } else {
                            broadcastNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The static playlist is copied to a local once, so a concurrent
                // setCurrentPlaylist cannot change the source halfway through the build.
                final Playlist currentPl = currentPlaylist;
                if (currentPl != null) {
                    String playlistId = currentPl.id;
                    // Each of the four resource IDs falls back to 0 when its extra is absent, and
                    // that 0 is passed straight to getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. With the flag set, savePlaylist(playlist,
                    // null) then fails its own test and reports ERROR_SAVING with a null filename.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                                                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // This flag is set from onStartCommand, so a cancel that arrived before this
                    // point skips reading resources and building.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPl.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    currentPl.id, currentPl.name);
                            if (expander != null) {
                                final String[] filesBuf = resources.getStringArray(filesResId);
                                final String[] titlesBuf = resources.getStringArray(titlesResId);
                                final String[] descrsBuf = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesBuf = resources.getStringArray(trackTypesResId);
                                // The expander's constructor takes only id and name, so the
                                // remaining metadata is copied field by field to carry it into the
                                // built playlist.
                                expander.description = currentPl.description;
                                expander.author = currentPl.author;
                                expander.category = currentPl.category;
                                expander.language = currentPl.language;
                                expander.className = currentPl.className;
                                playlist = expander.addTracks(filesBuf, titlesBuf, descrsBuf, trackTypesBuf).build();
                            }
                        }
                    }
                    // Checking after the build catches a cancel that onStartCommand or onDestroy
                    // delivered while addTracks or build was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // broadcastExpanded then replaces currentPlaylist with the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastExpanded(playlist);
                        // Saving runs after the expanded broadcast, so listeners first see
                        // EXPANDED and then either PLAYLIST_SAVED or an error with ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. A null current playlist or a null or
                // empty filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPl = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent msgIntent = new Intent();
            msgIntent.setAction(ACTION_PLAYLIST_LOADED);
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is assigned before sending, so receivers can fetch it with
            // getCurrentPlaylist; the broadcast carries only the filename and id.
            currentPlaylist = playlist;
            msgIntent.putExtra(EXTRA_FILENAME, filename);
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(msgIntent);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent msgIntent = new Intent();
            msgIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(msgIntent);
        }
    }


    private void broadcastNotLoaded(String filename) {
        final Intent msgIntent = new Intent();
        msgIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status goes with the broadcast so receivers can tell NOT_FOUND, STALE and ERROR_LOADING
        // apart without reading preferences.
        msgIntent.putExtra(EXTRA_STATUS, status.name());
        msgIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(msgIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent msgIntent = new Intent();
        msgIntent.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status is always sent. Filename and id are added only when non-null, so receivers must
        // expect either one to be missing.
        msgIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            msgIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(msgIntent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, so onStartCommand and onDestroy now see the
            // writer. onDestroy leaves it alone while status is SAVING, but an explicit cancel
            // still flags it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    // After an IOException, control falls through to the shared ERROR_SAVING
                    // report below.
                    e.printStackTrace();
                }
            } else {
                return; // NPE defense
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastSaved(String filename) {
        final Intent msgIntent = new Intent();
        msgIntent.setAction(ACTION_PLAYLIST_SAVED);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(msgIntent);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // The time is taken before the read, so age is measured from when loading started
            // rather than when it finished.
            final long now = System.currentTimeMillis();
            try {
                loader.read(this, filename);
                // A cancelled read returns null and leaves status at LOADING, and onHandleIntent
                // then changes it to CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A failed read is ERROR_LOADING, so the caller broadcasts PLAYLIST_NOT_LOADED
                    // carrying that status, or reports a cancellation.
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                final long ageMillis = now - loader.timestamp;
                // Worked example: maxAge 86400000 and a timestamp two hours old give an age of
                // 7200000, which is within the limit, so the result is FRESH. A timestamp in the
                // future gives a negative age, which is STALE unless maxAge is 0 or less.
                if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, while currentPlaylist is updated
                    // only later in broadcastLoaded.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A missing key yields UNKNOWN. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE_KEY,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFKEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns the preferences file key followed by a dot.
     */
    public static String getKeyPrefix() {
        return SHARED_PREFS_FILE_KEY + ".";
    }

    /**
     * The field feeds EXTRA_STATUS in broadcasts, while the preference serves readStatus, and this
     * method keeps the two in step.
     */
    private void setStatus(PlaylistStatus value) {
        this.status = value;
        saveStatus(PREFKEY_STATUS, value);
    }

    private static final String SHARED_PREFS_FILE_KEY = "com.velbeRen.Audio555838.PlaylistManager";

    /**
     * Once set, this flag stays true for the rest of this instance's life, so later queued loads
     * and expands handled by the same instance also see it.
     */
    private volatile boolean cancelled;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private static Playlist currentPlaylist;

    /**
     * This runs on the main thread before the intent is queued, so a cancel can reach a loader or
     * expander while the worker thread is busy. The cancel intent is still passed to super and
     * later arrives in onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy and its
                // own cancel checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
