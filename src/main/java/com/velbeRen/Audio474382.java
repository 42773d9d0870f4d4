/*
 * A screen that lists an audio playlist, drives a bound playback service and shows the player's
 * state in a seek bar, two time labels, a title line and play/pause buttons. onCreate builds the
 * playlist from resource arrays, or asks the playlist manager service to load or expand it; the
 * manager answers through local broadcasts that replace the shared playlist field and hand it to
 * the player. onStart binds the playback and cache services and registers three local receivers,
 * and onStop undoes each of these, so the two methods must stay paired. Taps, buttons and menus
 * reach the player as service intents or direct calls, and shuffle and repeat choices are kept in
 * shared preferences so every later playlist inherits them. Setting a track as a ringtone,
 * notification or alarm sound passes through a write-settings check and a storage permission
 * request, with the sound type and track parked in two pending fields until the answer comes back.
 */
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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * Implements the button click listener and both adapter callbacks, so refreshList can pass this
 * activity three times when it builds the PlaylistAdapter and every row tap or long press comes
 * back here.
 */
public class Audio474382 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;

    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils.getIndex on the first create, and
     * the share actions pass it to AppUtils.getAppName for the fallback text.
     */
    int colorIndex = -1;
    private int swatchColor;
    /**
     * Sound request code 1, 2 or 3 (ringtone, notification, alarm) waiting for a permission
     * answer; -1 means nothing is pending, and onActivityResult only resumes the flow when both
     * this and pendingTrack differ from -1.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the track that the pending sound request applies to, or -1; it is always
     * set and cleared together with pendingPermissionRequest.
     */
    private int pendingTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused by showToast, so a quick run of shuffle or repeat toggles replaces the
     * visible text instead of queueing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Tint for the main controls and the "on" state of the shuffle and repeat icons;
     * applyThemeColors overwrites it at the end of onCreate and again when the toolbar swatch
     * arrives.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons in their "off" state; applyThemeColors derives it from
     * the toolbar theme with primaryColor as the base.
     */
    private int secondaryColor = -536870913;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether the service's
     * title may overwrite what is shown.
     */
    private String statusText;
    /**
     * True when the track resources must be expanded by the playlist manager; it decides whether
     * the refresh action is offered, whether onStop saves the playlist and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set and no auto-play track is given, the next point where both the playlist and the
     * service exist (onServiceConnected or refreshList) starts track 0 and clears it.
     */
    private boolean expandPending;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none, and it
     * is reset to -1 once it has been considered so a later reconnection does not start it again.
     */
    private int autoPlayTrack = -1;

    /**
     * Static, so every instance of this screen shares one helper for isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy; nearly every
     * player action checks it for null first.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop; playTrack
     * binds again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Guards against a second bindService while one is outstanding; set by onStart or playTrack,
     * and cleared by onStop right after the matching unbindService.
     */
    private boolean bindRequested = false;
    private AudioCacheService cacheService;
    /**
     * Tracks the cache binding so onStart binds once and onStop unbinds only what was bound.
     */
    private boolean cacheServiceBound;

    /**
     * Each receiver field is null while unregistered; onStart creates and registers it, onStop
     * unregisters it and sets it back to null, so a second onStart never registers twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, which always runs before the onStart that registers the receivers with
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These five switches are all true; the context menu and options menu consult them before
     * adding or removing their entries.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Refresh action in the options menu, or null when the menu has not been built yet or no
     * refresh action is needed; startRefreshProgress falls back to startProgressWhenReady while it
     * is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should start once the menu item exists; it is saved in
     * the instance state so a recreated screen resumes the spinner.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * The list's playlist; whether the UI mirrors the player is decided by comparing it with the
     * service's playlist through isSameAs.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController playlistSource;
    private View trackInfoView;
    /**
     * The track info fields hold the text of dialog 2 and are saved and restored with the instance
     * state so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info text, read from the live view when saving and replayed after
     * the dialog is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; a non-null value restored in
     * onCreate means a fetch was in flight, which makes onCreate load the playlist with a max age
     * of 0 instead of one day.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch for the track info, kept so that cancelling dialog 3 or destroying the screen
     * can cancel it.
     */
    InfoTask infoTask;
    /**
     * Compared with a live item's URL by isNewHtml; when they are equal the stream info fetch is
     * skipped and an empty StreamInfo is shown. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Cache sync run tied to the visible screen; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Phase of the blink; each blinker tick shows the time label when true, hides it when false,
     * then flips it.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created with no Looper argument, so it posts to the thread that builds the activity, which
     * is the UI thread; background callbacks use it to touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Receives the playback service, brings the UI up to date and reconciles the service's
     * playlist with this screen's.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName service, IBinder binder)
        {
            // The binder is expected to be an AudioBinder; serviceRef.get() may hand back null,
            // which the checks below tolerate.
            AudioBinder audioBinder = (AudioBinder) binder;
            audioService = (AudioService) audioBinder.serviceRef.get();

            serviceBound = true;

            // Runs before the playlist reconciliation, so the controls first reflect whatever the
            // service already holds.
            updateTrackUi();

            if (audioService != null)
            {
                // If the service is paused on this screen's playlist, restart the blink so the
                // paused time flashes just as it does after a Paused broadcast.
                if (isPlayingCurrentPlaylist())
                {
                    if (audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                    }
                }
            }

            // Reconciliation: a service with a non-empty playlist that isSameAs ours keeps it and
            // this screen adopts that instance, so both share one current index; a service without
            // tracks is given ours; a service playing some other non-empty playlist is left alone.
            if ((playlist != null) && (audioService != null))
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                if ((audioPlaylist != null) && (audioPlaylist.size() != 0))
                {
                    if (playlist.isSameAs(audioPlaylist))
                    {
                        // From here on the field and the service point to the same object, so
                        // shuffle and index changes made on one are seen by the other.
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter must also switch to the adopted instance, otherwise rows
                        // would show the old object's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A track requested by the launching intent wins over expandPending; both are
                // cleared so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    expandPending = false;
                }
                else if (expandPending)
                {
                    playTrack(0);
                    expandPending = false;
                }
            }

            // Indicators are redrawn from the saved preferences now that the service exists as a
            // fallback source.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName service)
        {
            // Only the flag drops; audioService keeps its last reference, and playTrack uses the
            // false flag to bind again.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, names its working file and hands it this screen's own cache file
     * to merge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName service, IBinder binder)
        {
            AudioBinder audioBinder = (AudioBinder) binder;
            cacheService = (AudioCacheService) audioBinder.serviceRef.get();
            cacheServiceBound = true;
            // The shared file is named first so that the merge that follows has a target.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio474382_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName service)
        {
            cacheServiceBound = false;
            // The playlist source depends on the cache service, so it is dropped with the
            // connection.
            playlistSource = null;
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible; stopTitleBlink stops
     * it and leaves the label visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (titleBlinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and time label, then reposts itself every 1000
     * ms while playing; once playback halts the next run stops the chain.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    // -1 means the service has no position yet; the bar is set to -1 and the label
                    // to "0:00".
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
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
     * Mirrors player broadcasts onto the controls, but ignores every broadcast while the service
     * is playing a playlist other than this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.velbeRen.broadcast.STATE_CHANGED".equals(action))
            {
                String playerStateName = intent.getStringExtra("com.velbeRen.extra.STATE");
                intent.getIntExtra("com.velbeRen.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing, so the sender must always
                // include a valid state name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateName);

                switch (playerState)
                {
                    // A new track is loading: show its title, show the pause button, stop blinking
                    // and reset the position to zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // updateTrackUi reads the new duration and position and starts the progress
                    // poller.
                    case Playing:
                        updateTrackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again before the reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Blanks the title on stop unless it already shows the no_track text.
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Pausing leaves the position visible and starts the blink to mark it as
                    // paused.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows draw their own play state, so every state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.velbeRen.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position pushes update the bar and label directly without asking the service.
                if (seekBar != null)
                {
                    int currentPosition = intent.getIntExtra("com.velbeRen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                }
            }
            else if ("com.velbeRen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing text becomes the no_track string; real text that arrives while
                // stopped is blanked unless the title already shows no_track.
                String nowPlayingText = intent.getStringExtra("com.velbeRen.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if (audioService.getState() == AudioService.PlayerState.Stopped)
                    {
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.velbeRen.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to update for track changes.
            }
            else if ("com.velbeRen.broadcast.ERROR".equals(action))
            {
                // A player error replaces the title; a missing message leaves the title as it was.
                String message = intent.getStringExtra("com.velbeRen.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both outcomes of the sound service are registered for, but neither changes the
            // screen.
            String action = intent.getAction();

            // The outcome of setting the sound is not shown.
            if ("com.velbeRen.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.velbeRen.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the playlist manager's load, expand and error results to this screen and the player.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Before the field is replaced, decide whether the player should take the new
            // playlist: only when it has none or holds one that isSameAs the current field;
            // computing this after the assignment would compare against the new playlist instead.
            if ("com.velbeRen.Audio474382.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Refreshes the UI after the playlist manager has loaded it.

                boolean resetPlayer = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                // Current repeat and shuffle modes are read first and copied onto the incoming
                // playlist, so a loaded file never overrides the user's saved choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();

                Playlist newPlaylist = Audio474382_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    // Hands the new playlist to the player while carrying over the index of the
                    // track it is on.
                    setCurrentTrackIndex(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written straight back through the manager.
                    savePlaylist();
                    if (resetPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateTrackUi();
                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            if (audioService.getState() == AudioService.PlayerState.Paused)
                            {
                                if (titleBlinker != null)
                                {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.velbeRen.Audio474382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so the tracks are expanded from the resources instead.
                expandPlaylist();
            }
            else if ("com.velbeRen.Audio474382.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as for a load, without saving here; the expand request already asks
                // the manager to save afterwards.
                boolean resetPlayer = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();

                Playlist newPlaylist = Audio474382_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    setCurrentTrackIndex(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (resetPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when the manager has no playlist, so the refresh spinner always ends
                // with the expand.
                stopRefreshProgress();
            }
            else if ("com.velbeRen.Audio474382.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.velbeRen.Audio474382.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name goes through enum valueOf, which throws on an unknown name; only
                // ERROR_EXPANDING acts, by ending the refresh spinner.
                String statusName = intent.getStringExtra("com.velbeRen.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's per-track records in line with the files on
     * disk and with the player's state; it returns true when any record changed so onPostExecute
     * can redraw the list. The activity field must be assigned before execute, since
     * doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio474382 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Set by every branch that writes to the cache service; false means the list needs no
            // redraw.
            boolean updated = false;

            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // Update cached items:

                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                // Both policies are read once per run, so a policy change only shows up in the
                // next run.
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // When the player holds another playlist, AudioItem.empty() stands in for the
                    // current item so no track in this list is treated as current.
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = ((isPlayingPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.size();
                    // isCancelled is checked before every item, so the cancel(true) in onStop ends
                    // the loop early.
                    for (int index = 0; ((index < count) && (!isCancelled())); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A flagged record whose file is gone, or whose cache is disabled,
                                // loses the flag; for example, with caching turned off every
                                // flagged track is unflagged.
                                if (cacheItem.flagged)
                                {
                                    boolean inCache = (cacheEnabled && (activity.cacheService != null) &&
                                            (cacheItem.path != null) && (cacheItem.path.length() > 0) &&
                                            (new File(activity.cacheService.getCachedPath(cacheItem.path))).exists());
                                    if (!inCache)
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean inCache = (cacheEnabled && (activity.cacheService != null) &&
                                            (cacheItem.path != null) && (cacheItem.path.length() > 0) &&
                                            (new File(activity.cacheService.getCachedPath(cacheItem.path))).exists());
                                    if (inCache)
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // The branches below read the state from the record fetched at the
                                // top of this iteration.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued tracks are handed to the downloader only while downloads
                                // are allowed, and never for live or non-downloadable items.
                                if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.stream.isLive())
                                    {
                                        activity.cacheService.requestDownload(item.url);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    if (!isPlayingPlaylist || !isCurrentItem)
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current item is marked from the player itself, whether or not it
                            // has a cache record: STREAMING or PLAYING while playing, PAUSED while
                            // paused, untouched otherwise.
                            if (isPlayingPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the file checks run; no play-state marks are added or
                    // cleared.
                    int count = activity.playlist.size();
                    for (int index = 0; ((index < count) && (!isCancelled())); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.url;

                            if (activity.cacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.flagged)
                                {
                                    boolean inCache = (cacheEnabled && (activity.cacheService != null) &&
                                            (cacheItem.path != null) && (cacheItem.path.length() > 0) &&
                                            (new File(activity.cacheService.getCachedPath(cacheItem.path))).exists());
                                    if (!inCache)
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean inCache = (cacheEnabled && (activity.cacheService != null) &&
                                            (cacheItem.path != null) && (cacheItem.path.length() > 0) &&
                                            (new File(activity.cacheService.getCachedPath(cacheItem.path))).exists());
                                    if (inCache)
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so the unboxing cast holds.
            boolean changed = (Boolean) result;

            // A cancelled run, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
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

    /**
     * Gives newPlaylist to the player and moves its current index onto the track the player holds.
     * The callers assign newPlaylist to the field first, so the matches check compares the
     * player's old playlist with the new one: a match skips the index transfer, a different
     * playlist returns without touching the player.
     */
    private void setCurrentTrackIndex(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.refreshState();
                if (!oldPlaylist.matches(playlist))
                {
                    if (!oldPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The old current index is kept only if it still points at the player's item;
                    // otherwise the item is searched in the new playlist by identity and then by
                    // URL. For example, if the old index is 3 but the item there differs, indexOf
                    // is tried, and on -1 indexOfUrl.
                    int index = oldPlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1, or one beyond the new list, leaves the new playlist's own
                    // current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist inherits the player's state so rows show playing or paused at
                // once.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached when the player had no playlist or the old one isSameAs the new one; the
            // other case returned above.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds the controls and list, restores saved state, obtains the playlist (directly, or
     * through the playlist manager) and applies theme colors; binding and receivers wait for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio474382_activity_title);

        // The controls come from a ViewStub; NO_ID keeps the inflated root's own id instead of
        // giving it the stub's, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not cached; the play and pause buttons are kept in
        // fields because updatePlayPauseButtons swaps their visibility.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null)
        {
            shuffleBtn.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Sets up the RecyclerView:

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not resize the RecyclerView, which lets it skip relayout of itself when the
        // adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; a value restored earlier is not replaced.
        if (colorIndex == -1)
        {
            colorIndex = AppUtils.getIndex(this);
        }

        boolean wasGettingTrackInfo = false;

        // Only a recreated screen has saved state; the keys here must match the ones written in
        // onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            wasGettingTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The saved title is shown at once, before the service connects and may replace
                // it.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means the intent does not ask for a track to start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        expandPending = false;

        // While the manager is busy with this playlist no second request is sent; when idle, an
        // expandable playlist is loaded from its saved file with a max age of 24*60*60*1000 ms,
        // one day, or with 0 when returning to track info.
        if (!Audio474382_PlaylistManager.isBusy(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio474382_track_types, R.array.Audio474382_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !wasGettingTrackInfo) ? (24 * 60 * 60 * 1000) : 0);
            }
            else
            {
                // A non-expandable playlist is built straight from the resource arrays, with the
                // current shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio474382/playlist_1";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio474382_track_files, R.array.Audio474382_track_titles, R.array.Audio474382_track_descriptions, R.array.Audio474382_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.order = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // The playlist manager is saving, loading, or expanding the playlist.

                playlistExpandable = Playlist.isExpandable(this, R.array.Audio474382_track_types,
                        R.array.Audio474382_track_files);
                // Only a fresh start recomputes these; a restored screen keeps the values read
                // from the bundle.
                needRefreshAction = playlistExpandable;
            }

            // If an expand is in progress the refresh spinner is started, or deferred until the
            // menu exists.
            if (Audio474382_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the adapter once and later only swaps its playlist, restores the saved scroll
     * position, then starts any requested track.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio474382));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play only starts a track when the player is stopped, or paused on a different
        // playlist, so a playing service is never interrupted; the request is dropped either way.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without an auto-play request or a pending expand there is nothing to start.
                if (!expandPending)
                {
                    return;
                }

                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
            }

            expandPending = false;
        }
    }

    /**
     * Reads the saved list index from this activity's private preferences, defaulting to 0, and
     * scrolls to it.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state name and current index,
     * in this activity's private preferences; commit writes them before it returns.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, which is stored as 0.
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Class names of the parent screens come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // The shared static helper decides, for the "material" style, whether the parent screen
        // can be reached.
        return Audio474382.parentReachability.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio474382_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Group ids name the action and item ids carry the track index, so onContextItemSelected
     * recovers the index from getItemId: 6 is info, 1 ringtone, 2 notification sound, 3 alarm
     * sound and 4 share.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index)
    {
        if ((playlist != null) && (playlist.isValidIndex(index)))
        {
            AudioItem item = playlist.getItem(index);
            // A missing item gets the generic header and no info entry, but the sound and share
            // entries are still added.
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is only offered when hasPhoneService says the device has a phone
            // radio.
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context menu actions by group id, with the item id as the track index; a -1 item
     * id and unknown groups go to the base class, everything else returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex;
        Intent serviceIntent;
        AudioItem audioItem;
        String shareText;
        Intent playIntent;
        Intent loadIntent;
        PendingIntent notifyIntent;
        PendingIntent loadedIntent;

        if (item.getItemId() != -1)
        {
            // Context menu for songs in the list:

            int groupId = item.getGroupId();
            // Groups 1, 2 and 3 double as the sound request codes used by setSoundWithPermission
            // and onRequestPermissionsResult.
            switch (groupId)
            {
                case 1:
                    if (ringtoneEnabled)
                    {
                        trackIndex = item.getItemId();
                        // If system settings are writable the storage permission step runs at
                        // once; otherwise the user is first sent to grant write-settings access,
                        // and onActivityResult resumes.
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(1, trackIndex);
                        }
                        else
                        {
                            requestSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled)
                    {
                        trackIndex = item.getItemId();
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(2, trackIndex);
                        }
                        else
                        {
                            requestSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled)
                    {
                        trackIndex = item.getItemId();
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(3, trackIndex);
                        }
                        else
                        {
                            requestSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                case 4:

                    // Share a track

                    if (shareContextEnabled)
                    {
                        // The share text comes from the selected item, falling back to "listening
                        // to" with the app name when it is empty.
                        trackIndex = item.getItemId();
                        serviceIntent = null;

                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                shareText = getNowPlayingText(audioItem);
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, colorIndex));
                                }

                                serviceIntent = new Intent(Intent.ACTION_SEND);
                                serviceIntent.setType("text/plain");
                                serviceIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                        if (serviceIntent != null)
                        {
                            startActivity(serviceIntent);
                        }
                    }
                    break;

                case 6:

                    // Track info

                    trackIndex = item.getItemId();
                    // The item is parked in trackInfoItem and dialog 3 is shown; onPrepareDialog
                    // then starts the fetch and showTrackInfo replaces the dialog when it is done.
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:

                    // Cache track and play

                    trackIndex = item.getItemId();
                    // Cache and play: a play intent for this track is wrapped in a PendingIntent
                    // and passed to the cache service as the autoplay intent of a download; live
                    // and non-downloadable items are skipped.
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && !audioItem.stream.isLive())
                        {
                            // Separate request codes from IdGenerator keep this PendingIntent and
                            // the load one distinct, since PendingIntents with the same request
                            // code and matching intent would be one and the same.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            playIntent = new Intent("com.velbeRen.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.velbeRen.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.velbeRen.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.velbeRen.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            // The manager prefix and a load intent for the saved playlist file
                            // travel with the play intent.
                            playIntent.putExtra("com.velbeRen.extra.PLAYLIST_MANAGER_PREFIX", Audio474382_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty())
                            {
                                playIntent.putExtra("com.velbeRen.extra.TITLE", title);
                            }
                            loadIntent = Audio474382_PlaylistManager.createLoadIntent(this, "Audio474382_playlist.json");
                            loadedIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.velbeRen.extra.PLAYLIST_LOAD_INTENT", loadedIntent);
                            notifyIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (notifyIntent != null)
                            {
                                // A bound cache service is called directly; otherwise the same
                                // download request goes out as a service intent.
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.url, false, true, notifyIntent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.velbeRen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.velbeRen.extra.FROM_URI", audioItem.url);
                                    cacheIntent.putExtra("com.velbeRen.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.velbeRen.extra.AUTOPLAY_INTENT", notifyIntent);
                                    startService(cacheIntent);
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

                case 12:

                    // Cache track

                    trackIndex = item.getItemId();
                    // Queues a download only, without playing; live streams are never cached.
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isDownloadable())
                        {
                            if (!audioItem.stream.isLive())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.requestDownload(audioItem.url);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.velbeRen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.velbeRen.extra.FROM_URI", audioItem.url);
                                    cacheIntent.putExtra("com.velbeRen.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;

                case 13:

                    // Cancel download

                    trackIndex = item.getItemId();
                    // Cancelling needs the bound cache service; without it the action does
                    // nothing.
                    if ((playlist != null) && (cacheService != null))
                    {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                case 14:
                case 15:

                    // Play song

                    playTrack(item.getItemId());
                    // Groups 14 and 15 both start the chosen track.
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause only when this track is the current one of the playlist the player
                    // holds.
                    trackIndex = item.getItemId();
                    if (audioService != null)
                    {
                        Playlist compareTo = audioService.getPlaylist();
                        boolean isSamePlaylist = ((playlist != null) && playlist.isSameAs(compareTo)
                                && playlist.isCurrentIndex(trackIndex));
                        if (isSamePlaylist)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case 17:
                    // Stop follows the same rule as pause: the player's playlist must be this one
                    // and the track its current one.
                    trackIndex = item.getItemId();
                    if (audioService != null)
                    {
                        Playlist compareTo = audioService.getPlaylist();
                        boolean isSamePlaylist = ((playlist != null) && playlist.isSameAs(compareTo)
                                && playlist.isCurrentIndex(trackIndex));
                        if (isSamePlaylist)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case 18:
                    // For the current track of the playing playlist, seek to the start; in either
                    // case the cache priority of the track is set to 0 when the cache service is
                    // bound, and the list is redrawn when anything changed.
                    trackIndex = item.getItemId();
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean update = false;
                        Playlist compareTo = audioService.getPlaylist();
                        boolean isSamePlaylist = (playlist.isSameAs(compareTo)
                                && playlist.isCurrentIndex(trackIndex));
                        if (isSamePlaylist)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setItemPriority(playlist.getUrl(trackIndex), 0);
                            }
                            update = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setItemPriority(playlist.getUrl(trackIndex), 0);
                                update = true;
                            }
                        }

                        if (update)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:

                    // Delete cached song

                    trackIndex = item.getItemId();
                    // Deletes the cached file, directly when bound or through a service intent.
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCache(audioItem.url);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.velbeRen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.velbeRen.extra.FROM_URI", audioItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the analytics event name from the activity type, giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 means no swatch color; otherwise the controls' background takes it, and the text colors
     * are reapplied from the secondary color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int secondaryColor)
    {
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(secondaryColor);
    }

    /**
     * Resolves the primary tint, from the toolbar theme when given -1 and from the argument
     * otherwise, then derives the secondary tint from the same theme and paints every control. A
     * theme id of 0 means the attribute is missing and leaves the previous colors. The parameter
     * is reused to hold that theme id once the primary color is known.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1)
        {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            primaryColor = textColor;
        }

        secondaryColor = primaryColor;
        textColor = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (textColor != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, textColor), primaryColor);
        }

        // Play, pause, prev, next, the title and both time labels use the primary tint; shuffle
        // and repeat start in the secondary tint until their indicator methods raise them.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * The base activity calls this to install the layout that holds the controls stub and the
     * list.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // A delayed ad load fills the same content slot as onCreate.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, contentAdLayout);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position and current track are saved on every pause.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is in progress.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The label is made visible after stopping, so a blink never leaves it hidden.
     */
    private void stopTitleBlink()
    {
        if ((titleBlinker != null) && (currentTimeView != null))
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes the track info, refresh and title state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while track info is showing;
        // otherwise the last stored value is not written.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        // Binds the services, registers the receivers and refreshes the controls.
        super.onStart();
        // The cache service is bound while the screen is visible; its connection hands the
        // service to the list's cache sync.
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // The player type is reread on every return to the screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding to the playback service is sent with the START action intent; bindRequested
        // blocks a second request until onStop.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent("com.velbeRen.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velbeRen.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // The player's broadcasts are received through the local broadcast manager, so only
            // senders in this app reach this receiver.
            IntentFilter filter = new IntentFilter("com.velbeRen.broadcast.STATE_CHANGED");
            filter.addAction("com.velbeRen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velbeRen.broadcast.POSITION_CHANGED");
            filter.addAction("com.velbeRen.broadcast.TRACK_CHANGED");
            filter.addAction("com.velbeRen.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velbeRen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velbeRen.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Load, not-loaded, saved, expanded and error results from the playlist manager.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velbeRen.Audio474382.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velbeRen.Audio474382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velbeRen.Audio474382.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velbeRen.Audio474382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velbeRen.Audio474382.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date with whatever the service state was before the connection
        // finishes.
        updateTrackUi();
    }

    /**
     * Redraws the controls from the service. When the service plays this playlist the bar is
     * enabled, scaled to the duration and tracked, the poller is started and a seek listener is
     * installed; otherwise everything is reset to zero with the no_track title.
     */
    private void updateTrackUi()
    {
        // The seek bar is looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        if ((audioService != null) && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                // The service title replaces the shown one only when the title view has not been
                // looked up yet (playTrack forces this), nothing is shown, or it shows no_track,
                // so an error message stays.
                if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int currentPosition = audioService.getPosition();
                String timeText;
                // -1 from the service means no position or duration yet; both labels then show
                // "0:00".
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    timeText = TimeFormat.format(currentPosition);
                }
                else
                {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);

                int duration = audioService.getDuration();
                timeText = ((duration != -1) ? TimeFormat.format(duration) : "0:00");
                setTotalTime(timeText);

                // The poller is only started while playing; it reposts itself as long as playback
                // continues.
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
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags seek, and only while this playlist is playing; the label
                    // follows the drag either way.
                    if (fromUser && (audioService != null))
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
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
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            // Rows lose their play marks when this screen's playlist is not the one playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Undoes everything onStart set up and saves an expandable playlist when the manager is idle.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Saving is skipped while the manager is still loading, expanding or saving.
        if (playlistExpandable && !Audio474382_PlaylistManager.isWorking(this))
        {
            savePlaylist();
        }

        // Stop syncing the cache with the playlist:

        if (cacheSyncTask != null)
        {
            // Interrupts the sync; its loop checks isCancelled on every item.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (bindRequested)
        {
            // Each requested bind is undone, connected yet or not.
            // Clearing bindRequested here lets the next onStart bind again.
            unbindService(audioConnection);
            // The connection callback does not run for a manual unbind, so the flag is cleared
            // here.
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are looked up again on the next start.
        trackTitleView = null;
        seekBar = null;

        // The refresh spinner never survives a stop.
        stopRefreshProgress();
    }

    /**
     * Expands the refresh action to show progress; with no menu item yet the request is stored and
     * onCreateOptionsMenu starts it.
     */
    void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            // Begin the progress action when the action is created. This is the
            // case when the app is reloaded or restored:

            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and cancels any deferred start.
     */
    void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Before API level 23 the write-settings permission is granted at install, so the answer is
     * true.
     */
    private boolean canWriteSettings()
    {
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
    }

    /**
     * Sound files are written to external storage, which must be mounted.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE, as on Wi-Fi-only
     * devices, returns false.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhone = false;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
        {
            hasPhone = true;
        }

        return hasPhone;
    }

    /**
     * Takes a RingtoneManager type, not a request code 1-3, so TYPE_ALARM maps to the alarm label;
     * any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int resourceId = -1;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
    private void setSoundWithPermission(int type, int index)
    {
        // Saved first so the dialog callbacks, onRequestPermissionsResult and onActivityResult
        // know which sound and track to finish.
        pendingPermissionRequest = type;
        pendingTrack = index;

        boolean granted = ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED));

        if (!granted)
        {
            // When the system asks for a rationale, a confirm dialog explains it; OK requests the
            // permission with the sound code as request code, while cancel or back clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrack = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio474382.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrack = -1;
                    }
                });
            }
            else
            {
                // No rationale needed: request the permission directly, again with the sound code
                // as request code.
                ActivityCompat.requestPermissions(Audio474382.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Permission already held: map code 3 to TYPE_ALARM, and codes 1 and 2 to ringtone and
            // notification, then clear the pending request.
            switch (type)
            {
                case 1:
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Stores the request and asks the user to grant write-settings access; OK opens the system
     * screen for this package with request code 50, handled in onActivityResult.
     */
    private void requestSettingsPermission(int type, int index)
    {
        pendingPermissionRequest = type;
        pendingTrack = index;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrack = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.velbeRen"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * Request codes 1, 2 and 3 are the sound types; a grant runs setAsSound for the pending track.
     * Every code, including those passed to the base class, clears the pending request afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrack = -1;
    }

    /**
     * After the write-settings screen returns, the sound flow is restarted when access was granted
     * and a request is pending; it may still stop at the storage permission step. Otherwise the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if ((pendingPermissionRequest != -1) && (pendingTrack != -1))
                    {
                        setSoundWithPermission(pendingPermissionRequest, pendingTrack);
                    }
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, responseCode, data);
    }

    /**
     * Starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type,
     * after checking in turn: storage mounted, a playlist, a valid index, a non-live item, and a
     * phone radio when the type is ringtone. Each failure shows its own toast.
     */
    private void setAsSound(int index, int type)
    {
        if (isStorageMounted())
        {
            AudioItem item;
            Playlist trackList;
            if (playlist != null)
            {
                trackList = playlist;

                if (trackList.isValidIndex(index))
                {
                    item = trackList.getItem(index);
                }
                else
                {
                    item = null;
                }

                if (item != null)
                {
                    if (!item.stream.isLive())
                    {
                        if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent actionIntent = new Intent(this, SetRingtoneService.class);
                            actionIntent.putExtra("com.velbeRen.SetRingtoneService.AUDIO_ITEM", item);
                            actionIntent.putExtra("com.velbeRen.SetRingtoneService.AUDIO_FOLDER", trackList.folder);
                            actionIntent.putExtra("com.velbeRen.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(actionIntent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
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
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when the service exists and holds a playlist that isSameAs this screen's.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Shows exactly one of the play and pause buttons; pause appears only when the player is
     * playing and the playlist is this screen's.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Looks up the label on first use and ignores the call while the layout has no such view.
     */
    private void setCurrentTime(String currentTimeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTime(String totalTimeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so later title decisions still see it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Marks the track current in the playlist, gives the playlist to the player and sends a play
     * intent for the index. Nothing is sent when the adapter has no item at that index or there is
     * no service.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = ((adapter != null) ? adapter.getItem(trackIndex) : null);

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.velbeRen.extra.TRACK_INDEX", trackIndex);

            startService(audioIntent);
            // Dropping the cached title view lets updateTrackUi replace the title with the new
            // track's title.
            trackTitleView = null;

            // If the connection was lost, bind again with the play intent and let
            // onServiceConnected refresh the controls.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateTrackUi();
        }
    }

    /**
     * Applies the repeat mode to the player and playlist, redraws the indicator, stores the mode
     * under "REPEAT_MODE" and shows the toast text when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor options = preferences.edit();
            if (options != null)
            {
                options.putString("REPEAT_MODE", repeatMode.name());
                options.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Applies the order to this playlist and the player's, shuffling each when the order is
     * SHUFFLE, and stores it under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String toastText)
    {
        if (playlist != null)
        {
            playlist.order = order;

            if (order == Playlist.PlaylistOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null)
        {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null)
        {
            audioPlaylist.order = order;

            if (order == Playlist.PlaylistOrder.SHUFFLE)
            {
                // The player's playlist is only shuffled when it does not already share our order,
                // so one shared instance is not shuffled twice.
                if ((playlist == null) || !audioPlaylist.sameOrderAs(playlist))
                {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(order);
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor options = preferences.edit();
            if (options != null)
            {
                options.putString("PLAYLIST_MODE", order.name());
                options.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * One named preferences file holds the shuffle and repeat modes for all screens of this type.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.velbeRen.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to OFF; returns null only when no preferences are available. An unknown stored name
     * makes enum valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Defaults to SEQUENTIAL, with the same null and unknown-name rules as the repeat mode.
     */
    private Playlist.PlaylistOrder getSavedShuffleMode()
    {
        Playlist.PlaylistOrder playlistOrder = null;
        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            playlistOrder = Playlist.PlaylistOrder.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }

        return playlistOrder;
    }

    /**
     * The saved mode wins; the playlist, then the player, then OFF are fallbacks used only when
     * the preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same fallback chain as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getShuffleMode()
    {
        Playlist.PlaylistOrder order = getSavedShuffleMode();

        if (order == null)
        {
            if (playlist != null)
            {
                order = playlist.order;
            }
            else if (audioService != null)
            {
                order = audioService.getPlaylistOrder();
            }
            else
            {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * SHUFFLE only raises the tint to the primary color on the current drawable; any other order
     * restores the shuffle icon with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder order)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            switch (order)
            {
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon in the primary tint; ALL_TRACKS and OFF share the repeat
     * icon and differ only by tint, primary versus secondary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        Drawable repeatModeIcon;
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                    repeatModeIcon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatModeIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatModeIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

            indicator.setImageDrawable(repeatModeIcon);
        }
    }

    /**
     * Share is forced into the toolbar when enabled and removed otherwise; the refresh item is
     * kept only when needRefreshAction is set, starting its spinner if a start was deferred.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareMenuOption = menu.findItem(R.id.share);
            if (shareMenuOption != null)
            {
                shareMenuOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuOption != null)
                {
                    shareMenuOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuOption.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes every time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                menuItem = subMenu.findItem((getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int menuItemId = getMenuItemForRepeatMode(getRepeatMode());
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps a repeat mode to its submenu item; OFF and any other value give repeat_mode_off.
     */
    private int getMenuItemForRepeatMode(Playlist.RepeatMode repeatMode)
    {
        int menuItemId = R.id.repeat_mode_off;

        switch (repeatMode)
        {
            case ONE_TRACK:
                menuItemId = R.id.repeat_mode_single;
                break;

            case ALL_TRACKS:
                menuItemId = R.id.repeat_mode_all;
                break;

            case OFF:
            default:
                menuItemId = R.id.repeat_mode_off;
                break;
        }

        return menuItemId;
    }

    /**
     * Handles share, stop, the mode submenus, refresh and go-to-current; items not marked handled
     * fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        String listenText;
        Intent shareIntent;

        switch (item.getItemId())
        {
            case R.id.share:

                // Share what is being listened to

                listenText = "";

                // With a track in the player the text is "listening to" the title, unless it is
                // no_track, followed by the URL when the item shows it; otherwise the playlist's
                // current item is described. An empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                    {
                        listenText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.showsUrl())
                    {
                        if (listenText.length() > 0)
                        {
                            listenText += " ";
                        }
                        listenText += currentItem.url;
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                    {
                        listenText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (listenText.length() == 0)
                {
                    listenText = getString(R.string.listening_to, AppUtils.getAppName(this, colorIndex));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listenText);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // The shuffle entries leave handled false, so the return value comes from the base
                // class.
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices only apply when a playlist exists.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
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

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt by the expand.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (handled || super.onOptionsItemSelected(item))
        {
            return true;
        }

        return false;
    }

    /**
     * Seeds the manager's current playlist with an empty expander result carrying this key, the
     * modes and the class name, then asks the manager to expand the resource arrays and save the
     * result under the playlist filename. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status ends it.
     */
    private void expandPlaylist()
    {
        Intent actionIntent = new Intent("com.velbeRen.Audio474382.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio474382_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio474382/playlist_1";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio474382_PlaylistManager.setCurrentPlaylist(expander.build());
        actionIntent.putExtra("com.velbeRen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio474382_track_files);
        actionIntent.putExtra("com.velbeRen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio474382_track_titles);
        actionIntent.putExtra("com.velbeRen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio474382_track_descriptions);
        actionIntent.putExtra("com.velbeRen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio474382_track_types);
        actionIntent.putExtra("com.velbeRen.PlaylistManager.extra.FILENAME", "Audio474382_playlist.json");
        actionIntent.putExtra("com.velbeRen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(actionIntent);
        startRefreshProgress();
    }

    /**
     * On return to the screen an expandable playlist is refreshed: EXPANDED status expands again,
     * SAVED reloads the file with a one-day max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Audio474382_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; the
     * answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent actionIntent = new Intent("com.velbeRen.Audio474382.PlaylistManager.action.LOAD", null, this, Audio474382_PlaylistManager.class);
        actionIntent.putExtra("com.velbeRen.PlaylistManager.extra.FILENAME", "Audio474382_playlist.json");
        actionIntent.putExtra("com.velbeRen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(actionIntent);
    }

    /**
     * The manager saves whatever playlist it holds, so ours is set on it before the request is
     * sent.
     */
    private void savePlaylist()
    {
        Intent actionIntent = new Intent("com.velbeRen.Audio474382.PlaylistManager.action.SAVE", null, this, Audio474382_PlaylistManager.class);
        actionIntent.putExtra("com.velbeRen.PlaylistManager.extra.FILENAME", "Audio474382_playlist.json");
        Audio474382_PlaylistManager.setCurrentPlaylist(playlist);
        startService(actionIntent);
    }

    /**
     * Control buttons: play and pause go to the player, prev and next move the player when it
     * holds this playlist and otherwise only move the list's current index, shuffle toggles and
     * repeat cycles.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        // Play hands this screen's playlist to the player and starts its current
                        // index, or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.velbeRen.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                        playIntent.putExtra("com.velbeRen.extra.PLAYER_TYPE", 0);

                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    if (isPlayingCurrentPlaylist())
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
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist())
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
                    break;

                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, with a toast for each step.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Dialog 2 is filled from the track info fields; dialog 3 starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View headingView;
        View lineView;

        switch (id)
        {
            case 2:
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null)
                        {
                            // An empty title shows the track_has_no_title text.
                            textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        // Each optional section (artist, album, year, stream status, description)
                        // shows its heading, line and text together when the value is non-empty
                        // and hides all three otherwise.
                        headingView = trackInfoView.findViewById(R.id.artist_heading);
                        lineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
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

                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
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

                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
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

                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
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

                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // The restored scroll offset is applied in a posted runnable,
                                // after the text has been laid out.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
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
                }
                break;

            case 3:
                // Captured in a final local so the callbacks below use the item this fetch was
                // started for.
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    if (item.stream.isLive())
                    {
                        // Live streams fetch stream info for the URL unless it equals lastBadHtml,
                        // in which case an empty StreamInfo is shown at once.
                        if (isNewHtml(item.url))
                        {
                            trackInfoItem = item;

                            StreamInfoListener callback = new StreamInfoListener()
                            {
                                @Override
                                public final void onGotStreamInfo(String response, StreamInfo streamInfo)
                                {
                                    // Called when stream info arrives; showTrackInfo moves the
                                    // work onto the UI thread.
                                    showTrackInfo(item, streamInfo);
                                }
                            };

                            ShoutcastTask metadataTask = new ShoutcastTask(callback);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[] {item.url});
                        }
                        else
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = item;

                        InfoTask.MetadataInfoReceiver metadataCallback = new InfoTask.MetadataInfoReceiver()
                        {
                            @Override
                            public final void gotMetadataInfo(String title, final String album, final String artist, final String year)
                            {
                                // The info dialog that showTrackInfo opens is opened again with
                                // the fetched artist, album and year.
                                showTrackInfo(item, StreamInfo.empty());
                                // Both runnables go to the same handler, so this one runs after
                                // the one showTrackInfo posted and overwrites the blanked artist,
                                // album and year before the dialog is rebuilt.
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            removeDialog(2);
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // Packaged assets are opened through their file descriptor, under the
                        // playlist folder when one is set; other items have their metadata read
                        // from the URL.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(metadataCallback);
                            infoTask = task;
                            try
                            {
                                String url = item.url;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // With a folder such as "music", an item URL "a.mp3" becomes
                                // "music/a.mp3".
                                if ((folder != null) && (!"".equals(folder)))
                                {
                                    url = folder + "/" + url;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(url);
                                task.execute(new AssetFileDescriptor[] {fd});
                            }
                            catch (IOException e)
                            {
                                // Opening failed: the fetch state is cleared and a toast is
                                // posted, but progress dialog 3 stays open until the user cancels
                                // it.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            Toast.makeText(Audio474382.this, R.string.unable_to_open_audio_file, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            MetadataTask metadataTask = new MetadataTask(metadataCallback);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[] {item.url});
                        }
                    }
                }
                else if (handler != null)
                {
                    // No item to describe: close the progress dialog and report an internal error.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Audio474382.this, R.string.error_internal, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Clears the fetch state at once, then on the UI thread replaces progress dialog 3 with dialog
     * 2, built from the item and any stream info.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String eol = System.getProperty("line.separator");

                    // A stream info other than the StreamInfo.empty() instance (compared by
                    // reference) with a non-empty name adds a blank line and the name under the
                    // item title.
                    trackInfoTitle = (((info != null) && (info != StreamInfo.empty())) ? ((info.getName().length() > 0) ? item.title + eol + eol + info.getName() : item.title) : item.title);

                    String status = "";

                    // Status lines are only built from real stream info: online state, current and
                    // unique listeners, peak, maximum and bitrate, one per line.
                    if ((info != null) && (info != StreamInfo.empty()))
                    {
                        status += getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        status += eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        status += eol + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        status += eol + getString(R.string.metadata_max_listeners, info.maxListeners);
                        status += eol + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = status;
                    // Metadata fields are blanked here; the metadata callback fills them
                    // afterwards in its own posted runnable.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * True when the URL differs from lastBadHtml, false for a null URL; for example, with
     * lastBadHtml null every non-null URL counts as new.
     */
    private boolean isNewHtml(String html)
    {
        boolean isNew = false;

        if (html != null)
        {
            isNew = !html.equals(lastBadHtml);
        }

        return isNew;
    }

    /**
     * Builds dialog 2, the track info view, and dialog 3, the fetch progress; other ids go to the
     * base class.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;

        switch (dialogId)
        {
            case 2:

                // Track Information

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Both the OK button and cancelling clear showingTrackInfo, so a later recreation
                // does not reopen the dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:

                // Getting Track Information

                ProgressDialog progressDialog = new ProgressDialog(this);
                // Cancelling the progress dialog cancels the running fetch and drops it; with no
                // fetch running, the cancel only closes the dialog.
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
     * One listener serves both buttons; its which argument tells OK from Cancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Cancels any running fetch so its callback does not try to post dialogs, and drops the
     * service reference.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Negative indexes, such as a row without a position, are ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Formats an item as "title (artist, album, year)", leaving out empty parts and the brackets
     * when all three are empty, plus the URL when the item shows it; an untitled item uses its
     * URL. The result is wrapped in the listening_to string; for example, title "Song", artist "A"
     * and year "1999" give "Song (A, 1999)".
     */
    private String getNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";

        if (item != null)
        {
            String trackTitle, trackArtist, trackAlbum, trackYear;
            boolean hasTitle, hasArtist, hasAlbum, hasYear;

            trackTitle = item.title;
            hasTitle = ((trackTitle != null) && (trackTitle.length() > 0));
            if (hasTitle)
            {
                trackArtist = item.artist;
                trackAlbum = item.album;
                trackYear = item.year;
                hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
                hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
                hasYear = ((trackYear != null) && (trackYear.length() > 0));

                nowPlayingText = trackTitle;
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingText += " (";

                    if (hasArtist)
                    {
                        nowPlayingText += trackArtist;
                        if (hasAlbum)
                        {
                            nowPlayingText += ", " + trackAlbum;
                        }
                        if (hasYear)
                        {
                            nowPlayingText += ", " + trackYear;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlayingText += trackAlbum;
                        if (hasYear)
                        {
                            nowPlayingText += ", " + trackYear;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlayingText += trackYear;
                    }

                    nowPlayingText += ")";
                }

                if (item.showsUrl())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.url;
                }
            }
            else
            {
                trackTitle = item.url;
                if ((trackTitle != null) && (trackTitle.length() > 0))
                {
                    nowPlayingText = item.url;
                }
            }
        }

        String nowPlaying = getString(R.string.listening_to, nowPlayingText);

        return nowPlaying;
    }

    /**
     * Ignores null or empty text; otherwise reuses the single toast.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }
}
