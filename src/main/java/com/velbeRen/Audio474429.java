/*
 * Runs an audio playlist screen: a track list, a transport bar with play, pause, previous, next,
 * shuffle and repeat controls, a seek bar with time labels, and a context menu for each track.
 * Playback runs in a bound AudioService. The activity sends it commands as started-service intents
 * built from the service's own action strings, and mirrors its state, position, text and error
 * broadcasts through LocalBroadcastManager receivers that are registered in onStart and removed in
 * onStop. The playlist is either built directly from string-array resources in onCreate, or loaded
 * or expanded by Audio474429_PlaylistManager, which reports the result by broadcast. A separately
 * bound AudioCacheService handles downloads, and a nested AsyncTask reconciles its per-track
 * states with what is playing. Shuffle and repeat choices persist in shared preferences and take
 * precedence over playlist and service values, and track-info dialog contents survive recreation
 * through the saved instance bundle.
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
 * Acts as the click listener for the transport buttons wired in onCreate, and as the item-click
 * and context-menu callback for the PlaylistAdapter that refreshList creates with this activity as
 * both listeners.
 */
public class Audio474429 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Lower-cases the type name and appends a suffix, so the result is "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean firstLaunch = true;

    /**
     * True only when the external storage state equals MEDIA_MOUNTED; a read-only mount or an
     * unmounted card counts as no storage, which makes setTrackAsSound refuse with a toast.
     */
    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio474429_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than from code, so
        // navigation parents can change without touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the single static ActivityHelper shared by all instances of this screen.
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Does not call super, so any handling AndromoActivity gives this hint is skipped for this
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. Play, pause and stop are forwarded to the service only
     * once it is bound. Previous and next go to the service only while it is playing this screen's
     * playlist; otherwise they just move the local playlist cursor.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Before playing, this screen's playlist is handed to the service and startIndex is
            // reset, so play starts from the local current index rather than from whatever the
            // service held; the index falls back to 0 when no playlist exists yet.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.velbeRen.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                // Player type 0 is the same value onStart and requestCacheAndPlay send, so every
                // request from this screen names the same player.
                playIntent.putExtra("com.velbeRen.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service is on another playlist, the local cursor moves instead and the list
            // is redrawn so the highlighted row follows; no playback starts in that case.
            if (isPlayingOurPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingOurPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // A two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other order becomes
            // SEQUENTIAL.
            Playlist.PlaylistOrder curShuffle = getEffectiveShuffleMode();
            if (curShuffle == Playlist.PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step persisted and
            // confirmed with a toast by setRepeatMode.
            Playlist.RepeatMode curRepeat = getEffectiveRepeatMode();
            switch (curRepeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Static, so one helper instance serves every Audio474429 created in the process.
     */
    private static AndromoActivity.ActivityHelper parentLookup = new AndromoActivity.ActivityHelper();

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates. Instances are created and registered in
     * onStart and unregistered in onStop, so broadcasts sent while the screen is stopped are not
     * seen here; onStart then calls updatePlaybackUi to catch up.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service's playlist is this screen's playlist, so
            // playback started from another screen never changes these controls.
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if ("com.velbeRen.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.velbeRen.extra.STATE");
                intent.getIntExtra("com.velbeRen.extra.PLAYER_TYPE", 0);
                // Enum.valueOf needs the exact constant name: an unknown name throws
                // IllegalArgumentException and a missing extra (null) throws NullPointerException.
                AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateName);
                switch (newState) {
                    case Stopped:
                        // seekBar is cleared in onStop, so it may need looking up again before it
                        // can be reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        stopTimeBlink();
                        // A stopped player clears the title, except when the "no track"
                        // placeholder is already shown, which stays in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        // While paused, the current-time label blinks until another state calls
                        // stopTimeBlink.
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so per-row playing markers match the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velbeRen.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The offset uses the same units as getDuration, which updatePlaybackUi sets
                    // as the bar's maximum, so progress and maximum stay comparable.
                    int offset = intent.getIntExtra("com.velbeRen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(offset);
                    setCurrentTime(TimeFormat.format(offset));
                }
            } else if ("com.velbeRen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.velbeRen.extra.NOW_PLAYING_TEXT");
                // Without a status text, show "No current track"; a stopped player clears an existing title
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    status = "";
                }
                setTrackTitle(status);
            } else if ("com.velbeRen.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.velbeRen.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title unchanged.
                String msg = intent.getStringExtra("com.velbeRen.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }

        }
    }

    /**
     * Process-local broadcast manager; all three receivers in this class are registered and
     * unregistered through it.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set by AudioServiceConnection when binding completes and cleared in onDestroy; until binding
     * completes it is null, which is why every use checks it first.
     */
    private AudioService audioService;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Mirrors the last text given to setTrackTitle, even when no title view exists. Several paths
     * compare it with the "no track" string to decide whether a real title may replace it, and it
     * is saved in the bundle under StatusText.
     */
    private String statusText;

    /**
     * Replaced in onStart by the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single reused Toast, so repeated shuffle or repeat taps replace the message instead of
     * queuing one toast per tap.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starting tint for the main controls; applyThemeColors replaces it from the toolbar theme or
     * from the swatch color.
     */
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    /**
     * serviceBound turns true once the connection reports the service. serviceBinding turns true
     * as soon as bindService is called and stays true until onStop unbinds. onStart binds only
     * when both are false, which prevents a second bind while one is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioCacheService audioCacheService;
    /**
     * Tracks whether the cache service connection is live; onStart binds only when it is false and
     * onStop unbinds only when it is true.
     */
    private boolean cacheBound;

    /**
     * Looked up again by updatePlaybackUi and cleared in onStop; progressUpdater stops
     * rescheduling itself once this is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    private Playlist playlist;

    private CacheController pendingCacheTask;
    /**
     * True while the track-info dialog (id 2) is meant to be open; onPrepareDialog fills that
     * dialog only when it is set, and it is saved in the bundle.
     */
    boolean showingTrackInfo;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Records that showRefreshAction ran before the refresh menu item existed; onCreateOptionsMenu
     * replays the request once the item is found, and the flag is saved in the bundle.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for playlists
     * that can be expanded.
     */
    private boolean needRefreshAction;

    /**
     * True when the playlist comes from Audio474429_PlaylistManager; it gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshList or the service connection to play the first track once both a playlist and
     * a bound service exist.
     */
    private boolean autoPlayPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;

    /**
     * The four menu flags decide which set-as-sound and share entries populateContextMenu adds and
     * which choices onContextItemSelected acts on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * The content view of dialog 2, inflated again each time that dialog is created;
     * onPrepareDialog fills its children from the trackInfo fields below.
     */
    private View trackInfoView;
    /**
     * The fields down to trackInfoDescription hold what dialog 2 shows. They are written by
     * showTrackInfo and the metadata callback, and saved and restored with the bundle so a
     * recreated activity reopens the dialog with the same contents and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. onPrepareDialog(3) reads it to start a lookup, and
     * showTrackInfo or a cancel clears it. It is saved as a Parcelable so the lookup starts again
     * after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    InfoTask trackInfoTask;
    /**
     * A stream URL compared by isNewBadHtml; when a live item's URL equals it, onPrepareDialog
     * skips the stream-info request and shows the dialog without listener figures. Being volatile,
     * a write from another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * -1 until onCreate resolves it through AppUtils.getIndex; the share paths pass it to
     * AppUtils.getAppName.
     */
    int themeId = -1;
    /**
     * -1 means no request is waiting. pendingPermissionRequest holds the action type (1 ringtone,
     * 2 notification, 3 alarm); pendingSoundType holds the track position, not a RingtoneManager
     * type.
     */
    private int pendingPermissionRequest = -1;
    private int pendingSoundType = -1;

    /**
     * Builds the share sentence for a track. With a title, any non-empty album, artist and year
     * are added in brackets, comma separated: title "Song", no album, artist "Band", year "1999"
     * gives "Song (Band, 1999)"; with no tags only the title is used. Without a title the URL
     * alone is used, or an empty string. The result fills the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumSet = (album != null && album.length() > 0);
                boolean artistSet = (artist != null && artist.length() > 0);
                boolean yearSet = (year != null && year.length() > 0);
                if (albumSet || artistSet || yearSet) {
                    result = name + " (";
                    if (albumSet) {
                        result += album;
                        if (artistSet) {
                            result += ", " + artist;
                        }
                        if (yearSet) {
                            result += ", " + year;
                        }
                    } else if (artistSet) {
                        result += artist;
                        if (yearSet) {
                            result += ", " + year;
                        }
                    } else if (yearSet) {
                        result += year;
                    }
                    result += ")";
                } else {
                    result = name;
                }
                // Items that report showsUrl get their URL appended after a space, for example
                // "Song (Band) http…".
                if (item.showsUrl()) {
                    result += (result.length() > 0) ? " " + item.url : item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    result = item.url;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by requestWriteSettings.
     * If the permission is now granted and a request is waiting, the chain moves on to the
     * storage-permission step; otherwise the waiting request is dropped. Other codes only go to
     * super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingSoundType != -1) {
                    requestStorageAndSetSound(pendingPermissionRequest, pendingSoundType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Before Android 6.0 (API 23) the write-settings permission cannot be withheld at runtime, so
     * the check passes there.
     */
    private boolean canWriteSettings() {
        return (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no voice radio, so it cannot ring for calls; a null
     * TelephonyManager is counted as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second step of setting a track as a sound, after write-settings access is in place. The
     * request is stored first so the permission callbacks can resume it. If storage permission is
     * missing, a rationale dialog or the system prompt is shown; if it is already granted, the
     * sound is set at once and the waiting request is cleared.
     */
    private void requestStorageAndSetSound(int requestType, int position) {
        pendingPermissionRequest = requestType;
        pendingSoundType = position;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type is used as the request code, so
                                        // onRequestPermissionsResult can map codes 1, 2 and 3 back
                                        // to the sound to set.
                                        ActivityCompat.requestPermissions(Audio474429.this,
                                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE: // Fall through
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingSoundType = -1;
                            }
                        }
                );
            } else {
// No explanation needed, request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
// We already have storage permission, call directly rather than from the callback
            switch (requestType) {
                // Maps the menu type to RingtoneManager: 1 ringtone, 2 notification, 3 alarm. Any
                // other type does nothing, yet the waiting request is still cleared below.
                case 1:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index, a non-live stream, and
     * telephony when a ringtone is requested, showing a toast and stopping at the first failure.
     * Otherwise it hands the item, its playlist folder and the RingtoneManager type to
     * SetRingtoneService; the outcome arrives as the broadcasts SetRingtoneReceiver is registered
     * for.
     */
    private void setTrackAsSound(int index, int soundType) {
        if (hasExternalStorage()) {
            AudioItem item = null;
            if (playlist != null) {
                // An index outside the playlist leaves item null, which leads to the
                // could-not-get-selected-item toast below.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream has no finished file that could be stored as a sound, so it is
                    // refused with the type's name in the message.
                    if (item.stream.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.velbeRen.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.velbeRen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.velbeRen.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the managed dialogs: id 2 is the track-info dialog and id 3 the indeterminate
     * progress shown during a lookup. A managed dialog is created once and reused, and
     * onPrepareDialog runs on every showDialog, so removeDialog is used wherever fresh content or
     * a fresh instance is needed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Inflated here rather than once, so trackInfoView always belongs to the current
                // instance of dialog 2, including after removeDialog(2).
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio474429.this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear the flag, so onPrepareDialog stops
                                // filling the dialog and the saved state no longer records it as
                                // open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ProgressDialog pd = (ProgressDialog)dialog;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog aborts the lookup and drops the pending item;
                // removeDialog(3) makes the next lookup build a new progress dialog. Nothing
                // happens when no task is running.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
     * Case 3 starts the lookup for pendingTrackItem along one of three routes: live streams use
     * ShoutcastTask unless the URL equals lastBadHtml, assets use AssetInfoTask on a file
     * descriptor, and other items use MetadataTask on the URL. Every route ends in showTrackInfo,
     * which closes dialog 3 and shows dialog 2. Case 2 copies the trackInfo fields into the views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                final AudioItem copy = pendingTrackItem;
                // With no item to look up, for instance after recreation without a pending lookup,
                // the progress dialog is removed; the removal is posted so it runs after the
                // current showDialog call has finished.
                if (copy == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }
                if (copy.stream.isLive()) {
                    if (isNewBadHtml(copy.url)) {
                        pendingTrackItem = copy;
                        StreamInfoListener listener = new StreamInfoListener() {
                            @Override
                            public void onGotStreamInfo(String response, StreamInfo info) {
                                showTrackInfo(copy, info);
                            }
                        };
                        // The task is stored in trackInfoTask before it starts, so a cancel of the
                        // progress dialog can reach it.
                        ShoutcastTask st = new ShoutcastTask(listener);
                        trackInfoTask = st;
                        st.execute(new String[] {copy.url});
                        return;
                    }
                    // The URL equals lastBadHtml, so no request is made and the dialog opens with
                    // only title and description.
                    showTrackInfo(copy, StreamInfo.empty());
                    return;
                }
                pendingTrackItem = copy;
                // The callback first calls showTrackInfo, which posts a runnable that blanks
                // artist, album and year and shows dialog 2. It then posts a second runnable on
                // the same Handler. Posts run in order, so the tag values are written after the
                // blanking and the rebuilt dialog shows them. The title argument is not used.
                InfoTask.MetadataInfoReceiver listener = new InfoTask.MetadataInfoReceiver() {
                    @Override
                    public void gotMetadataInfo(String title, final String album, final String artist, final String year) {
                        // The info dialog that showTrackInfo opens is opened again with the tags.
                        showTrackInfo(copy, StreamInfo.empty());
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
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
                // An asset URL is relative to the playlist folder when one is set: folder "tracks"
                // and URL "a.mp3" open "tracks/a.mp3", while an empty or null folder opens
                // "a.mp3".
                if (copy.isAsset()) {
                    AssetInfoTask ait = new AssetInfoTask(listener);
                    trackInfoTask = ait;
                    try {
                        String assetName = copy.url;
                        String folder = (playlist != null) ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetName = folder + "/" + assetName;
                        }
                        ait.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(copy, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets are read by MetadataTask from their URL.
                MetadataTask mdt = new MetadataTask(listener);
                trackInfoTask = mdt;
                mdt.execute(new String[]{copy.url});
                break;
            // Fills dialog 2. The title line always shows, using a placeholder when the title is
            // empty; artist, album, year, listener figures and description each hide their
            // heading, rule and text when empty and show them otherwise.
            case 2:
                // Only an open info dialog with an inflated view is filled; otherwise the views
                // keep their old text.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView tv;
                View heading;
                View line;

                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied only when a description is shown. It
                        // is posted so it runs after the new text is laid out, because before
                        // layout the content has no height to scroll through.
                        final View scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    ((ScrollView)scrollView).scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            break;
        }
    }

    /**
     * Checks the submenu entry that matches the effective mode each time the menu is shown: any
     * order other than SEQUENTIAL checks "shuffle on", and any repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks "repeat off".
     */
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeMenuItem = null;
                Playlist.PlaylistOrder mode = getEffectiveShuffleMode();
                switch (mode) {
                    case SEQUENTIAL:
                        modeMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
                        break;
                    default:
                        modeMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeMenuItem = null;
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        modeMenuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        modeMenuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        modeMenuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * SEQUENTIAL shows the shuffle icon tinted with iconColor; SHUFFLE keeps the current drawable
     * and tints it with accentColor, so the tint alone tells the two states apart.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int shuffleResId = R.drawable.ic_shuffle_black_24dp;
            int filterColor = iconColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(shuffleResId));
                    break;
                case SHUFFLE:
                    filterColor = accentColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(shuffleResId));
                    shuffleView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in iconColor, ONE_TRACK switches to the repeat-one icon in
     * accentColor, and ALL_TRACKS shows the plain icon in accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int repeatResId = R.drawable.ic_repeat_black_24dp;
            int filterColor = iconColor;
            switch (repeatMode) {
                case OFF:
                    break;
                case ONE_TRACK:
                    repeatResId = R.drawable.ic_repeat_one_black_24dp;
                    filterColor = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(repeatResId));
                    repeatView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    filterColor = accentColor;
                    repeatView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(repeatResId));
                    repeatView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setImageDrawable(getResources().getDrawable(repeatResId));
            repeatView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the order to this screen's playlist and to the service's playlist, reshuffling the
     * service's copy only when it is a different playlist or its order does not match ours after
     * our own shuffle. The choice is then persisted under PLAYLIST_MODE, which getSavedShuffleMode
     * reads first. Menu callers pass null text and get no toast.
     */
    private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String confirmText) {
        if (playlist != null) {
            playlist.order = shuffleMode;
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.order = shuffleMode;
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE &&
                    (playlist == null || !audioPlaylist.sameOrderAs(playlist))) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        // Persist it as well
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously and returns only after the preference file is
                // updated, so the next getSavedShuffleMode call already sees the new mode.
                edit.commit();
            }
        }
        if (confirmText != null && confirmText.length() > 0) {
            showToast(confirmText);
        }
    }

    /**
     * Sets the mode on the service and on this screen's playlist, updates the icon and persists it
     * under REPEAT_MODE, which getSavedRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String confirmText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (confirmText != null && confirmText.length() > 0) {
            showToast(confirmText);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the list, restores the track-info and
     * menu state from the bundle, and then picks a playlist source. An expandable playlist is
     * loaded through the playlist manager (or left to a load already running), while a fixed one
     * is built here from resources. Results from the manager arrive through
     * PlaylistManagerReceiver, which onStart registers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio474429_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID makes the inflated layout keep the id from its own root.
            // R.id.music_controls is later looked up to color the control bar.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }
        ImageButton repeatIcon = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getIndex(this);
        }

        // Becomes true when a lookup was in progress at save time; it later sets the load's
        // maximum age to 0.
        boolean getTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            getTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent named no track to play; refreshList or the service
            // connection consumes any other value once a playlist and the service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, no new load is started. The flags are
        // computed only on first creation, since a restored bundle already carries them, and the
        // refresh spinner is shown for an expansion still running.
        if (Audio474429_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio474429_track_types, R.array.Audio474429_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Audio474429_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio474429_track_types, R.array.Audio474429_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day. 0 is passed instead when a track-info dialog or lookup
                // is being restored.
                long maxAgeMilliseconds = (!showingTrackInfo && !getTrackInfo) ?
                        86400000L : 0L;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // A playlist that cannot be expanded is built directly from the four resource
                // arrays, with modes from preferences, and shown at once without a manager round
                // trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio474429/playlist_4";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio474429_track_files,
                        R.array.Audio474429_track_titles,
                        R.array.Audio474429_track_descriptions,
                        R.array.Audio474429_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.order = getEffectiveShuffleMode();
                resourceExpander.repeatMode = getEffectiveRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        // While this screen is in front, the hardware volume keys change the music stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 means no swatch color yet, so colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Picks the accent from primaryColor, or for -1 from the toolbar theme's text color; if the
     * theme attribute is absent, the accent stays as it was. iconColor is the theme's secondary
     * text color derived from the accent. Playback buttons and time and title text use the accent,
     * while shuffle and repeat use iconColor.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = primaryColor;
            }
        } else {
            accentColor = primaryColor;
        }
        iconColor = accentColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        TextView currentText = (TextView)findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(accentColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView)findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(accentColor);
        }
    }

    /**
     * A bgColor of -1 leaves the control bar background unchanged; the primary color is applied in
     * either case.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int primaryColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    /**
     * Each context-menu item carries the track position as its item id and the action as its group
     * id. Groups 1 to 4 and 6 are the entries populateContextMenu adds; the higher groups handle
     * download, cache and playback actions for the same position. Unknown groups and id -1 go to
     * super.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        Intent menuIntent = null;
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 stores the item and opens the progress dialog, whose onPrepareDialog starts the
        // info lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    pendingTrackItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Setting a sound needs two grants: write-settings access first, through
            // requestWriteSettings and onActivityResult, and then storage permission through
            // requestStorageAndSetSound.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    AudioItem selectedItem = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String shareText = describeTrack(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }
                            menuIntent = new Intent(Intent.ACTION_SEND);
                            menuIntent.setType("text/plain");
                            menuIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (menuIntent != null) {
                        startActivity(menuIntent);
                    }
                }
                break;
            // Only downloadable, non-live items are sent for download with playback once the
            // download completes.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() &&
                            !selectedItem.stream.isLive()) {
                        if (requestCacheAndPlay(selectedItem, position)) {
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            // Download without playback: a bound cache service is called directly, otherwise the
            // service is started with a DOWNLOAD intent and AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() &&
                            !selectedItem.stream.isLive()) {
                        if (audioCacheService == null) {
                            menuIntent = new Intent("com.velbeRen.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            menuIntent.putExtra("com.velbeRen.extra.FROM_URI", selectedItem.url);
                            menuIntent.putExtra("com.velbeRen.extra.AUTOPLAY", false);
                            startService(menuIntent);
                        } else {
                            audioCacheService.requestDownload(selectedItem.url);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;
            case 14: // Fall through
            case 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop (group 17) act only when the row is the service's current track of
            // this same playlist; any other row is ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        menuIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(menuIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        menuIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(menuIntent);
                    }
                }
                break;
            // For the current track this rewinds to 0 and sets its cache priority to 0; for
            // another track it only sets the priority, and only when the cache service is bound.
            // The list is redrawn whenever either change happened.
            case 18:
                boolean didChangeTrack = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getUrl(position), 0);
                        }
                        didChangeTrack = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getUrl(position), 0);
                            didChangeTrack = true;
                        }
                    }
                    if (didChangeTrack) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    // Deletion goes to the bound cache service, or starts the service with a
                    // DELETE intent when it is not bound.
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            menuIntent = new Intent("com.velbeRen.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            menuIntent.putExtra("com.velbeRen.extra.FROM_URI", selectedItem.url);
                            startService(menuIntent);
                        } else {
                            audioCacheService.deleteCache(selectedItem.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Called from lookup callbacks and error paths. It clears the lookup state at once, then, on
     * the UI thread, closes the progress dialog, fills the info fields and opens dialog 2. With
     * stream info, the title gets two line breaks and the stream name added, and the listener
     * figures become status, current and unique listeners, peak, maximum and bitrate, one per
     * line.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Compared by reference, so only the very object returned by
                    // StreamInfo.empty() counts as no info.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineEnd = System.getProperty("line.separator");
                        trackInfoTitle = (info.getName().length() > 0) ?
                                item.title + lineEnd + lineEnd + info.getName() :
                                item.title;
                        // An online value of 0 selects the offline wording; any other value
                        // selects online.
                        String statusText = getString((info.online != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        trackInfoShoutcast = statusText + lineEnd +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) +
                                lineEnd +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnd +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineEnd +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year start blank; the metadata route fills them in a later
                    // posted runnable.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * First step of setting a sound on API 23 and later. It stores the pending request and asks
     * for confirmation; OK opens the system page that grants this package write-settings access,
     * using request code 50, which onActivityResult handles. Cancel or back drops the pending
     * request.
     */
    private void requestWriteSettings(int requestType, int position) {
        pendingPermissionRequest = requestType;
        pendingSoundType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings page for this app's package
                                // rather than the full list of apps.
                                writeSettingsIntent.setData(Uri.parse("package:com.velbeRen"));
                                startActivityForResult(writeSettingsIntent,
                                        50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // Fall through
                            default:
                                pendingPermissionRequest = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingSoundType = -1;

                    }
                }
        );
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument, while the
     * separate cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 are the types used in requestStorageAndSetSound. The sound is set only
     * when the first result is a grant; an empty result array, as for an interrupted request,
     * counts as a denial. The pending request is cleared in every case, including codes handed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,  String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingSoundType = -1;
    }

    /**
     * Gives the localized name used in toasts; any value other than the three RingtoneManager
     * types throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from resources. The manager is first given
     * a playlist built from an expander carrying only key, modes and class name, while the
     * resource array ids travel as extras, and it saves the result to Audio474429_playlist.json.
     * The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent plIntent = new Intent("com.velbeRen.Audio474429.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio474429_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio474429/playlist_4";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.order = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.className = getClass().getName();
        Audio474429_PlaylistManager.setCurrentPlaylist(expander.build());
        plIntent.putExtra("com.velbeRen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio474429_track_files);
        plIntent.putExtra("com.velbeRen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio474429_track_titles);
        plIntent.putExtra("com.velbeRen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio474429_track_descriptions);
        plIntent.putExtra("com.velbeRen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio474429_track_types);
        plIntent.putExtra("com.velbeRen.PlaylistManager.extra.FILENAME",
                "Audio474429_playlist.json");
        plIntent.putExtra("com.velbeRen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(plIntent);
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved JSON playlist with the given maximum age; the answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.velbeRen.Audio474429.PlaylistManager.action.LOAD", null,
                this, Audio474429_PlaylistManager.class);
        loadIntent.putExtra("com.velbeRen.PlaylistManager.extra.FILENAME",
                "Audio474429_playlist.json");
        loadIntent.putExtra("com.velbeRen.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Moves the local cursor, then plays the row only if the adapter has an item there and the
     * service object exists. The service receives this screen's playlist and the explicit index.
     */
    private void playTrackAt(int position) {
        // Select and play track
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.velbeRen.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Nulling the view makes updatePlaybackUi treat the title as stale and take it
                // from the service, so the new track's title replaces the old one.
                trackTitleView = null;
                // When not yet bound, the play intent is also used to bind, and onServiceConnected
                // refreshes the controls; otherwise the controls are refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries only for a valid position, with the position as item id and the action as group
     * id, matching onContextItemSelected. The info entry needs an item, and the ringtone entry
     * also needs telephony, since hasTelephony rules ringtones out on devices without it.
     */
    @Override
    public final void populateContextMenu(android.view.ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Keeps the share item in the action bar when enabled, and keeps the refresh item only for
     * expandable playlists. A spinner requested before the menu existed is shown now through
     * showRefreshAction. The three-argument super call is AndromoActivity's overload.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share text comes from the service's current track when it has one, otherwise from the local
     * current item, and otherwise names the app. Stop is marked handled even when the service is
     * not bound. The shuffle entries leave handled false, so super also sees them; the repeat
     * entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        Intent shareIntent;
        switch (itemId) {
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // after the new list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getTrackTitle();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }
// Track needs URL
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        shareText += (shareText.length() > 0) ? " " + currentItem.url : currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    shareIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(shareIntent);
                }
                handled = true;
                break;
            // Shows the no-current-track message and does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here covers leaving the screen and rotation alike; refreshList restores the
        // position on the next list build.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs only when the activity is being recreated for a configuration change, so this marks
        // the change until the next onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys read back in onCreate. The pending item is written only when a lookup is
     * running, and the scroll offset only while the info dialog is open, since onCreate falls back
     * to 0 for it.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (pendingTrackItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save track info scroll position
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists reload on return: an EXPANDED status triggers a new
        // expansion, SAVED reloads the file with a one-day age limit, and any other status leaves
        // the list as it is.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio474429_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds both services and registers the three receivers. Each registration is guarded by a
     * null check and undone in onStop, so repeated start and stop cycles never register twice. The
     * final updatePlaybackUi shows the stopped look until the service connection arrives and
     * refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The cache service is bound while the screen is visible; its connection hands the
        // service to the list's cache sync.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding with BIND_AUTO_CREATE creates the audio service if needed; the START action
            // rides on the intent used to bind.
            Intent startIntent = new Intent("com.velbeRen.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.velbeRen.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.velbeRen.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.velbeRen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.velbeRen.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.velbeRen.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.velbeRen.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.velbeRen.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.velbeRen.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.velbeRen.Audio474429.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.velbeRen.Audio474429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.velbeRen.Audio474429.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.velbeRen.Audio474429.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.velbeRen.Audio474429.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Undoes onStart. The audio service is unbound whenever a bind was started, connected or not,
     * and the cached views are dropped so they are looked up again after restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // An expandable playlist is saved on the way out, but not while the manager is already
        // saving or expanding, so two writes of the same file do not overlap.
        if (playlistExpandable && !Audio474429_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // A null title view makes the next updatePlaybackUi refresh the title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled so its callback does not post dialogs for a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * True only when both exist and the service's playlist is the same as this screen's by
     * Playlist.isSameAs; playback controls and broadcasts depend on it.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the saved scroll
     * position. It next settles pending autoplay: an explicit track index wins over
     * autoPlayPending. Playback starts only when the service is stopped, or paused on another
     * playlist, since && binds tighter than ||. Without a playlist or service, the pending request
     * is kept for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio474429);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
// If playback was waiting for the playlist, start it now if possible
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack < 0) {
            if (!autoPlayPending) {
                return;
            }
            boolean sameTrack = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !sameTrack) {
                playTrackAt(0);
            }
        } else {
            boolean sameTrack = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !sameTrack) {
                playTrackAt(autoPlayTrack);
            }
            // The explicit index is consumed even when playback did not start because the service
            // was busy.
            autoPlayTrack = -1;
        }
        autoPlayPending = false;
    }

    /**
     * The next visibility the blink runnable applies to the time label.
     */
    private boolean progressVisible = false;
    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread and
     * can touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * A named preference file for shuffle and repeat modes, separate from the per-activity file
     * that getPreferences uses for list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.velbeRen.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Falls back from saved preferences to this playlist, then to the service, then to SEQUENTIAL.
     * Because getSavedShuffleMode supplies SEQUENTIAL as its default, the preference value decides
     * whenever the preference file is available.
     */
    private Playlist.PlaylistOrder getEffectiveShuffleMode() {
        Playlist.PlaylistOrder mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.order;
            } else {
                if (audioService != null) {
                    mode = audioService.getPlaylistOrder();
                } else {
                    mode = Playlist.PlaylistOrder.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private Playlist.PlaylistOrder getSavedShuffleMode() {
        Playlist.PlaylistOrder result = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaylistOrder.SEQUENTIAL.name());
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a constant
            // name.
            result = Playlist.PlaylistOrder.valueOf(modeString);
        }
        return result;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeString);
        }
        return result;
    }

    private void restoreListPosition() {
        int top = 0;
        // getPreferences uses a file private to this activity, separate from the mode file.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            top = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(top);
            }
        }
    }

    /**
     * Besides the scroll position, it stores the playlist's player state and current index in the
     * same per-activity file.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, and it is stored as 0.
            if (top == RecyclerView.NO_POSITION) {
                top = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", top);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists, the request
     * is only remembered in progressStartPending.
     */
    void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Looks the seek bar up again and enables it only while the service plays this screen's
     * playlist. The maximum is the duration; a position or duration of -1 shows "0:00". While
     * playing, progressUpdater is scheduled after 1000 ms. Otherwise the controls show a stopped
     * state with the "no track" title.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when the view was dropped or
                    // the placeholder is showing, so an error or status text set by a broadcast is
                    // kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    String timeText;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    int durationMs = audioService.getDuration();
                    timeText = durationMs != -1 ?
                            TimeFormat.format(durationMs) : "0:00";
                    setTotalTime(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code, such as progressUpdater,
                        // also fires this callback and must not send a seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            } else { // Show it as stopped and reset position ...
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks the label up once and caches it; this view is not cleared in onStop.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * The text is recorded in statusText even when no title view is found, so later comparisons
     * and the saved state still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The pause button shows only when playing is true and the service is on this screen's
     * playlist; otherwise the play button shows. For example, playing true while the service plays
     * another screen's playlist still shows play.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPlay = (playing && isPlayingOurPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On connect it stores the service and refreshes the controls, starts blinking if paused,
     * reconciles playlists, runs any pending autoplay, and redraws the mode icons.
     */
    private class AudioServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((AudioBinder)binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingOurPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    startTimeBlink();
                }
            }
            if (playlist != null && audioService != null) {
                // Our playlist replaces an empty service playlist; an equivalent service playlist replaces ours
                Playlist aPlaylist = audioService.getPlaylist();
                if (aPlaylist == null || aPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(aPlaylist)) {
                    playlist = aPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(aPlaylist);
                    }
                }
                // An explicit index from the launching intent takes priority over autoPlayPending,
                // and both are consumed here.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away; only the bound flag is cleared, and
            // audioService keeps the last reference.
            serviceBound = false;
        }
    }

    /**
     * The same connection object must be passed to bindService and unbindService, so it is kept in
     * a field.
     */
    private ServiceConnection audioServiceConnection = new AudioServiceConnection();

    private class CacheServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Points the service at audio_cache.dat and calls mergeAndDelete with this screen's
            // own Audio474429_cache.dat.
            audioCacheService = (AudioCacheService) ((AudioBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio474429_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    }

    private ServiceConnection cacheServiceConnection = new CacheServiceConnection();

    /**
     * Updates position and time text, then reposts itself after 1000 ms while the service is
     * playing. The chain ends when playback stops, the service is gone, or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(position);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each run alternates the current-time label between visible and invisible, producing the
     * paused blink.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {

            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Restores visibility after stopping, so the label is not left hidden in the off phase of the
     * blink; both steps are skipped until the label has been looked up.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty and null messages are ignored; otherwise the shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED install the manager's playlist with
     * the current modes, hand it to the service when appropriate, and redraw. LOADED also saves
     * the file and refreshes the controls. NOT_LOADED falls back to expansion, and an ERROR with
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velbeRen.Audio474429.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it compares the service with the old
                // playlist: the service is updated only when it had no playlist or was playing
                // this screen's.
                boolean needToUpdateService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

// Preserve these settings across playlist creation
                Playlist.RepeatMode repeat = getEffectiveRepeatMode();
                Playlist.PlaylistOrder shuffle = getEffectiveShuffleMode();

                Playlist pl = Audio474429_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    playlist.repeatMode = repeat;
                    playlist.order = shuffle;
                    setLatestPlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    savePlaylistFile();

                    if (needToUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingOurPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.velbeRen.Audio474429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.velbeRen.Audio474429.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needToUpdateService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

// Preserve these settings across playlist creation
                Playlist.RepeatMode repeat = getEffectiveRepeatMode();
                Playlist.PlaylistOrder shuffle = getEffectiveShuffleMode();

                Playlist pl = Audio474429_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    playlist.repeatMode = repeat;
                    playlist.order = shuffle;
                    setLatestPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (needToUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.velbeRen.Audio474429.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.velbeRen.Audio474429.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.velbeRen.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException if the status extra is not a
                    // PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the new playlist to the service while keeping its current track. In both receivers,
     * playlist already refers to newPlaylist when this runs. If the service's playlist does not
     * match it and is not the same playlist, the service is left alone. Otherwise the current
     * index is taken from the service playlist when it agrees with the service's item, or found in
     * the new list by item and then by URL, and copied over with the player state.
     */
    private void setLatestPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refreshState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            // The URL search catches items that compare unequal after reloading
                            // but point to the same media.
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the service starts, so the SAVE
     * action writes this screen's current playlist.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.velbeRen.Audio474429.PlaylistManager.action.SAVE", null, this,
                Audio474429_PlaylistManager.class);
        saveIntent.putExtra("com.velbeRen.PlaylistManager.extra.FILENAME",
                "Audio474429_playlist.json");
        Audio474429_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velbeRen.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.velbeRen.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * False for a null URL or for the URL already recorded in lastBadHtml; onPrepareDialog uses it
     * to decide whether a stream lookup is made.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * False without a bound cache service or for an empty URL; otherwise checks on disk for the
     * file at the path the service gives for the URL.
     */
    private boolean isCachedFile(String url) {
        boolean result = false;
        if (audioCacheService != null && url != null && url.length() > 0) {
            result = new File(audioCacheService.getCachedPath(url)).exists();
        }
        return result;
    }

    /**
     * Reconciles cache-service states with the playlist in the background. The activity field must
     * be set before execute. With the audio service bound, it clears or sets flags, starts queued
     * downloads when allowed, marks stale playing rows as stopped and marks the current track as
     * streaming, playing or paused. Without the service, only flags and downloaded states are
     * reconciled. Cancellation is checked on every item.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio474429 activity;

        @Override protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean somethingChanged = false;
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean streamCacheMode = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = isSamePlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cached = activity.audioCacheService.getCacheItem(url);
                                // A flagged item keeps its flag only while stream caching is on
                                // and its cached file exists; otherwise the flag is cleared.
                                if (cached.flagged) { // See if we can unflag it
                                    if (!(streamCacheMode && activity.isCachedFile(cached.path))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        somethingChanged = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (streamCacheMode && activity.isCachedFile(cached.path)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    somethingChanged = true;
                                }
                                CacheItem.CacheState state = cached.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
// A queued file gets its download started
                                    if (item.isDownloadable() && !item.stream.isLive()) {
                                        activity.audioCacheService.requestDownload(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isSamePlaylist || !isPlayingItem)) {
// An item shown as playing that is not the current track is marked stopped
                                    activity.audioCacheService.setItemState(url,
                                            CacheItem.CacheState.STOPPED);
                                    somethingChanged = true;
                                }
                            }
                            // The current track gets its state from the service; a stopped player
                            // leaves the row unchanged through continue.
                            if (isSamePlaylist && isPlayingItem) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemState(url, state);
                                somethingChanged = true;
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cached = activity.audioCacheService.getCacheItem(url);
                                if (cached.flagged) {
                                    if (streamCacheMode && activity.isCachedFile(cached.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (streamCacheMode && activity.isCachedFile(cached.path)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                somethingChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return somethingChanged;
        }

        /**
         * The list is redrawn only for a run that changed something and was not cancelled.
         */
        @Override protected final void onPostExecute(Object result) {
            Boolean somethingChanged = (Boolean)result;
            if (!isCancelled() && somethingChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Downloads an item and plays it when the download completes. A play intent carrying the track
     * index, playlist id, manager prefix, title and a PendingIntent that reloads the saved
     * playlist is wrapped in a PendingIntent for the cache service to fire. Returns true once the
     * request is handed off, and false with a toast if no PendingIntent could be made.
     */
    private boolean requestCacheAndPlay(AudioItem item, int position) {
        int downloadKey = IdGenerator.next();
        Playlist targetPlaylist = playlist;
        String title = item.title;
        Intent playIntent = new Intent("com.velbeRen.audio.action.PLAY", null, this, AudioService.class);
        playIntent.putExtra("com.velbeRen.extra.TRACK_INDEX", position);
        playIntent.putExtra("com.velbeRen.extra.PLAYER_TYPE", 0);
        if (targetPlaylist != null) {
            playIntent.putExtra("com.velbeRen.extra.PLAYLIST_ID", targetPlaylist.id);
        }
        playIntent.putExtra("com.velbeRen.extra.PLAYLIST_MANAGER_PREFIX",
                Audio474429_PlaylistManager.getPackagePrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.velbeRen.extra.TITLE", title);
        }
        Intent loadIntent = Audio474429_PlaylistManager.buildLoadIntent(this,
                "Audio474429_playlist.json");
        // Each PendingIntent gets a fresh request code from IdGenerator. The system treats
        // PendingIntents with equal request codes and intents differing only in extras as the same
        // one, so reused codes could fire with an earlier track's extras.
        PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(),
                loadIntent, 0);
        playIntent.putExtra("com.velbeRen.extra.PLAYLIST_LOAD_INTENT", loadPending);
        PendingIntent playPending = PendingIntent.getService(this, downloadKey, playIntent, 0);
        if (playPending != null) {
            if (audioCacheService != null) {
                // A bound cache service is called directly; otherwise the service is started with
                // a DOWNLOAD intent that carries AUTOPLAY true and the same play PendingIntent.
                audioCacheService.download(item.url, false, true, playPending);
            } else {
                Intent downloadIntent = new Intent("com.velbeRen.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.velbeRen.extra.FROM_URI", item.url);
                downloadIntent.putExtra("com.velbeRen.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.velbeRen.extra.AUTOPLAY_INTENT", playPending);
                startService(downloadIntent);
            }
            return true;
        }
        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                Toast.LENGTH_LONG).show();
        return false;
    }
}
