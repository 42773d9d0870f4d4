/*
 * Runs an audio playlist screen that shows a Playlist in a RecyclerView, drives playback through a
 * bound AudioService, and keeps track download records in line through a bound AudioCacheService.
 * onCreate prepares the controls and either builds the playlist from resource arrays or asks
 * Audio555838_PlaylistManager to load or expand it. onStart binds both services and registers
 * three local broadcast receivers, and onStop undoes all of that, so any code touching
 * audioService or cacheService must allow them to be null. When the audio service connects, the
 * service's playlist and the screen's are reconciled so both refer to the same list; service
 * broadcasts then drive the seek bar, time labels, title and play/pause buttons. Shuffle and
 * repeat modes are stored in shared preferences and reread on every lookup.
 */
package com.velbeRen;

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
import android.graphics.PorterDuff;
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
 * Serves as its own click listener and as the PlaylistAdapter's item-click and context-menu
 * listener, so the adapter is built with this activity for all three roles in refreshTrackList.
 */
public class Audio555838 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * showToast makes this one Toast lazily and afterwards only changes its text, so quick
     * successive messages reuse a single toast instead of each creating a new one.
     */
    private Toast toast = null;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private CacheSyncTask cacheSyncTask;
    private CacheController cacheController;
    /**
     * showingTrackInfo and the trackInfo strings feed the track info dialog (id 2). They are
     * written to the saved-state bundle and read back in onCreate, so the dialog can be refilled
     * after the activity is recreated.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The track whose details are being fetched for the progress dialog (id 3). It is set before
     * showDialog(3), cleared when the info arrives, fails or is cancelled, and saved to the bundle
     * so onCreate can tell that a lookup was under way.
     */
    AudioItem pendingItem;
    InfoTask infoTask;
    /**
     * Saved and restored under the bundle key LastBad7Html. hasNewHtml treats a url equal to this
     * value as not new, which decides whether a live stream's info is fetched again.
     */
    volatile String lastHtml;
    private int iconColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound becomes true only inside audioConnection.onServiceConnected. bindPending
     * records that bindService was called with audioConnection, and onStop unbinds only while it
     * is set, so an unbind is never issued without a matching bind.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindPending = false;
    private SeekBar seekBar;
    /**
     * These flags decide which entries populateContextMenu adds and whether onContextItemSelected
     * acts on them; shareOptionEnabled controls the toolbar share item instead.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1 when absent. The
     * audio service connection or refreshTrackList plays it once and then puts it back to -1, so
     * it cannot fire twice.
     */
    private int autoPlayTrack = -1;
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    private int displayRotation = -1;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getIndex, and the share actions
     * pass it to AppUtils.getAppName for their fallback text.
     */
    int themeColorKey = -1;
    private boolean timeBlinkOn = false;
    private BlinkTimer timeBlinker;
    private static boolean sRingtoneEnabledFlag = true;
    private static AndromoActivity.ActivityHelper analyticsHelper = new AndromoActivity.ActivityHelper();
    /**
     * PLAYLIST_MODE and REPEAT_MODE are keys in the com.velbeRen.AudioActivity preferences that
     * getPrefs opens; the stored values are enum names read back with valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * These three keys live in the activity's own getPreferences(0) file; saveListPosition writes
     * them and restoreListPosition reads the list index back.
     */
    private static final String PLAYLIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK_INDEX = "currentTrack";
    /**
     * File name handed to the cache service when it connects, through setCurrentFile.
     */
    private static final String CURRENT_FILE = "audio_cache.dat";
    /**
     * Remember which sound request (1 ringtone, 2 notification, 3 alarm) and which track index are
     * waiting on a permission, across the rationale dialog, the system permission prompt and the
     * write-settings screen; -1 in both means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestId = -1;
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner should be showing but the menu item does not exist yet;
     * onCreateOptionsMenu then calls showRefreshAction once the item is found.
     */
    private boolean progressRunning;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; it is set for expandable playlists
     * and survives recreation through the bundle.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the service and the playlist are
     * available; onCreate starts it at false, and each consumer sets it back to false after
     * acting.
     */
    private boolean pending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedForConfigChange;
    private View trackInfoView;
    /**
     * Created with the activity, which Android constructs on the main thread, so runnables posted
     * here run on the UI thread even when a background task calls in.
     */
    private final Handler handler = new Handler();
    private int accentColor = -536870913;

    /**
     * Receives the AudioService binding requested in onStart or playTrack, and reconciles the
     * service's playlist with the screen's before any auto play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceRef; every later step checks audioService
            // for null before using it.
            Audio555838.this.audioService = (AudioService) ((AudioBinder) service).serviceRef.get();
            Audio555838.this.serviceBound = true;
            Audio555838.this.updatePlayerUi();
            // If the service is paused on this same list, the current-time label starts blinking
            // straight away instead of waiting for the next Paused broadcast.
            if (Audio555838.this.audioService != null && Audio555838.this.isPlayingPlaylist()
                    && Audio555838.this.audioService.getState() == AudioService.PlayerState.Paused) {
                if (Audio555838.this.timeBlinker != null) {
                    Audio555838.this.timeBlinker.start();
                }
            }
            // Reconciliation: when the service already holds a non-empty list that isSameAs the
            // screen's, the screen adopts the service's object so both share one current index and
            // state; when the service list is missing or empty it receives the screen's list. A
            // non-empty, different service list is left as it is.
            if (Audio555838.this.playlist != null && Audio555838.this.audioService != null) {
                Playlist serviceList = Audio555838.this.audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (Audio555838.this.playlist.isSameAs(serviceList)) {
                        Audio555838.this.playlist = serviceList;
                        Audio555838.this.audioService.startIndex = 0;
                        Audio555838.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio555838.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter must point at the adopted list too, otherwise the rows
                            // would show the old object's current track and states.
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    Audio555838.this.audioService.setPlaylist(Audio555838.this.playlist);
                    Audio555838.this.audioService.startIndex = 0;
                    Audio555838.this.audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack index wins over the pending flag; either way both are
                // cleared, so a later reconnection does not start playback again.
                if (Audio555838.this.autoPlayTrack >= 0) {
                    Audio555838.this.playTrack(Audio555838.this.autoPlayTrack);
                    Audio555838.this.autoPlayTrack = -1;
                    Audio555838.this.pending = false;
                } else if (Audio555838.this.pending) {
                    Audio555838.this.playTrack(0);
                    Audio555838.this.pending = false;
                }
            }
            // Icons are redrawn from the stored modes, which may differ from what the adopted
            // service list holds.
            Audio555838.this.updateShuffleIcon(Audio555838.this.getShuffleMode());
            Audio555838.this.updateRepeatIcon(Audio555838.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio555838.this.serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding made in onStart and releases it on disconnect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio555838.this.cacheService = (AudioCacheService) ((AudioBinder) service).serviceRef.get();
            Audio555838.this.cacheBound = true;
            // The service is given audio_cache.dat as its current file, then handed the
            // screen-specific file name Audio555838_cache.dat through mergeAndDelete.
            Audio555838.this.cacheService.setCurrentFile(CURRENT_FILE);
            Audio555838.this.cacheService.mergeAndDelete("Audio555838_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio555838.this.cacheBound = false;
            // Dropping cacheController on disconnect keeps the activity from holding a controller
            // tied to a service that is gone.
            Audio555838.this.cacheController = null;
        }
    };

    /**
     * Background pass over the playlist that brings each track's cache record in line with the
     * files on disk and with what the audio service is playing, returning Boolean true when any
     * record changed so onPostExecute can redraw the list. The activity field must be set before
     * execute, because doInBackground reads through it without a null check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio555838 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isFileValid;
            boolean isPlayingSelf;
            boolean updated = false;
            // With no playlist or no bound cache service there is nothing to compare, so the pass
            // reports no change.
            if (activity.playlist == null || activity.cacheService == null) {
                return Boolean.valueOf(updated);
            }
            // keepDownloadedWhenCachingOff holds CachePolicy.isCacheEnabled(); when it is false
            // every downloaded record fails the file test below. downloadQueuedWhenCachingOn holds
            // isDownloadAllowed() and gates requesting QUEUED downloads. Both are read once per
            // pass.
            boolean keepDownloadedWhenCachingOff = CachePolicy.isCacheEnabled();
            boolean downloadQueuedWhenCachingOn = CachePolicy.isDownloadAllowed();
            if (activity.audioService != null) {
                // The track counts as playing only when the service holds this same playlist.
                // Otherwise the playing track is AudioItem.empty(), so no track in this list
                // matches it.
                boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem playingTrack = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                // isCancelled is checked on every step, so cancelling the task in onStop ends the
                // loop at the next track instead of finishing the whole list.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem track = activity.playlist.getItem(i);
                    if (track != null) {
                        String fromUri = track.url;
                        isPlayingSelf = track.isSameAs(playingTrack);
                        // Only tracks the cache service reports as downloaded have their record
                        // examined; the playing-state update further down applies to the playing
                        // track whether downloaded or not.
                        if (activity.cacheService.isDownloaded(fromUri)) {
                            CacheItem existingItem = activity.cacheService.getCacheItem(fromUri);
                            // A flagged record keeps its flag only while caching is enabled and
                            // its path is non-empty and names an existing file under
                            // getCachedPath. Example: flagged, path a.mp3, file missing:
                            // setItemFlag(false) runs and updated becomes true.
                            if (existingItem.flagged) {
                                if (keepDownloadedWhenCachingOff && activity.cacheService != null && existingItem.path != null && existingItem.path.length() > 0 && new File(activity.cacheService.getCachedPath(existingItem.path)).exists()) {
                                    isFileValid = true;
                                } else {
                                    isFileValid = false;
                                }
                                if (!isFileValid) {
                                    activity.cacheService.setItemFlag(fromUri, false);
                                    updated = true;
                                }
                            } else if (existingItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepDownloadedWhenCachingOff && activity.cacheService != null && existingItem.path != null && existingItem.path.length() > 0 && new File(activity.cacheService.getCachedPath(existingItem.path)).exists()) {
                                    isFileValid = true;
                                } else {
                                    isFileValid = false;
                                }
                                if (isFileValid) {
                                    activity.cacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState cacheState = existingItem.state;
                            // When downloads are allowed, a queued track that is downloadable and
                            // not a live stream has its download requested again.
                            if (downloadQueuedWhenCachingOn && cacheState == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.stream.isLive()) {
                                    activity.cacheService.requestDownload(track.url);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isPlayingSelf)) {
                                activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while it plays and
                        // PAUSED while paused; a stopped service leaves its record untouched.
                        if (isPlayingPlaylist && isPlayingSelf) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                                activity.cacheService.setItemState(fromUri, state);
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                // Without the audio service only the file checks run; playing markers are left as
                // they are because there is no player state to compare against.
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem track = activity.playlist.getItem(i);
                    if (track != null) {
                        String fromUri = track.url;
                        if (activity.cacheService.isDownloaded(fromUri)) {
                            CacheItem existingItem = activity.cacheService.getCacheItem(fromUri);
                            if (existingItem.flagged) {
                                if (keepDownloadedWhenCachingOff && activity.cacheService != null && existingItem.path != null && existingItem.path.length() > 0 && new File(activity.cacheService.getCachedPath(existingItem.path)).exists()) {
                                    isFileValid = true;
                                } else {
                                    isFileValid = false;
                                }
                                if (!isFileValid) {
                                    activity.cacheService.setItemFlag(fromUri, false);
                                    updated = true;
                                }
                            } else if (existingItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepDownloadedWhenCachingOff && activity.cacheService != null && existingItem.path != null && existingItem.path.length() > 0 && new File(activity.cacheService.getCachedPath(existingItem.path)).exists()) {
                                    isFileValid = true;
                                } else {
                                    isFileValid = false;
                                }
                                if (isFileValid) {
                                    activity.cacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // The list is redrawn only when the pass finished without cancellation and changed at
            // least one record; doInBackground returns a Boolean on every path, so the cast holds.
            if (!isCancelled() && updated.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds the share text: the title with whichever of album, artist and year are non-empty in
     * parentheses, joined by commas. Example: title Song, no album, artist Band, year 1999 gives
     * Song (Band, 1999). When showsUrl is true the url follows after a space. With no title the
     * url alone is used; a null item, or one with neither, passes an empty label to listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.showsUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else if (item.url != null && item.url.length() > 0) {
                text = item.url;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Listens for the audio service's local broadcasts and updates the controls. Every broadcast
     * is ignored unless the service's playlist isSameAs the screen's, so playback of another list
     * never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio555838.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.velbeRen.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.velbeRen.extra.STATE");
                intent.getIntExtra("com.velbeRen.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the state extra is null or not a PlayerState name, so the
                // service must always send one.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and resets the position
                    // to 0:00 while the track loads.
                    case Preparing:
                        if (Audio555838.this.audioService != null) {
                            Audio555838.this.setTrackTitle(Audio555838.this.audioService.getTrackTitle());
                        }
                        Audio555838.this.updatePlayPauseButtons(true);
                        Audio555838.this.resetTimeBlink();
                        if (Audio555838.this.seekBar != null) {
                            Audio555838.this.seekBar.setProgress(0);
                        }
                        Audio555838.this.setCurrentTimeText("0:00");
                        break;
                    // The seek bar is looked up again here because onStop clears the field. A
                    // stopped player keeps the no_track text but blanks any other title.
                    case Stopped:
                        if (Audio555838.this.seekBar == null) {
                            Audio555838.this.seekBar = (SeekBar) Audio555838.this.findViewById(R.id.seekbar);
                        }
                        if (Audio555838.this.seekBar != null) {
                            Audio555838.this.seekBar.setProgress(0);
                        }
                        Audio555838.this.setCurrentTimeText("0:00");
                        Audio555838.this.updatePlayPauseButtons(false);
                        Audio555838.this.resetTimeBlink();
                        if (Audio555838.this.statusText != null && !Audio555838.this.statusText.equals(Audio555838.this.getString(R.string.no_track))) {
                            Audio555838.this.setTrackTitle("");
                        }
                        break;
                    // Playing runs the full refresh, which also sets the seek range and schedules
                    // the one-second position updates.
                    case Playing:
                        Audio555838.this.updatePlayerUi();
                        Audio555838.this.updatePlayPauseButtons(true);
                        Audio555838.this.resetTimeBlink();
                        break;
                    // Paused shows the play button and starts the blink timer on the current-time
                    // label.
                    case Paused:
                        Audio555838.this.updatePlayPauseButtons(false);
                        if (Audio555838.this.timeBlinker != null) {
                            Audio555838.this.timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so the playing marker moves with it;
                // recyclerView is assumed set, which onCreate does unconditionally.
                RecyclerView.Adapter adapter = Audio555838.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velbeRen.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio555838.this.seekBar != null) {
                    // The position extra is used directly as seek bar progress, the same scale
                    // updatePlayerUi gives the seek bar through getDuration.
                    int position = intent.getIntExtra("com.velbeRen.extra.SEEK_POSITION", 0);
                    Audio555838.this.seekBar.setProgress(position);
                    Audio555838.this.setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.velbeRen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text shows no_track. A non-empty one is blanked while the
                // service is stopped and a real title is on screen, matching the Stopped case
                // above.
                String text = intent.getStringExtra("com.velbeRen.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio555838.this.getString(R.string.no_track);
                } else if (Audio555838.this.audioService != null && Audio555838.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio555838.this.statusText != null && !Audio555838.this.statusText.equals(Audio555838.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio555838.this.setTrackTitle(text);
            } else if (!"com.velbeRen.broadcast.TRACK_CHANGED".equals(action) && "com.velbeRen.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.velbeRen.extra.ERROR_MESSAGE");
                if (msg != null) {
                    Audio555838.this.setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Handles results from Audio555838_PlaylistManager: loaded and expanded playlists replace the
     * screen's list, a failed load triggers an expansion, and expansion errors stop the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velbeRen.Audio555838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean setCurrentPlaylist = true;
                // Decided before the screen's playlist is replaced: the service gets the new list
                // here only if it exists and either holds no list or holds one isSameAs the old
                // screen list, so a service playing another list is not switched over.
                if (Audio555838.this.audioService == null || Audio555838.this.audioService.getPlaylist() != null && !Audio555838.this.audioService.getPlaylist().isSameAs(Audio555838.this.playlist)) {
                    setCurrentPlaylist = false;
                }
                // The current modes are read before the swap and copied onto the loaded list, so a
                // list read from file takes the user's present shuffle and repeat choice rather
                // than the stored one.
                Playlist.RepeatMode repeatMode = Audio555838.this.getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = Audio555838.this.getShuffleMode();
                Playlist newPlaylist = Audio555838_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio555838.this.playlist = newPlaylist;
                    Audio555838.this.playlist.repeatMode = repeatMode;
                    Audio555838.this.playlist.order = shuffleMode;
                    // By now this.playlist already is the new list; syncServicePlaylist carries
                    // the playing position into it before the adapter is refreshed.
                    Audio555838.this.syncServicePlaylist(Audio555838.this.playlist);
                    Audio555838.this.refreshTrackList();
                    Audio555838.this.updateShuffleIcon(Audio555838.this.getShuffleMode());
                    Audio555838.this.updateRepeatIcon(Audio555838.this.getRepeatMode());
                    // The loaded list, now carrying the current modes, is written back through the
                    // playlist manager.
                    Audio555838.this.savePlaylist();
                    if (setCurrentPlaylist) {
                        Audio555838.this.audioService.setPlaylist(Audio555838.this.playlist);
                        Audio555838.this.audioService.startIndex = 0;
                    }
                    Audio555838.this.updatePlayerUi();
                    if (Audio555838.this.audioService != null && Audio555838.this.isPlayingPlaylist() && Audio555838.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        if (Audio555838.this.timeBlinker != null) {
                            Audio555838.this.timeBlinker.start();
                        }
                    }
                }
            } else if ("com.velbeRen.Audio555838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio555838.this.expandPlaylist();
            } else if ("com.velbeRen.Audio555838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setCurrentPlaylist = true;
                if (Audio555838.this.audioService == null || Audio555838.this.audioService.getPlaylist() != null && !Audio555838.this.audioService.getPlaylist().isSameAs(Audio555838.this.playlist)) {
                    setCurrentPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio555838.this.getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = Audio555838.this.getShuffleMode();
                Playlist newPlaylist = Audio555838_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio555838.this.playlist = newPlaylist;
                    Audio555838.this.playlist.repeatMode = repeatMode;
                    Audio555838.this.playlist.order = shuffleMode;
                    Audio555838.this.syncServicePlaylist(Audio555838.this.playlist);
                    Audio555838.this.refreshTrackList();
                    Audio555838.this.updateShuffleIcon(Audio555838.this.getShuffleMode());
                    Audio555838.this.updateRepeatIcon(Audio555838.this.getRepeatMode());
                    if (setCurrentPlaylist) {
                        Audio555838.this.audioService.setPlaylist(Audio555838.this.playlist);
                        Audio555838.this.audioService.startIndex = 0;
                    }
                }
                Audio555838.this.hideRefreshAction();
            } else if (!"com.velbeRen.Audio555838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.velbeRen.Audio555838.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.velbeRen.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio555838.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio555838_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Names of the parent activity classes come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is answered by the shared ActivityHelper for the material
        // style.
        return analyticsHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.velbeRen.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velbeRen.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the user granted the right there, the chain continues with the storage permission for the
     * same pending type and track; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingRequestId != -1) {
                    requestStoragePermission(this.pendingRequestType, this.pendingRequestId);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingRequestId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes taps on the transport buttons and the shuffle and repeat indicators; a null view does
     * nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands the screen's playlist to the service and starts it at the list's
                // current index, or 0 without a list. It needs a bound service; before the
                // connection arrives the tap does nothing.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.velbeRen.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.velbeRen.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Fills the track info fields from stream metadata before the info dialog is shown.
    private void fillStreamTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String streamStatsText;
        // A StreamInfo other than StreamInfo.empty() puts the stream name under the item title
        // after a blank line, and builds a five-line stats block: online or offline, current and
        // unique listeners, peak, maximum and bitrate. In either branch artist, album and year are
        // cleared and the description comes from the item.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            this.trackInfoTitle = streamInfo.getName().length() > 0
                    ? item.title + newLine + newLine + streamInfo.getName() : item.title;
            streamStatsText = new StringBuilder()
                    .append(getString(streamInfo.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners),
                            Integer.valueOf(streamInfo.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            streamStatsText = "";
        }
        this.trackInfoShoutcast = streamStatsText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Entry point for finished lookups, which may call from a worker thread. It clears the pending
     * lookup at once, then on the handler's thread closes the progress dialog, fills the fields,
     * scrolls back to the top and opens the info dialog. Dialog 3 must be removed before dialog 2
     * is shown so the spinner does not stay behind the result.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio555838.this.removeDialog(3);
                    Audio555838.this.fillStreamTrackInfo(item, streamInfo);
                    Audio555838.this.trackInfoScrollY = 0;
                    Audio555838.this.showingTrackInfo = true;
                    Audio555838.this.showDialog(2);
                    Audio555838.this.hasNewHtml(item.url);
                }
            });
        }
    }

    // Hands the new playlist to the audio service, keeping the track that is currently playing selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = this.audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.refreshState();
                // In both callers this.playlist already refers to newPlaylist. When the service
                // list does not match it but isSameAs it, the service's current index is carried
                // over; if that index is -1 or points at a different item than the service is
                // playing, the playing item is looked up in the new list by identity, then by url.
                // Example: the service plays an item at index 4 that the reloaded list holds at 2,
                // so setCurrentIndex(2). A list that is neither matching nor the same is left
                // alone and the method returns.
                if (!audioServicePlaylist.matches(this.playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's player state, so rows and saveListPosition
                // report what the player is actually doing.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean enableDetailView = false;
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio555838_activity_title);
        // The transport controls are inflated from the music_controls layout into the stub; if
        // inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id already in the stub's layout, so later
            // findViewById(R.id.music_controls) calls still find the inflated controls.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility on every state change; the other buttons only need their click
        // listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView must exist in audio_main; later code such as the broadcast receivers and
        // playTrack calls getAdapter on it without checking.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColorKey == -1) {
            this.themeColorKey = AppUtils.getIndex(this);
        }
        // Restores the track info dialog fields, the title text and the refresh-menu flags saved
        // by onSaveInstanceState. A saved pendingItem means a lookup was in progress when the
        // activity went away.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                enableDetailView = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent playIntent = getIntent();
        if (playIntent != null) {
            // AutoPlayTrack defaults to -1, which means no automatic playback.
            this.autoPlayTrack = playIntent.getIntExtra("AutoPlayTrack", -1);
            playIntent.getBooleanExtra("fromNotification", false);
        }
        this.pending = false;
        // If the playlist manager is already loading or expanding, no new request is started and
        // the screen waits for its broadcast. Only on a first start is expandability computed
        // here; after recreation it came from the bundle. The spinner is shown when an expansion
        // is running.
        if (Audio555838_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio555838_track_types, R.array.Audio555838_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio555838_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio555838_track_types, R.array.Audio555838_track_files);
            // An expandable playlist is loaded from Audio555838_playlist.json through the manager,
            // accepting a saved copy up to 86,400,000 ms (one day) old, or passing 0 when the
            // track info dialog is showing or was being fetched.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist((this.showingTrackInfo || enableDetailView) ? 0L : 86400000L);
            } else {
                // A non-expandable playlist is built straight from the resource arrays and shown;
                // the service receives it when it connects.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio555838/playlist_0";
                Playlist.PlaylistExpander filled = expander.withResources(this, R.array.Audio555838_track_files,
                        R.array.Audio555838_track_titles, R.array.Audio555838_track_descriptions,
                        R.array.Audio555838_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.order = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.className = getClass().getName();
                this.playlist = filled.build();
                refreshTrackList();
            }
        }
        // Volume keys adjust the audio stream given here while this activity is in front.
        setVolumeControlStream(3);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is recorded at creation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyColorTheme take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a real color.
        applyColorTheme(-1);
    }

    /**
     * Seeks only for user drags and only when the service is playing this list; the time label
     * follows the drag in every case so the user sees where they are.
     */
    protected class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        protected SeekBarChangeListener() {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && Audio555838.this.audioService != null) {
                if (Audio555838.this.isPlayingPlaylist()) {
                    Audio555838.this.audioService.seekTo(progress);
                }
                Audio555838.this.setCurrentTimeText(TimeFormat.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Dialog 2 inflates the track info layout and keeps it in trackInfoView so onPrepareDialog can
     * fill it; OK or cancel marks it as no longer showing so it is not restored after recreation.
     * Dialog 3 is an indeterminate spinner whose cancel stops the running info task and forgets
     * the pending item.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio555838.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio555838.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (Audio555838.this.infoTask != null) {
                            Audio555838.this.infoTask.cancel(true);
                            Audio555838.this.infoTask = null;
                            Audio555838.this.pendingItem = null;
                            Audio555838.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the toolbar only when sharing is enabled. The refresh item is
     * kept and remembered only when the playlist can be refreshed, and a spinner requested before
     * the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOptionEnabled) {
            MenuItem sharePlaylistMenuItem = menu.findItem(R.id.share);
            if (sharePlaylistMenuItem != null) {
                sharePlaylistMenuItem.setShowAsAction(2);
                if (sharePlaylistMenuItem != null) {
                    sharePlaylistMenuItem.setShowAsAction(2);
                    sharePlaylistMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info lookup so its callback cannot open dialogs on a destroyed activity;
     * service unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before expanding so restoreListPosition can return to it
            // when the new list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices from the menu apply only when a playlist exists and show no toast.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // Share text comes from the service when it has a track: listening_to with its
                // title unless that is no_track, then the url if showsUrl is true. Without a track
                // it comes from the playlist's current item; if nothing results, the app name is
                // used.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem streamingUrl = this.audioService.getCurrentItem();
                    if (streamingUrl != null && streamingUrl.showsUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + streamingUrl.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String message = text.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColorKey)) : text;
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", message);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position and current track each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set. A missing title shows
        // track_has_no_title, and each of artist, album, year, stream stats and description hides
        // its heading, divider and text when empty, so the dialog shows only sections that have
        // content.
        if (dialogId == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                View headingOnArtist = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineOnArtist = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (headingOnArtist != null) {
                        headingOnArtist.setVisibility(View.GONE);
                    }
                    if (lineOnArtist != null) {
                        lineOnArtist.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (headingOnArtist != null) {
                        headingOnArtist.setVisibility(View.VISIBLE);
                    }
                    if (lineOnArtist != null) {
                        lineOnArtist.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View headingOnAlbum = this.trackInfoView.findViewById(R.id.album_heading);
                View lineOnAlbum = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (headingOnAlbum != null) {
                        headingOnAlbum.setVisibility(View.GONE);
                    }
                    if (lineOnAlbum != null) {
                        lineOnAlbum.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (headingOnAlbum != null) {
                        headingOnAlbum.setVisibility(View.VISIBLE);
                    }
                    if (lineOnAlbum != null) {
                        lineOnAlbum.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View headingOn = this.trackInfoView.findViewById(R.id.year_heading);
                View lineOn = this.trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (headingOn != null) {
                        headingOn.setVisibility(View.GONE);
                    }
                    if (lineOn != null) {
                        lineOn.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                } else {
                    if (headingOn != null) {
                        headingOn.setVisibility(View.VISIBLE);
                    }
                    if (lineOn != null) {
                        lineOn.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(this.trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a post so it runs after the
                        // ScrollView has laid out its new text; scrolling before layout would have
                        // no effect.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio555838.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (dialogId == 3) {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // For a live stream whose url differs from lastHtml, a ShoutcastTask fetches
                // stream stats; otherwise the dialog opens with StreamInfo.empty() and no fetch.
                if (audioItem.stream.isLive()) {
                    if (hasNewHtml(audioItem.url)) {
                        this.pendingItem = audioItem;
                        StreamInfoListener streamListener = new StreamInfoListener() {
                            @Override
                            public void onGotStreamInfo(String response, StreamInfo streamInfo) {
                                Audio555838.this.showTrackInfo(audioItem, streamInfo);
                            }
                        };
                        ShoutcastTask shoutcastTask = new ShoutcastTask(streamListener);
                        this.infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                this.pendingItem = audioItem;
                // The listener ignores the title argument; the dialog title comes from the item in
                // fillStreamTrackInfo, and only album, artist and year come from the tags.
                InfoTask.MetadataInfoReceiver assetInfoListener = new InfoTask.MetadataInfoReceiver() {
                    @Override
                    public void gotMetadataInfo(String title, final String album, final String artist, final String year) {
                        // The info dialog that showTrackInfo opens is opened again with the tags.
                        Audio555838.this.showTrackInfo(audioItem, StreamInfo.empty());
                        if (Audio555838.this.handler != null) {
                            Audio555838.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio555838.this.trackInfoArtist = artist;
                                    Audio555838.this.trackInfoAlbum = album;
                                    Audio555838.this.trackInfoYear = year;
                                    Audio555838.this.removeDialog(2);
                                    Audio555838.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Bundled tracks are opened from assets under the playlist folder; a failure to
                // open clears the lookup and shows unable_to_get_track_info on the UI thread.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(assetInfoListener);
                    this.infoTask = assetInfoTask;
                    try {
                        String filename = audioItem.url;
                        String playlistFolder = (this.playlist != null) ? this.playlist.folder : null;
                        // Example: folder tracks and url a.mp3 give tracks/a.mp3; a null or empty
                        // folder gives a.mp3.
                        String path = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + filename : filename;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ioex) {
                        ioex.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio555838.this.removeDialog(3);
                                    Toast.makeText(Audio555838.this, Audio555838.this.getString(R.string.unable_to_get_track_info, audioItem.title), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other non-live track has its tags read by a MetadataTask given the item url.
                MetadataTask metadataTask = new MetadataTask(assetInfoListener);
                this.infoTask = metadataTask;
                metadataTask.execute(new String[]{audioItem.url});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio555838.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Before the menu opens, the radio item matching the stored shuffle mode and the one matching
     * the repeat mode are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem checkItem = shuffleSubmenu.findItem(getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkItem = repeatSubmenu.findItem(menuItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code equals the pending request type, so 1, 2 and 3 become sound types 1, 2 and
     * 4 in setAsSound. The pending request is cleared on every path, including codes passed on to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingRequestId = -1;
    }

    /**
     * Only expandable playlists react: EXPANDED status triggers a fresh expansion and SAVED
     * reloads the file if it is at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio555838_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll offset is captured only while the dialog is showing; the other
     * fields are saved every time so onCreate can restore them as a set.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cache service is bound while the screen is visible; its connection hands the
        // service to the list's cache sync.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // The player type preference is reread on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindPending prevents a second bind while the first connection is still on its way; the
        // START intent is the one bound to.
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent startIntent = new Intent("com.velbeRen.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.velbeRen.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so a start after a stop registers it once again.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velbeRen.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velbeRen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velbeRen.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velbeRen.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velbeRen.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velbeRen.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.velbeRen.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velbeRen.Audio555838.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.velbeRen.Audio555838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.velbeRen.Audio555838.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.velbeRen.Audio555838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velbeRen.Audio555838.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Shows the idle state right away; the full state follows when the audio service connects.
        updatePlayerUi();
    }

    /**
     * Releases what onStart acquired. An expandable playlist is saved unless the manager is
     * already saving or expanding, the cache sync task is cancelled, the audio service is unbound
     * only if a bind was made, and all three receivers are unregistered. Cached views are dropped
     * so they are looked up again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (this.playlistExpandable && !Audio555838_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.bindPending) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index, such as a position no longer in the adapter, is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem selectedTrack = this.playlist.getItem(position);
            if (selectedTrack != null) {
                menu.setHeaderTitle(selectedTrack.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track position from the item id; -1 goes to the superclass. Group 6 stores the
     * item as pending and opens the progress dialog, whose preparation starts the lookup.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selectedItem = this.playlist.getItem(index);
                if (selectedItem != null) {
                    this.pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        boolean trackEvent = false;
        switch (groupId) {
            // Groups 1 to 3 go through two permissions in order: the write-settings right first,
            // then storage, and only then setAsSound.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(index);
                        if (selectedItem != null) {
                            String text = buildNowPlayingText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColorKey));
                            }
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Group 11 downloads a track and then plays it. The PLAY intent carries the index,
            // playlist id, manager key prefix, title and a PendingIntent that reloads the playlist
            // file. IdGenerator.next gives each PendingIntent its own request code, because
            // Android reuses an existing PendingIntent whose request code and intent match, and
            // intent matching ignores extras.
            case 11:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.stream.isLive()) {
                        int requestCode = IdGenerator.next();
                        String title = selectedItem.title;
                        Intent intent = new Intent("com.velbeRen.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.velbeRen.extra.TRACK_INDEX", index);
                        intent.putExtra("com.velbeRen.extra.PLAYER_TYPE", 0);
                        if (this.playlist != null) {
                            intent.putExtra("com.velbeRen.extra.PLAYLIST_ID", this.playlist.id);
                        }
                        intent.putExtra("com.velbeRen.extra.PLAYLIST_MANAGER_PREFIX", Audio555838_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.velbeRen.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio555838_PlaylistManager.createLoadIntent(this, "Audio555838_playlist.json");
                        intent.putExtra("com.velbeRen.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound the download is started directly;
                            // otherwise an explicit DOWNLOAD intent starts the service with the
                            // same url and autoplay intent.
                            if (this.cacheService != null) {
                                this.cacheService.download(selectedItem.url, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.velbeRen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.velbeRen.extra.FROM_URI", selectedItem.url);
                                cacheIntent.putExtra("com.velbeRen.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.velbeRen.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads without playing, through the bound service or a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.stream.isLive()) {
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.velbeRen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.velbeRen.extra.FROM_URI", selectedItem.url);
                            downloadIntent.putExtra("com.velbeRen.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.cacheService.requestDownload(selectedItem.url);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null) {
                        this.cacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                trackEvent = true;
                break;
            // Groups 16 and 17 pause or stop only when the chosen row is the current track of the
            // list the service is playing.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Group 18 seeks to the start when the row is the current track; in either case a
            // bound cache service gets priority 0 for that url, and the rows are redrawn only if
            // something was done.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean itemHandled = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemPriority(this.playlist.getUrl(index), 0);
                        }
                        itemHandled = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemPriority(this.playlist.getUrl(index), 0);
                        itemHandled = true;
                    }
                    if (itemHandled) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy through the bound service or a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.velbeRen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.velbeRen.extra.FROM_URI", selectedItem.url);
                            startService(deleteIntent);
                        } else {
                            this.cacheService.deleteCache(selectedItem.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * A bgColor of -1 leaves the controls background as it is; any other value is used for it. The
     * action bar color then becomes the icon color.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int actionBarColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(actionBarColor);
    }

    /**
     * Asks the playlist manager to load Audio555838_playlist.json if its saved copy is no older
     * than maxAgeMillis; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistManagerIntent = new Intent("com.velbeRen.Audio555838.PlaylistManager.action.LOAD", null, this, Audio555838_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.velbeRen.PlaylistManager.extra.FILENAME", "Audio555838_playlist.json");
        playlistManagerIntent.putExtra("com.velbeRen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistManagerIntent);
    }

    /**
     * Applies the mode to the screen's list and the service's list, shuffling the screen list for
     * SHUFFLE. The service list is shuffled separately only when it is absent from the screen or
     * not in the same order, so one shared list is not shuffled twice. The mode is committed to
     * preferences, where getShuffleMode reads it first.
     */
    private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.order = shuffleMode;
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist serviceList = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.order = shuffleMode;
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE && (this.playlist == null || !serviceList.sameOrderAs(this.playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dimmer accent color and SHUFFLE in the full icon
     * color, so the active state stands out.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView == null) {
            return;
        }
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.accentColor;
                break;
            case SHUFFLE:
                color = this.iconColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pushes the mode to the service and the screen's list, then redraws the icon and commits the
     * mode to preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain repeat icon in the accent color; ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS keeps the plain one, both in the full icon color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        int color;
        switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.accentColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.iconColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                color = this.iconColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * cancelling with back goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only when the service is playing this list; exactly one of play and pause
        // is visible afterwards.
        boolean isPlaying = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With -1 the icon color is the toolbar theme's text color; if the theme attribute cannot be
     * resolved, iconColor keeps its previous value. The accent color is the theme's secondary text
     * color derived from iconColor, or iconColor itself. Icons and labels get iconColor; shuffle
     * and repeat get the accent.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
                this.iconColor = color;
            }
        } else {
            this.iconColor = color;
        }
        this.accentColor = this.iconColor;
        int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, styleId), this.iconColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.iconColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.iconColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.iconColor);
        }
    }

    /**
     * A null url is never new; any other url is new unless it equals lastHtml.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(this.lastHtml);
    }

    /**
     * Sets the list's current index even without a service, so the selection moves. Playback
     * starts only when the adapter has an item at pos and the service is bound; if the connection
     * has been lost, it binds again with the same intent and the UI refresh comes from the
     * connection.
     */
    private void playTrack(int pos) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(pos) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.velbeRen.extra.TRACK_INDEX", pos);
            startService(playIntent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindPending = true;
                bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Remembers the request, then acts on storage permission. When it is missing, either a
     * rationale dialog runs first or the system prompt opens at once with requestType as its
     * request code; onRequestPermissionsResult completes it. When it is already granted, the sound
     * is set immediately, mapping type 3 to sound type 4.
     */
    private void requestStoragePermission(int requestType, int itemNumber) {
        this.pendingRequestType = requestType;
        this.pendingRequestId = itemNumber;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Declining drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio555838.this.pendingRequestType = -1;
                                Audio555838.this.pendingRequestId = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio555838.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio555838.this.pendingRequestType);
                                return;
                            default:
                                Audio555838.this.pendingRequestType = -1;
                                Audio555838.this.pendingRequestId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio555838.this.pendingRequestType = -1;
                        Audio555838.this.pendingRequestId = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        switch (requestType) {
            case 1:
                setAsSound(itemNumber, 1);
                break;
            case 2:
                setAsSound(itemNumber, 2);
                break;
            case 3:
                setAsSound(itemNumber, 4);
                break;
            default:
                break;
        }
        this.pendingRequestType = -1;
        this.pendingRequestId = -1;
    }

    /**
     * Shows a rationale and on OK opens the system write-settings screen for this package; the
     * result returns to onActivityResult with code 50 and the pending fields still set.
     */
    private void requestWriteSettingsPermission(int requestType, int requestId) {
        this.pendingRequestType = requestType;
        this.pendingRequestId = requestId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio555838.this.pendingRequestType = -1;
                        Audio555838.this.pendingRequestId = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.velbeRen"));
                        Audio555838.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio555838.this.pendingRequestType = -1;
                        Audio555838.this.pendingRequestId = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio555838.this.pendingRequestType = -1;
                Audio555838.this.pendingRequestId = -1;
            }
        });
    }

    /**
     * Before Android M there is no runtime write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony; otherwise any phone type other than 0 does.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
     * telephony for ringtones (type 1). Each failure shows its own toast; success hands the item,
     * the playlist folder and the type to SetRingtoneService.
     */
    private void setAsSound(int trackNumber, int type) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackNumber)) {
                    audioItem = this.playlist.getItem(trackNumber);
                }
                if (audioItem != null) {
                    if (audioItem.stream.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.velbeRen.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.velbeRen.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.velbeRen.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps sound types 1, 2 and 4 to their names and throws for any other value, so callers pass
     * only those three.
     */
    private String getSoundTypeName(int type) {
        int resource;
        switch (type) {
            case 1:
                resource = R.string.ringtone;
                break;
            case 2:
                resource = R.string.notification_sound;
                break;
            case 4:
                resource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resource);
    }

    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * statusText keeps the shown title for the bundle and for the no_track comparisons in the
     * receivers and updatePlayerUi.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Without a menu item yet, progressRunning stays true so onCreateOptionsMenu can start the
     * spinner later.
     */
    void showRefreshAction() {
        this.progressRunning = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressRunning = false;
        }
    }

    void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressRunning = false;
    }

    /**
     * Seeds the manager with an empty playlist configured with the current modes and class name,
     * then passes the resource arrays to expand from and asks for a save afterwards. The result
     * comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent playlistManagerIntent = new Intent("com.velbeRen.Audio555838.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio555838_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio555838/playlist_0";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio555838_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistManagerIntent.putExtra("com.velbeRen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio555838_track_files);
        playlistManagerIntent.putExtra("com.velbeRen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio555838_track_titles);
        playlistManagerIntent.putExtra("com.velbeRen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio555838_track_descriptions);
        playlistManagerIntent.putExtra("com.velbeRen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio555838_track_types);
        playlistManagerIntent.putExtra("com.velbeRen.PlaylistManager.extra.FILENAME", "Audio555838_playlist.json");
        playlistManagerIntent.putExtra("com.velbeRen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or hands it the current list, then restores the scroll
     * position. With a service and a list it plays autoPlayTrack, or track 0 when pending, but
     * only if the service is stopped or is paused on another list. Example: autoPlayTrack 2 while
     * the service is paused on this list plays nothing, yet autoPlayTrack still resets to -1.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio555838));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean setCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !setCurrentPlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.pending) {
                    return;
                }
                boolean setCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !setCurrentPlaylist) {
                    playTrack(0);
                }
            }
            this.pending = false;
        }
    }

    /**
     * Private preferences file shared by the shuffle and repeat settings.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.velbeRen.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored value comes first, defaulting to OFF, so the list or service value is used only
     * if no preferences object is returned. valueOf throws if a stored name is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default and the fallback.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder playlistMode = loadSavedShuffleMode();
        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.order;
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getPlaylistOrder();
            } else {
                playlistMode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.PlaylistOrder loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.PlaylistOrder.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.PlaylistOrder.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the saved first visible row, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences savedPrefs = getPreferences(0);
        if (savedPrefs != null) {
            int listIndex = savedPrefs.getInt(PLAYLIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, plus the list's player
     * state and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PLAYLIST_INDEX, index);
                    if (this.playlist != null) {
                        editor.putString(PLAYER_STATE, this.playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_INDEX, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The list is passed to the manager through its static setter before the SAVE intent starts,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent playlistManagerIntent = new Intent("com.velbeRen.Audio555838.PlaylistManager.action.SAVE", null, this, Audio555838_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.velbeRen.PlaylistManager.extra.FILENAME", "Audio555838_playlist.json");
        Audio555838_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(playlistManagerIntent);
    }

    /**
     * True only with a bound service whose playlist isSameAs the screen's; most UI updates depend
     * on it.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Stops blinking and leaves the current-time label visible, so it does not stay hidden after a
     * blink.
     */
    private void resetTimeBlink() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the seek bar and current time from the service and reposts itself every 1000 ms
     * while the service is playing; once playback stops the chain ends. A position of -1 shows
     * 0:00.
     */
    private class UpdateSeekBarRunnable implements Runnable {
        @Override
        public final void run() {
            if (Audio555838.this.audioService != null && Audio555838.this.seekBar != null) {
                int current = Audio555838.this.audioService.getPosition();
                if (current != -1) {
                    Audio555838.this.seekBar.setProgress(current);
                    Audio555838.this.setCurrentTimeText(TimeFormat.format(current));
                } else {
                    Audio555838.this.seekBar.setProgress(current);
                    Audio555838.this.setCurrentTimeText("0:00");
                }
                if (Audio555838.this.audioService.isPlaying()) {
                    Audio555838.this.seekBar.postDelayed(Audio555838.this.progressUpdater, 1000L);
                }
            }
        }
    }

    /**
     * Looks the seek bar up again each time since onStop clears it. When the service is not
     * playing this list, the controls reset to an idle state with no_track. Otherwise the seek
     * range is set to the duration, the title is taken from the service only if none is shown,
     * position and total time are filled, updates are scheduled while playing, and the drag
     * listener is installed.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getTrackTitle());
                }
                int seekPos = this.audioService.getPosition();
                if (seekPos != -1) {
                    this.seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormat.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * One shared updater instance is posted by both updatePlayerUi and the updater itself.
     */
    private Runnable progressUpdater = new UpdateSeekBarRunnable();

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The blink timer is created in the constructor so it already exists when the service
     * connection or a Paused broadcast starts it.
     */
    public Audio555838() {
        // Toggles the current-time label while playback is paused.
        this.timeBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio555838.this.currentTimeView != null) {
                    // Each tick flips the label between visible and 4, which hides it while
                    // keeping its space, so the row does not shift as it blinks.
                    Audio555838.this.currentTimeView.setVisibility(Audio555838.this.timeBlinkOn ? 0 : 4);
                    Audio555838.this.timeBlinkOn = !Audio555838.this.timeBlinkOn;
                }
            }
        });
    }
}
