/*
 * Shows a playlist of audio tracks with playback controls and sends every playback command as an
 * intent to a bound AudioService. The service reports back through local broadcasts that
 * AudioServiceReceiver turns into seek bar, title and play/pause updates. The playlist is either
 * built at once from resource arrays or loaded and expanded by the playlist manager service, whose
 * broadcasts PlaylistManagerReceiver turns into an attached playlist and a refreshed list. onStart
 * binds the audio and cache services and registers the receivers, and onStop undoes each of these.
 * Shuffle and repeat modes are kept in shared preferences and copied into both the activity's
 * playlist and the service's. Row context menus add track info dialogs, sharing, cache actions and
 * setting a track as a system sound behind a two-stage permission flow.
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

public class Audio474422 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * One helper shared by every instance of this activity; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getIndex, and the share actions
     * pass it to AppUtils.getAppName for the fallback text.
     */
    int appTheme = -1;
    /**
     * Set by onToolbarSwatchReady when a swatch color arrives and used as the background of the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Action waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm, -1 none. It is
     * also the request code for the storage permission, so onRequestPermissionsResult can tell
     * which sound type to set.
     */
    private int pendingPermissionType = -1;
    /**
     * Row position the pending action applies to, or -1. It is kept beside pendingPermissionType
     * and every exit of the permission flow resets both together.
     */
    private int pendingTrackIndex = -1;
    /**
     * Last text put into the track title view. It is saved in the instance state and compared with
     * the no_track string to tell a placeholder from a real title.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * One Toast reused by showToast, so quick repeated mode changes update the same popup instead
     * of creating a new one each time.
     */
    private Toast toast = null;

    /**
     * Tints the play, pause, prev and next icons, the title and both time labels, and marks an
     * active shuffle or repeat indicator; applyThemeColors may replace it.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyThemeColors derives it
     * from the toolbar theme when one resolves.
     */
    private int secondaryColor = -536870913;

    /**
     * True between onServiceConnected and onServiceDisconnected, or until onStop unbinds;
     * playTrack binds the service itself while this is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice. onStop unbinds whenever it is set and then clears it.
     */
    private boolean serviceBindPending = false;
    /**
     * Switches for the row context menu entries and the share action. populateContextMenu checks
     * them when building the menu and onContextItemSelected checks them again when an entry is
     * chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility phase of the elapsed-time view while titleBlinker runs; each tick applies it and
     * then flips it.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted from fetch callbacks run
     * on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and cleared in onStop so a running sync stops with the screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root view of the track info dialog, inflated once in onCreateDialog(2), filled by
     * onPrepareDialog and read by onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. They are set by showTrackInfo or the metadata callback,
     * written to the instance state and read back in onCreate, so the dialog can be filled again
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It survives recreation under "GettingTrackInfo" and is
     * cleared when a result or failure arrives.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    InfoTask trackInfoTask;
    /**
     * URL of the last live stream whose info came back null or offline, so the next request for it
     * skips the network query. Marked volatile so a write from one thread is seen by reads on
     * another.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need the playlist manager to build the playlist. It decides
     * whether onCreate loads from the saved file and whether onStop and onRestart save or reload
     * it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the service and the playlist are ready;
     * refreshPlaylistView and onServiceConnected clear it after acting.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu action. Expanding its action view is the progress indicator shown while the
     * playlist expands.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation asked for before the options menu existed; onCreateOptionsMenu
     * starts it once refreshMenuItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;

    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is played once, by
     * whichever of refreshPlaylistView or onServiceConnected runs first with both playlist and
     * service ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Whether the track info dialog is meant to be open. It gates onPrepareDialog(2), is cleared
     * by the dialog's OK and cancel, and makes onCreate load the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows. onServiceConnected replaces it with the service's own
     * instance when the two are the same list, so both sides share one current index and state.
     */
    private Playlist playlist;
    private CacheController cacheClient;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Views cached by lazy lookups. onStop clears seekBar and trackTitleView so they are looked up
     * again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Builds the analytics event name by lowercasing the activity type, which gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its localized label for the messages in setItemAsSound. Any
     * other value throws IllegalArgumentException, so callers pass only the three constants
     * handled here.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * True only when the service is bound and holds a playlist that isSameAs this screen's. UI
     * updates and prev/next routing depend on it, so playback started from another list does not
     * drive these controls.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Fills the track info fields for a live stream and swaps the progress dialog for the info
     * dialog. The task and pending item are cleared at once, on the calling thread, while the
     * dialog work is posted to the handler because the stream info callback may not run on the UI
     * thread.
     */
    void showTrackInfo(AudioItem item, StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastDesc = "";
                    // StreamInfo.empty() is compared by identity; it is what onPrepareDialog
                    // passes for a stream already known to be offline, so no station details are
                    // shown for it.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String newline = System.getProperty("line.separator");

                        // Example: item title "Radio" and station name "Jazz FM" give "Radio", a
                        // blank line, then "Jazz FM"; an empty station name leaves just "Radio".
                        if (info.getName().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getName();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines of station details: online or offline, current and unique
                        // listeners, peak, maximum and bitrate, each taken from the StreamInfo
                        // fields through a formatted string resource.
                        shoutcastDesc =
                                getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastDesc;
                    // Live streams have no artist, album or year, so these are emptied and
                    // onPrepareDialog hides their sections.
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
     * True when the given string is non-null and differs from lastBadHtml. onPrepareDialog passes
     * a live stream's URL here, so a stream already found offline is not queried again.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (! html.equals(lastBadHtml));
    }

    /**
     * Hands a newly loaded playlist to the service and carries over the service's current track
     * and player state. When the service's list does not match this screen's, it is first checked
     * with isSameAs against the new list; if that fails too, nothing is handed over.
     */
    private void attachPlaylist(Playlist list) {
        if ((audioService != null) && (list != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.refreshState();
                if (! servicePlaylist.matches(playlist)) {
                    if (! servicePlaylist.isSameAs(list)) {
                        // Unable to transfer state; give up
                        return;
                    }

                    // The service list's own index is used only while the item at that index is
                    // the service's current item; otherwise the current item is searched for in
                    // the new list.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || (! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            // Look up the service's current track in the new playlist
                            index = list.indexOf(item);

                            if (index == -1) {
                                // Try to find a track with the same URL
                                index = list.indexOfUrl(item.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new list, leaves the new list's
                    // current index as it was.
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied into the list so rows can draw the current
                // track as playing, paused or stopped.
                list.playerState = audioService.getState();
            }
            // The service receives the new list even when no state could be carried over, with
            // startIndex reset to 0 as the other hand-offs in this class do.
            audioService.setPlaylist(list);
            audioService.startIndex = 0;
        }
    }

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is kept apart from the
     * activity's getPreferences file, which saveListState uses for the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.velbeRen.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored order, or SEQUENTIAL when none has been stored; null only when no
     * preferences object is available. A stored name that is not a PlaylistOrder constant makes
     * valueOf throw.
     */
    private Playlist.PlaylistOrder getSavedShuffleMode() {
        Playlist.PlaylistOrder result = null;
        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            result = Playlist.PlaylistOrder.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }

        return result;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in secondaryColor and SHUFFLE tints it primaryColor
     * without changing the drawable. Any other order resets the icon and applies secondaryColor,
     * then returns early.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder order) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            int color;

            switch (order) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the order to this screen's playlist and to the service's, updates the indicator,
     * stores the choice and shows the toast when text is given.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String toastText) {
        if (playlist != null) {
            playlist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist target = ((audioService != null) ? audioService.getPlaylist() : null);

        if (target != null) {
            target.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                // The service's list is reshuffled only when it is not already in the same order
                // as this screen's freshly shuffled list, so the two stay in one sequence; a null
                // playlist here always reshuffles it.
                if ((playlist == null) || (! target.sameOrderAs(playlist))) {
                    target.shuffle();
                }
            }
        }

        updateShuffleIcon(order);

        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // commit writes the choice before returning; getEffectiveShuffleMode reads it back
                // from here later.
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Null or empty text shows nothing. The toast is created once with empty text and then given
     * the real text each time.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Picks the primary color from the argument, or from the toolbar theme's text color when the
     * argument is -1, then derives the secondary color and tints the controls.
     */
    private void applyThemeColors(int color) {
        if (color != -1) {
            primaryColor = color;
        }
        else {
            // No color given; use the toolbar theme's color
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // With -1 passed and no toolbar theme resolved, primaryColor keeps its previous value.
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = color;
            }
        }

        // secondaryColor starts equal to primaryColor and is replaced only when the toolbar theme
        // resolves.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(primaryColor);
        }
        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(primaryColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (TextView) findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(primaryColor);
        }
    }

    /**
     * These setters look their view up lazily and do nothing when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The text is recorded in statusText even when the view is missing, so it still reaches the
     * instance state and later placeholder checks.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible once both buttons exist.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Pause is only shown while this playlist is the one playing
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the first fully visible row, and the playlist's player state and current index, in
     * the activity's own preferences. Nothing is saved while layoutManager is null.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully on screen,
            // which is stored as 0.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * Scrolls to the row saved by saveListState, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Asks the playlist manager service to write the playlist to its JSON file. The playlist
     * itself goes through the static setLastPlaylist rather than intent extras, so it must be set
     * before the service is started.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.velbeRen.Audio474422.PlaylistManager.action.SAVE", null,
                this, Audio474422_PlaylistManager.class);
        intent.putExtra("com.velbeRen.PlaylistManager.extra.FILENAME", "Audio474422_playlist.json");
        Audio474422_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Requests a fresh build of the playlist from the track resource arrays. An empty expander
     * carrying the key, modes and class name is stored as the last playlist, and the manager is
     * told to save the result after expanding. The refresh animation runs until
     * PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velbeRen.Audio474422.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio474422_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio474422/playlist_3";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The effective modes are baked in so the expanded list keeps the user's shuffle and
        // repeat choice.
        expander.order = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.className = this.getClass().getName();
        Audio474422_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra("com.velbeRen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio474422_track_files);
        intent.putExtra("com.velbeRen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio474422_track_titles);
        intent.putExtra("com.velbeRen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio474422_track_descriptions);
        intent.putExtra("com.velbeRen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio474422_track_types);
        intent.putExtra("com.velbeRen.PlaylistManager.extra.FILENAME", "Audio474422_playlist.json");
        intent.putExtra("com.velbeRen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the list adapter on the first call and later swaps the playlist into it, then
     * restores the scroll position and handles any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio474422));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // Example: launched with AutoPlayTrack 4 while the service is stopped, so track 4
            // plays and the request is dropped. If the service is paused on this same playlist,
            // that playback is left alone and the request is still dropped.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (! samePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (! samePlaylist))) {
                    playTrack(0);
                }
            }
            else {
                // With nothing to auto-play, the method returns before clearing autoPlayPending.
                // With a null playlist or service, the requests stay for onServiceConnected.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Returns the stored repeat mode, or OFF when none has been stored; null only when no
     * preferences object is available. An unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return result;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. The cancel
     * listener covers the back key and touches outside the dialog.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Sets a track as ringtone, notification or alarm sound after checking, in order, mounted
     * storage, a playlist, a valid row, a non-live track and, for ringtones only, a phone radio.
     * Each failed check shows a toast and stops. The work itself is done by SetRingtoneService
     * from the item, the playlist folder and the sound type.
     */
    private void setItemAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.stream.isLive()) {
                        // Cannot set live stream a ringtone, notification, or alarm
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.velbeRen.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.velbeRen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.velbeRen.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when there is no TelephonyManager or the phone type is not PHONE_TYPE_NONE, so only
     * devices reporting no radio lose the ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Before API 23 the write settings permission is granted at install; from API 23 on,
     * Settings.System.canWrite reports whether the user has allowed it.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                Settings.System.canWrite(this));
    }

    /**
     * First stage of the permission flow: it remembers the action and explains the need. OK opens
     * the system write settings screen with request code 50 and onActivityResult picks the flow up
     * from there; cancel or any other button clears the pending action.
     */
    private void requestWriteSettingsPermission(int actionType, int position) {
        pendingPermissionType = actionType;
        pendingTrackIndex = position;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The URI names the package whose write settings entry the system
                                // screen opens.
                                intent.setData(Uri.parse("package:com.velbeRen"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or removed storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Second stage of the permission flow. Without the storage permission it asks for it, with the
     * action type as the request code so onRequestPermissionsResult can match the answer. With the
     * permission already held it sets the sound at once and clears the pending action.
     */
    private void ensureStoragePermission(final int actionType, final int position) {
        pendingPermissionType = actionType;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown first only when the system reports that the user has denied
            // this permission before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType still holds actionType here, since
                                        // the dialog's other paths clear it.
                                        ActivityCompat.requestPermissions(Audio474422.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(Audio474422.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        actionType);
            }
        }
        else {
            // Action types 1, 2 and 3 map to sound types 1, 2 and 4
            switch (actionType) {
                case 1:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than maxAge
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * the second one leads to expandPlaylist. For example, 86400000 is one day.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.velbeRen.Audio474422.PlaylistManager.action.LOAD", null,
                this, Audio474422_PlaylistManager.class);

        intent.putExtra("com.velbeRen.PlaylistManager.extra.FILENAME", "Audio474422_playlist.json");
        intent.putExtra("com.velbeRen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Before the options menu exists, refreshMenuItem is null, so the request stays in
     * startProgressWhenReady and onCreateOptionsMenu calls this again.
     */
    void startRefreshAnimation() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * The pending flag is cleared even when no menu item exists yet, so a later menu creation does
     * not start the animation.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Applies the mode to the service and to this screen's playlist, updates the indicator, stores
     * the choice and shows the toast when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending tinted primaryColor through SRC_IN.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
    }

    /**
     * The stored preference wins. Because getSavedRepeatMode falls back to OFF when nothing is
     * stored, the playlist and service fallbacks are reached only when no preferences object is
     * available.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode result = getSavedRepeatMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same precedence as getEffectiveRepeatMode: the stored order first, then the playlist, the
     * service and finally SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getEffectiveShuffleMode() {
        Playlist.PlaylistOrder result = getSavedShuffleMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.order;
            }
            else if (audioService != null) {
                result = audioService.getPlaylistOrder();
            }
            else {
                result = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Update the view that shows progress and total and other information
     * about the currently playing track.
     */
    private void updatePlaybackUi() {
        // Looked up on each call because onStop clears the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Controls are live only when this screen's playlist is the one the service holds;
            // otherwise the else branch resets them to the no-track state.
            if ((audioService != null) && (isPlayingPlaylist())) {
                int seekPosition;

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the shown text only when nothing or the
                    // no_track placeholder is shown, so an error or now-playing text set by a
                    // broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    seekPosition = audioService.getPosition();
                    // -1 from getPosition or getDuration is treated as unknown and shown as 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    seekPosition = audioService.getDuration();
                    if (seekPosition != -1) {
                        setTotalTimeText(TimeFormat.format(seekPosition));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the one-second polling in progressUpdater, which reschedules
                        // itself only while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each call. Only user drags seek, and only while
                // this playlist is playing; the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseVisibility(isPlaying);
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Rows are redrawn so none of them still shows a playing or paused state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the elapsed-time blink and leaves that view visible. Nothing happens before the view
     * has been looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Makes index the playlist's current track, hands the playlist to the service and sends a play
     * intent for that index. If the adapter yields no item, the current index still changes but
     * nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Auto-play is switched off because this intent names the track to play.
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.velbeRen.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Cleared so the next title update looks the view up again.
            trackTitleView = null;

            // Without a bound service, the bind is made with the play intent and
            // onServiceConnected refreshes the UI; with one, the UI is refreshed now.
            if (! serviceBound) {
                serviceBindPending = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Builds the screen: controls, list, restored state, then the playlist source. It ends with
     * the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio474422_activity_title);
        // The music controls bar is inflated into its stub; NO_ID leaves the inflated root with
        // the id from its own layout, and a failed inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, which lets it skip a full layout pass.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTheme == -1) {
            appTheme = AppUtils.getIndex(this);
        }

        // True when the info dialog was open or a fetch was in progress before recreation; either
        // way the playlist is loaded with a zero maximum age.
        boolean hasTrackInfoTask;
        if (savedInstanceState != null) {
            hasTrackInfoTask = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasTrackInfoTask;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasTrackInfoTask = true;
            }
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            hasTrackInfoTask = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading or expanding, an expandable playlist is loaded
        // from the saved file, and any other playlist is built here at once from the track arrays.
        if ((! Audio474422_PlaylistManager.isLoadingOrExpanding(this))) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio474422_track_types, R.array.Audio474422_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;

                // Example: a normal start accepts a saved file up to 86400000 ms, one day, old;
                // with the info dialog open or pending, 0 is passed instead.
                if (! showingTrackInfo && ! hasTrackInfoTask) {
                    maxAge = 86400000L;
                }
                else {
                    maxAge = 0L;
                }
                loadPlaylistIfStale(maxAge);
            }
            else {
                // Build the playlist from the track arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Audio474422/playlist_3";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio474422_track_files,
                        R.array.Audio474422_track_titles,
                        R.array.Audio474422_track_descriptions, R.array.Audio474422_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.order = getEffectiveShuffleMode();
                tracks.repeatMode = getEffectiveRepeatMode();
                tracks.className = this.getClass().getName();
                this.playlist = tracks.build();
                // The playlist exists now, so the list can be filled and any auto-play handled
                // right away.
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy, a fresh start works out expandability here, and a
            // recreation keeps the value read from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio474422_track_types, R.array.Audio474422_track_files);
            }

            // The result broadcast arrives after onStart registers the receiver, which then stops
            // this animation.
            if (Audio474422_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Polls the service once a second while it plays. It stops when playback stops, when the
     * service is gone, or when onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPosition = audioService.getPosition();

                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * On connection, the screen updates, then reconciles its playlist with the service's and runs
     * any pending auto-play. serviceBindPending stays set so onStop knows to unbind.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((AudioBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // A paused service makes the elapsed time blink straight away, as the Paused broadcast
            // would.
            if ((audioService != null) && isPlayingPlaylist()
                    && (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // When the service holds the same list, this screen adopts the service's instance;
                // when it holds none or an empty one, it receives this screen's list. A different
                // non-empty list is left playing untouched.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Lists are the same
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Service has no playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play runs here when refreshPlaylistView ran before the service connected.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection, the cache service is pointed at the shared "audio_cache.dat" file and given
     * this screen's own cache file name to merge into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((AudioBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio474422_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * While playback is paused, each tick flips the elapsed-time view between visible and
     * invisible, so the position flashes; stopTitleBlink ends the blink with the view visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands this playlist to the service and starts at its current index, or at 0 with no
        // playlist; PLAYER_TYPE 0 matches the bind intent in onStart.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.velbeRen.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.velbeRen.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // If this playlist is the one playing, the service moves to the other track; otherwise
            // only the selection moves and the rows are redrawn.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE.
            if (getEffectiveShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with its
            // own toast.
            switch (getEffectiveRepeatMode()) {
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
     * Handle item selection of context menu items here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        // The item id is the row position, because populateContextMenu adds each entry with
        // position as its id; the group id chooses the action. An id of -1 goes to the superclass.
        int id = item.getItemId();

        if (id == -1) {
            result = super.onContextItemSelected(item);
        }
        else {
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(id);

                        if (infoItem != null) {
                            // The progress dialog's prepare step, onPrepareDialog(3), starts the
                            // fetch for this item.
                            pendingItem = infoItem;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Setting a sound needs write settings first and then storage; the first
                        // stage, when needed, passes on to the second once it is granted.
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, id);
                        }
                        else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    result = true;
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, id);
                        }
                        else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    result = true;
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, id);
                        }
                        else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    result = true;
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem infoItem = playlist.getItem(id);

                            if (infoItem != null) {
                                String text = getNowPlayingText(infoItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appTheme));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(id);

                        if ((infoItem != null) && (infoItem.isDownloadable()) && (! infoItem.stream.isLive())) {
                            // Distinct request codes keep this PendingIntent from matching an
                            // earlier one with equal action and component, which would otherwise
                            // be reused with the earlier extras.
                            int pendingIntentId = IdGenerator.next();
                            Playlist downloadPlaylist = playlist;
                            String trackTitle = infoItem.title;

                            // The play intent is fired by the cache service once the download
                            // finishes. It carries the track index, the playlist id and manager
                            // prefix, the title, and a second PendingIntent that starts the
                            // playlist manager's load of the saved file.
                            Intent origPlayIntent = new Intent("com.velbeRen.audio.action.PLAY", null, this,
                                    AudioService.class);
                            origPlayIntent.putExtra("com.velbeRen.extra.TRACK_INDEX", id);
                            origPlayIntent.putExtra("com.velbeRen.extra.PLAYER_TYPE", 0);
                            if (downloadPlaylist != null) {
                                origPlayIntent.putExtra("com.velbeRen.extra.PLAYLIST_ID", downloadPlaylist.id);
                            }
                            origPlayIntent.putExtra("com.velbeRen.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio474422_PlaylistManager.getPrefix());
                            if (trackTitle != null && (! trackTitle.isEmpty())) {
                                origPlayIntent.putExtra("com.velbeRen.extra.TITLE", trackTitle);
                            }

                            Intent origPlaylistLoadIntent = Audio474422_PlaylistManager.createLoadIntent(this, "Audio474422_playlist.json");
                            origPlayIntent.putExtra("com.velbeRen.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), origPlaylistLoadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId,
                                    origPlayIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound, the download is requested
                                // directly; otherwise the cache service is started with a DOWNLOAD
                                // intent carrying the same auto-play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(infoItem.url, false, true, pendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.velbeRen.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.velbeRen.extra.FROM_URI",
                                            infoItem.url);
                                    downloadIntent.putExtra("com.velbeRen.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.velbeRen.extra.AUTOPLAY_INTENT",
                                            pendingIntent);

                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    result = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(id);

                        if ((infoItem != null) && (infoItem.isDownloadable()) && (! infoItem.stream.isLive())) {
                            // Downloads without auto-play, through the bound service or, when
                            // unbound, a start intent.
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.velbeRen.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.velbeRen.extra.FROM_URI",
                                        infoItem.url);
                                cacheIntent.putExtra("com.velbeRen.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            else {
                                cacheService.requestDownload(infoItem.url);
                            }
                        }
                    }
                    result = true;
                    break;
                case 13:
                    // Cancelling needs the bound cache service; when it is not bound, nothing is
                    // done.
                    if (playlist != null && (cacheService != null)) {
                        AudioItem infoItem = playlist.getItem(id);

                        if (infoItem != null) {
                            cacheService.cancelDownload(infoItem.url);
                        }
                    }
                    result = true;
                    break;
                case 14:
                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 16:
                {
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing.
                    boolean currentTrackSelected =
                            (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
                                    (playlist.isCurrentIndex(id));

                    if (currentTrackSelected) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                result = true;
                break;
                case 17:
                {
                    boolean currentTrackSelected =
                            (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
                                    (playlist.isCurrentIndex(id));

                    if (currentTrackSelected) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                result = true;
                break;
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;

                        // On the playing track, playback restarts from position 0 and the cache
                        // priority is reset; on another track, only the priority is reset, and
                        // only with the cache service bound. Rows are redrawn when something
                        // changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemPriority(playlist.getUrl(id), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemPriority(playlist.getUrl(id), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(id);

                        if (infoItem != null) {
                            // Deletes the cached copy through the bound service, or through a
                            // DELETE start intent when unbound.
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.velbeRen.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.velbeRen.extra.FROM_URI",
                                        infoItem.url);
                                startService(cacheIntent);
                            }
                            else {
                                cacheService.deleteCache(infoItem.url);
                            }
                        }
                    }
                    result = true;
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }

        return result;
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing and its view exists;
        // otherwise no offset is written and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollV = trackInfoView.findViewById(R.id.scrollview);
                if (scrollV != null) {
                    trackInfoScrollY = scrollV.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        // The list position is saved on each pause, so restoreListPosition can scroll back to it.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 50 is the return from the system write settings screen. If the permission is
            // now granted, the remembered action moves on to the storage stage; otherwise it is
            // dropped.
            case 50:
                if (canWriteSettings()) {
                    // Permission granted in the settings screen; continue with the pending action
                    if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                        ensureStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the action types sent by ensureStoragePermission, each mapped
        // back to its sound type. The pending action is cleared after any result, even an
        // unrelated one.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio474422_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Gives the possible parent activities of this one, in order
     * of preference.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Handles the audio service's local broadcasts and ignores all of them unless this screen's
     * playlist is the one playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context mediaContext, Intent intent) {
            final String action = intent.getAction();

            // Only update the views while this playlist is the one playing
            boolean playingPlaylist = isPlayingPlaylist();

            if (! playingPlaylist) {
                return;
            }

            if ("com.velbeRen.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.velbeRen.extra.STATE");
                intent.getIntExtra("com.velbeRen.extra.PLAYER_TYPE", 0);

                // valueOf throws when the state extra is missing or not a PlayerState name.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Preparing shows pause at once and resets the time to 0:00 before playback
                    // actually starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar may not be cached yet, for example when this broadcast
                        // arrives before updatePlaybackUi has run since onStart.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopTitleBlink();

                        // Clear the title so that a buffering message does not linger
                        if ((statusText != null) &&
                                (! statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after each state change so the current track shows the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velbeRen.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.velbeRen.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.velbeRen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Example: an empty or missing text shows the no_track placeholder; a real text is
                // blanked while the service is stopped and a non-placeholder title is showing.
                String text = intent.getStringExtra("com.velbeRen.extra.NOW_PLAYING_TEXT");

                if ((text != null) && (text.length() != 0)) {
                    // Clear the title when stopped so that a buffering message does not linger
                    if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)
                            && (statusText != null)
                            && (! statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.velbeRen.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.velbeRen.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the title unchanged.
                final String error = intent.getStringExtra("com.velbeRen.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * In the background, reconciles each cache record with its file on disk and with the current
     * playback state. It returns true when any record changed, so onPostExecute redraws the rows.
     * host must point at the activity before execute is called.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio474422 host;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;

            if ((host.playlist != null) && (host.cacheService != null)) {
                boolean storageMounted = CachePolicy.isCacheEnabled();
                boolean startDownloads = CachePolicy.isDownloadAllowed();

                if (host.audioService != null) {
                    boolean trackIsPlaying = host.playlist.isSameAs(host.audioService.getPlaylist());
                    // When another playlist is playing, the empty item stands in as current, so
                    // the per-track comparison uses it instead of the service's item.
                    AudioItem currentItem = trackIsPlaying ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = host.playlist.size();

                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = host.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.url;
                        boolean matchesCurrentItem = item.isSameAs(currentItem);

                        if (host.cacheService.isDownloaded(url)) {
                            CacheItem cacheItem = host.cacheService.getCacheItem(url);

                            // A flagged record whose file is missing, or whose storage is
                            // disabled, loses its flag; an unflagged DOWNLOADED record is flagged
                            // when its file exists and reset to NONE when it does not.
                            if (cacheItem.flagged) {
                                boolean okayLocation = (storageMounted && (host.cacheService != null) &&
                                        (cacheItem.path != null) &&
                                        (cacheItem.path.length() > 0) &&
                                        ((new File(host.cacheService.getCachedPath(cacheItem.path))).exists()));

                                if (! okayLocation) {
                                    host.cacheService.setItemFlag(url, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean okayLocation = (storageMounted && (host.cacheService != null) &&
                                        (cacheItem.path != null) &&
                                        (cacheItem.path.length() > 0) &&
                                        ((new File(host.cacheService.getCachedPath(cacheItem.path))).exists()));

                                if (okayLocation) {
                                    host.cacheService.setItemFlag(url, true);
                                }
                                else {
                                    host.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued tracks are started when downloads are allowed, skipping live
                            // and non-downloadable ones. A record marked playing or streaming that
                            // is not the current track of this playing list is set back to
                            // STOPPED.
                            if ((startDownloads) && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && (! item.stream.isLive())) {
                                    host.cacheService.requestDownload(item.url);
                                }
                            }
                            else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                    && ((! trackIsPlaying) || (! matchesCurrentItem))) {
                                host.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }

                        // Reflect the state of the current track
                        if (trackIsPlaying && matchesCurrentItem) {
                            if (host.audioService.isPlaying()) {
                                if (host.audioService.isStreaming()) {
                                    host.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    host.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            }
                            else if (host.audioService.isPaused()) {
                                host.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file checks run and no playback states are
                    // touched.
                    int numTracks = host.playlist.size();

                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = host.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String url = item.url;

                        if (host.cacheService.isDownloaded(url)) {
                            CacheItem cacheItem = host.cacheService.getCacheItem(url);

                            if (cacheItem.flagged) {
                                boolean okayLocation = (storageMounted && (host.cacheService != null) &&
                                        (cacheItem.path != null) &&
                                        (cacheItem.path.length() > 0) &&
                                        ((new File(host.cacheService.getCachedPath(cacheItem.path))).exists()));

                                if (! okayLocation) {
                                    host.cacheService.setItemFlag(url, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean okayLocation = (storageMounted && (host.cacheService != null) &&
                                        (cacheItem.path != null) &&
                                        (cacheItem.path.length() > 0) &&
                                        ((new File(host.cacheService.getCachedPath(cacheItem.path))).exists()));

                                if (okayLocation) {
                                    host.cacheService.setItemFlag(url, true);
                                }
                                else {
                                    host.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            else if (host.playlist != null) {
                AudioCacheService service = host.cacheService;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object resultObject) {
            // The Boolean from doInBackground is unboxed here; rows are redrawn only when the task
            // was not cancelled and the list still exists.
            final boolean needRefresh = (Boolean) resultObject;

            if ((! isCancelled()) && (needRefresh) && (host.recyclerView != null)) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context mediaContext, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (! "com.velbeRen.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velbeRen.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts for load, expand and error results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velbeRen.Audio474422.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before the playlist field is replaced, because it compares
                // the service's list with the old one; a service holding no list also counts as
                // playing this one.
                boolean playlistPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(Audio474422.this.playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getEffectiveShuffleMode();

                Playlist list = Audio474422_PlaylistManager.getLastPlaylist();

                if (list != null) {
                    // The loaded list takes the current effective modes, so a saved file cannot
                    // override the user's shuffle and repeat choice.
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;

                    attachPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded list is written back so the file keeps the modes and state just
                    // applied.
                    savePlaylistFile();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.velbeRen.Audio474422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built again from the resources.
                expandPlaylist();
            }
            else if ("com.velbeRen.Audio474422.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the save step, since the expand request already
                // asked the manager to save the result.
                boolean playlistPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(Audio474422.this.playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getEffectiveShuffleMode();

                Playlist list = Audio474422_PlaylistManager.getLastPlaylist();

                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;

                    attachPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.velbeRen.Audio474422.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.velbeRen.Audio474422.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.velbeRen.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws on a status name that PlaylistStatus lacks; only
                    // ERROR_EXPANDING changes anything here, by stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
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

    @Override
    public void onStart() {
        super.onStart();
        // The cache service is bound while the screen is visible; its connection hands the
        // service to the list's cache sync.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with a START intent unless a bind is already made or pending.
        if ((! serviceBound) && (! serviceBindPending)) {
            serviceBindPending = true;
            Intent playIntent = new Intent("com.velbeRen.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.velbeRen.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // clears the field, so registrations never pile up. Broadcasts sent while the screen is
        // stopped reach no receiver here, and onRestart checks the manager's status instead.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velbeRen.broadcast.STATE_CHANGED");

            filter.addAction("com.velbeRen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velbeRen.broadcast.POSITION_CHANGED");
            filter.addAction("com.velbeRen.broadcast.TRACK_CHANGED");
            filter.addAction("com.velbeRen.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velbeRen.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.velbeRen.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velbeRen.Audio474422.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.velbeRen.Audio474422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velbeRen.Audio474422.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velbeRen.Audio474422.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velbeRen.Audio474422.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The controls show the service's current state as soon as the screen is visible again, if
        // it is already bound.
        updatePlaybackUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected Dialog onCreateDialog(int dialogType) {
        Dialog dialog = null;

        switch (dialogType) {
            case 2:
                // The info view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog so
                        // a new one is created next time. With no task running, the dialog simply
                        // closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogType);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogType, Dialog dialog) {
        super.onPrepareDialog(dialogType, dialog);

        switch (dialogType) {
            case 2:
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }

                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    // An empty title falls back to the track_has_no_title string.
                    view.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section, with its heading, divider and text, is shown only when its text is
                // non-empty and hidden otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll runs after the text has been laid out;
                            // scrolling earlier would be limited by the old content height.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingItem;

                if (item != null) {
                    // A live stream is queried for station info unless its URL is lastBadHtml, in
                    // which case the dialog opens at once with empty info.
                    if (item.stream.isLive()) {
                        if (isNewHtml(item.url)) {
                            pendingItem = item;

                            StreamInfoListener listener = new StreamInfoListener() {
                                @Override
                                public void onGotStreamInfo(String html, StreamInfo info) {
                                    // A null or offline result records the URL, so the next
                                    // request for it skips the query.
                                    if ((info == null) || (info.online == 0)) {
                                        lastBadHtml = item.url;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };

                            ShoutcastTask shoutcastTask = new ShoutcastTask(listener);

                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.url});
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;

                        // The callback may arrive off the UI thread; it clears the fetch fields at
                        // once and posts the dialog swap to the handler.
                        InfoTask.MetadataInfoReceiver listener = new InfoTask.MetadataInfoReceiver() {
                            @Override
                            public void gotMetadataInfo(final String title, final String album,
                                                        final String artist, final String year) {
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // Bundled assets are read through a file descriptor; example: folder
                        // "audio" and URL "a.mp3" open "audio/a.mp3", and an empty or null folder
                        // opens "a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String url = item.url;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && (! "".equals(folder))) {
                                    url = folder + "/" + url;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{
                                        getAssets().openFd(url)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio474422.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            MetadataTask task = new MetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // No pending item, for example after it was cleared, only shows the error
                    // toast; the progress dialog stays until cancelled.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Audio474422.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflate the appropriate menu from XML
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is kept as a permanent action with its icon; otherwise
        // it is removed.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists, and it also serves as the host for
        // the progress animation.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A refresh requested before the menu existed starts now
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the effective shuffle and repeat modes; a mode
        // other than ONE_TRACK or ALL_TRACKS checks repeat off.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();

            if (submenu != null) {
                Playlist.PlaylistOrder shuffleMode = getEffectiveShuffleMode();
                int menuId = (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleSubMenuItem = submenu.findItem(menuId);

                if (shuffleSubMenuItem != null) {
                    shuffleSubMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int menuId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatSubMenuItem = submenu.findItem(menuId);

                if (repeatSubMenuItem != null) {
                    repeatSubMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;

        switch (menuItem.getItemId()) {
            // The list position is saved before the playlist is rebuilt, so refreshPlaylistView
            // can scroll back to it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a playlist and are ignored without one.
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio474422.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.share:
                String text = "";

                // With a track loaded in the service, the text is "listening to" plus its title,
                // unless that title is the placeholder, followed by the URL when the item shows
                // it. Otherwise the playlist's current item is used.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();

                    if (title != null && title.length() > 0) {
                        if (! title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem item = audioService.getCurrentItem();

                    if ((item != null) && (item.showsUrl())) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }

                // Empty text falls back to "listening to" plus the app name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appTheme));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                result = true;
                break;
            default:
                break;
        }

        return result || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Builds the "listening to" text for an item. Example: title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)", followed by a space and the URL when the item shows its
     * URL. With no title the URL alone is used, and a null item gives the format with empty text.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.showsUrl()) {
                    text = ((title.length() > 0) ? (title + " ") : title) + item.url;
                }
                else {
                    text = title;
                }
            }
            else {
                String itemText = item.url;

                if ((itemText != null) &&
                        (itemText.length() > 0)) {
                    text = item.url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the same layout onCreate used.
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Called when the activity is no longer visible.
    @Override
    public void onStop() {
        super.onStop();
        // The cache service is unbound so onStart can bind it again.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && (! Audio474422_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A requested bind is undone, connected yet or not. The pending flag is cleared so the next
        // onStart binds again.
        if (serviceBindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are cleared so they are looked up again after the next start, and the
        // refresh animation is stopped with the screen.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    // Called just before the activity is destroyed.
    @Override
    public void onDestroy() {
        // Cancels any running info fetch and drops the pending item and service reference before
        // the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Broadcasts from the manager were missed while stopped, so its status is checked on
        // restart: EXPANDED triggers a fresh expand, and SAVED a load of a file up to one day old.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio474422_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
