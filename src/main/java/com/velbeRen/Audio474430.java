/*
 * Shows an audio playlist with player controls and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. The list comes from
 * Audio474430_PlaylistManager: onCreate either asks it to load or expand the list, or builds the
 * list directly from resource arrays. Its PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts then
 * replace the shared `playlist` field and hand it to the player. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes all of it, so every service call is
 * guarded by a null check. Buttons, list rows and the context menu become service intents. Setting
 * a track as a ringtone first asks for write-settings access, then for storage permission, and
 * only then starts SetRingtoneService. A track info dialog is filled by background tasks whose
 * results return through showTrackInfo.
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
 * Acts as the click listener for its own control buttons, the row-click listener for the playlist
 * adapter and the builder of each row's context menu.
 */
public class Audio474430 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	static private boolean firstLaunch = true;
	/**
	 * File name the playlist manager uses when it loads, saves and expands this screen's playlist.
	 */
	static final private String PLAYLIST_FILENAME = "Audio474430_playlist.json";
	/**
	 * Older cache index file; each time the cache service connects, it is merged into
	 * "audio_cache.dat" and deleted.
	 */
	static final private String CACHE_FILENAME = "Audio474430_cache.dat";
	/**
	 * Preferences file that holds the saved shuffle order ("PLAYLIST_MODE") and repeat mode
	 * ("REPEAT_MODE").
	 */
	static final private String PREFS_FILENAME = "com.velbeRen.AudioActivity";
	/**
	 * Marks that no ringtone, notification or alarm request is waiting for a permission result.
	 */
	static final private int REQUEST_INVALID = -1;
	/**
	 * Codes 1 to 3 serve both as runtime-permission request codes and as the selector in
	 * applySoundWithPermission, which maps each one to a RingtoneManager type.
	 */
	static final private int REQUEST_SET_RINGTONE = 1;
	static final private int REQUEST_SET_NOTIFICATION = 2;
	static final private int REQUEST_SET_ALARM = 3;
	/**
	 * Request code of the system write-settings screen; its result is handled in onActivityResult.
	 */
	static final private int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Context-menu group ids pick the action, and each menu item's id carries the track index (see
	 * populateContextMenu and onContextItemSelected).
	 */
	static final private int CONTEXT_MENU_USE_AS_RINGTONE = 1;
	static final private int CONTEXT_MENU_USE_AS_NOTIFICATION = 2;
	static final private int CONTEXT_MENU_USE_AS_ALARM = 3;
	static final private int CONTEXT_MENU_SHARE = 4;
	static final private int CONTEXT_MENU_TRACK_INFO = 6;
	static final private int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	static final private int CONTEXT_MENU_CACHE = 12;
	static final private int CONTEXT_MENU_STOP_DOWNLOAD = 13;
	static final private int CONTEXT_MENU_PAUSE = 16;
	static final private int CONTEXT_MENU_STOP = 17;
	static final private int CONTEXT_MENU_RESTART = 18;
	static final private int CONTEXT_MENU_REMOVE_FROM_CACHE = 19;
	/**
	 * Mirror of the text last put in the title view; it is saved across recreation and compared
	 * with the "no track" string to decide whether the title may be replaced.
	 */
	private String statusText = null;
	private AudioService audioService = null;
	private AudioCacheService cacheService = null;
	private AudioServiceReceiver audioReceiver = null;
	/**
	 * True once bindService has been called for playbackConnection, so bindService is called only
	 * once and onStop unbinds only once.
	 */
	private boolean bindRequested = false;
	private PlaylistManagerReceiver playlistReceiver = null;
	private SetRingtoneReceiver ringtoneReceiver = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Whether the playlist resources describe a list that the manager service must expand, rather
	 * than one built locally.
	 */
	private boolean playlistExpandable = false;
	/**
	 * Request to start track 0 once both the playlist and the service are ready;
	 * refreshPlaylistView and onServiceConnected consume it.
	 */
	private boolean autoPlayPending = false;
	private boolean retainingInstance = false;
	protected RecyclerView playlistView = null;
	protected LinearLayoutManager playlistLayoutManager = null;
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	private MenuItem refreshMenuItem = null;
	/**
	 * Set when the refresh spinner should run but the menu item does not exist yet;
	 * onCreateOptionsMenu starts the spinner when it does.
	 */
	private boolean progressPending = false;
	/**
	 * Whether the options menu keeps its refresh item; it is true only for expandable playlists.
	 */
	private boolean refreshNeeded = false;
	/**
	 * Track info dialog state. These fields are saved in onSaveInstanceState so an open dialog
	 * survives recreation.
	 */
	boolean showingTrackInfo = false;
	int trackInfoScrollY = 0;
	String trackInfoTitle = null;
	String trackInfoAlbum = null;
	String trackInfoArtist = null;
	String trackInfoYear = null;
	String trackInfoShoutcast = null;
	String trackInfoDescription = null;
	/**
	 * Item whose details are being fetched while the "getting info" dialog is up; non-null means a
	 * fetch is pending.
	 */
	AudioItem gettingTrackInfoItem = null;
	InfoTask trackInfoTask = null;
	/**
	 * URL compared by isNewTrackUrl; a live item whose URL equals it skips the stream-info
	 * request.
	 */
	volatile String lastBadHtml = null;
	private View trackInfoView = null;
	private int toolbarColor;
	/**
	 * -1 means not yet chosen; onCreate fills it from AppUtils.getIndex.
	 */
	int accentColor = -1;
	/**
	 * Request and track index held across the asynchronous permission dialogs, so the chosen
	 * action resumes after the user answers.
	 */
	private int pendingRequestCode = REQUEST_INVALID;
	private int pendingTrackIndex = -1;
	private Playlist playlist = null;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting colours for the controls; applyThemeColors replaces them from the toolbar theme or
	 * from the toolbar swatch.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private boolean serviceBound = false;
	private boolean cacheBound = false;
	/**
	 * Feature switches. They decide which context-menu entries are added and whether the share
	 * action is shown.
	 */
	private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true,
			shareActionEnabled = true;
	private final Handler handler = new Handler();
	/**
	 * Display rotation read once in onCreate.
	 */
	private int displayRotation = -1;
	private SeekBar seekBar = null;
	private TextView currentTimeView = null, totalTimeView = null, trackTitleView = null;
	private ImageButton playButton = null, pauseButton = null;
	/**
	 * Track to start automatically, taken from the launching intent's "AutoPlayTrack" extra; -1
	 * means none.
	 */
	private int autoPlayTrack = -1;
	private CacheController pendingLoader = null;
	private boolean blinkVisible = false;

	static final private String KEY_LIST_INDEX = "listIndex";

	/**
	 * Builds the share text for an item. The title is followed by whichever of artist, album and
	 * year exist, in parentheses, and then the URL when the item shows it. For example, title
	 * "Song", artist "A", no album and year "2000" give "Song (A, 2000)". The result is always
	 * wrapped in the listening_to resource string.
	 */
	private String buildListeningText(AudioItem item) {
		String toPlay = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Parentheses appear only when at least one metadata field is present; a bare
				// title is used as it is.
				if (hasArtist || hasAlbum || hasYear) {
					toPlay = title + " ";
					toPlay += "(";
					// With an artist, album and year follow it after commas; without one, the
					// first field present opens the parentheses with no leading comma.
					if (hasArtist) {
						toPlay += artist;
						if (hasAlbum) {
							toPlay += ", " + album;
						}
						if (hasYear) {
							toPlay += ", " + year;
						}
					} else {
						if (hasAlbum) {
							toPlay += album;
							if (hasYear) {
								toPlay += ", " + year;
							}
						} else if (hasYear) {
							toPlay += year;
						}
					}
					toPlay += ")";
				} else {
					toPlay = title;
				}
				// The URL is appended after the title text with a single space between them.
				if (item.showsUrl()) {
					if (toPlay.length() > 0) {
						toPlay += " ";
					}
					toPlay += item.url;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					toPlay = item.url;
				}
			}
		}
		String message = getString(R.string.listening_to, toPlay);
		return message;
	}

	/**
	 * Second step of the ringtone, notification or alarm chain, reached once write-settings access
	 * is available. It stores the request first so the permission callbacks can resume it. With
	 * storage permission already granted, it starts SetRingtoneService at once and clears the
	 * pending state. Otherwise it asks the user, and onRequestPermissionsResult finishes the
	 * request.
	 */
	private void applySoundWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, the explanation dialog comes first; OK
			// sends the real permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							String[] permissions = new String[] {
									android.Manifest.permission.WRITE_EXTERNAL_STORAGE, };
							// The stored request code is reused as the permission request code, so
							// onRequestPermissionsResult can tell ringtone, notification and alarm
							// apart.
							ActivityCompat.requestPermissions(Audio474430.this, permissions,
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Declining or cancelling the explanation drops the pending request,
							// so a later callback cannot act on it.
							pendingRequestCode = REQUEST_INVALID;
							pendingTrackIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = REQUEST_INVALID;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(message, listener, cancelListener);
			} else {
				String[] permissions = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE, };
				// The request code given here comes back in onRequestPermissionsResult, where it
				// selects the sound type.
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}
		} else {
			// Permission is already held, so the action runs now. Codes other than 1 to 3 do
			// nothing.
			switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = REQUEST_INVALID;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Background reconciliation between the cache service's per-URL records, the cached files on
	 * disk and what the player is doing. It returns a Boolean saying whether any record changed,
	 * and onPostExecute then redraws the list. The activity field must be set before the task
	 * runs, because it is used without a null check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio474430 activity = null;

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// When caching is disabled, processAutoCache is false and every fileExists check
				// below is false. Flagged entries are then unflagged and DOWNLOADED entries reset
				// to NONE.
				final boolean processAutoCache = CachePolicy.isCacheEnabled();
				final boolean processCacheQueue = CachePolicy.isDownloadAllowed();
				if (activity.audioService != null) {
					// The current item counts only when the service is playing this screen's
					// playlist; otherwise the empty item matches no row.
					boolean matchesService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = matchesService ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize; ++i) {
						// Checked once per item, so cancel(true) in onStop stops the loop between
						// items.
						if (isCancelled()) {
							break;
						}
						AudioItem aItem = activity.playlist.getItem(i);
						if (aItem != null) {
							String fromUri = aItem.url;
							boolean isSameAsCurrentItem = aItem.isSameAs(currentItem);
							if (activity.cacheService.isDownloaded(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
								// A flagged entry whose file is gone loses its flag.
								if (cacheItem.flagged) {
									boolean fileExists = processAutoCache && activity.cachedFileExists(cacheItem.path);
									if (!fileExists) {
										activity.cacheService.setItemFlag(fromUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = processAutoCache && activity.cachedFileExists(cacheItem.path);
									if (fileExists) {
										activity.cacheService.setItemFlag(fromUri, true);
									} else {
										activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries are requested again only when downloads are
								// allowed, and only for downloadable items that are not live
								// streams.
								if (processCacheQueue && cacheState == CacheItem.CacheState.QUEUED) {
									if (aItem.isDownloadable() && !aItem.stream.isLive()) {
										activity.cacheService.requestDownload(aItem.url);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									if (!matchesService || !isSameAsCurrentItem) {
										activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The row the service is on takes its state from the service:
							// STREAMING or PLAYING while playing, PAUSED when paused. A stopped
							// service leaves the record alone.
							if (matchesService && isSameAsCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the player, only the file and flag reconciliation runs. The continue
					// statements skip setting `changed` for entries that needed no update.
					final int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem aItem = activity.playlist.getItem(i);
						if (aItem != null) {
							String fromUri = aItem.url;
							if (activity.cacheService.isDownloaded(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
								if (cacheItem.flagged) {
									boolean fileExists = processAutoCache && activity.cachedFileExists(cacheItem.path);
									if (!fileExists) {
										activity.cacheService.setItemFlag(fromUri, false);
									} else {
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = processAutoCache && activity.cachedFileExists(cacheItem.path);
									if (fileExists) {
										activity.cacheService.setItemFlag(fromUri, true);
									} else {
										activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object resultObject) {
			Boolean rv = (Boolean)resultObject;
			// A cancelled task, or a pass that changed nothing, leaves the list as it is.
			if (!isCancelled()) {
				if (rv) {
					if (activity.playlistView != null) {
						RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Resolves the stored name to a full path through the cache service. Returns false when the
	 * service is not bound or the name is null or empty.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Final step of the track info flow, called by the stream-info and metadata task listeners. It
	 * clears the task bookkeeping and posts the dialog work to the main-thread handler. There it
	 * closes the progress dialog, builds the title and stream-status text, resets the tag fields
	 * and opens the TRACK_INFO dialog.
	 */
	void showTrackInfo(AudioItem currentItem, StreamInfo info) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			final AudioItem item = currentItem;
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DialogCode.GETTING_TRACK_INFO);
					String shoutcastInfo = "";
					// Stream details are shown only for a real result. An empty result leaves the
					// stream section blank, and onPrepareDialogCommon then hides it.
					if (info != null && info != StreamInfo.empty()) {
						String newline = System.getProperty("line.separator");

						// With a stream name, the title becomes the item title, two line breaks
						// and the name; for example "Song", "", "Station".
						trackInfoTitle = (info.getName().length() > 0) ? item.title + newline + newline + info.getName() : item.title;

						shoutcastInfo = getString(info.online != 0 ? R.string.metadata_status_online :
							R.string.metadata_status_offline);
						shoutcastInfo += newline +
								getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners);
						shoutcastInfo += newline +
								getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcastInfo += newline +
								getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcastInfo += newline +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					// The tag fields are cleared here; the metadata listener fills them afterwards
					// and reopens the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A newly opened dialog starts scrolled to the top; only a recreated dialog
					// restores a saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DialogCode.TRACK_INFO);
					isNewTrackUrl(item.url);
				}
			});
		}
	}

	/**
	 * Colours the shuffle indicator: the secondary colour for SEQUENTIAL and the primary colour
	 * for SHUFFLE. Only the SEQUENTIAL branch sets the drawable, so SHUFFLE keeps whatever
	 * drawable the view already has.
	 */
	private void updateShuffleIcon(Playlist.PlaylistOrder playlistMode) {
		int accentColor = secondaryColor;
		int monoColor = primaryColor;
		int sourceColor = accentColor;
		ImageButton shuffleMode = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleMode != null) {
			switch (playlistMode) {
				default:
				case SEQUENTIAL: {
					shuffleMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					sourceColor = accentColor;
					shuffleMode.setColorFilter(sourceColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					sourceColor = monoColor;
					shuffleMode.setColorFilter(sourceColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies a shuffle order to the local playlist and to the one the service holds. It then
	 * updates the indicator, saves the order under "PLAYLIST_MODE" (which getPlaylistMode reads
	 * first) and shows the optional message.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder playlistOrder, String message) {
		if (playlist != null) {
			playlist.order = playlistOrder;
			if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				audioPlaylist.order = playlistOrder;
				if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE) {
					if (playlist != null) {
						// The service's copy is shuffled only when its order differs from the
						// local list's. When both are the same object, which onServiceConnected
						// can arrange, it has already been shuffled above.
						if (!audioPlaylist.sameOrderAs(playlist)) {
							audioPlaylist.shuffle();
						}
					} else {
						audioPlaylist.shuffle();
					}
				}
			}
		}
		updateShuffleIcon(playlistOrder);
		SharedPreferences settings = getAudioPrefs();
		if (settings != null) {
			SharedPreferences.Editor settingsEdit = settings.edit();
			if (settingsEdit != null) {
				settingsEdit.putString("PLAYLIST_MODE", playlistOrder.name());
				settingsEdit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Chooses the repeat icon and colour: OFF uses the plain icon in the secondary colour;
	 * ONE_TRACK uses the single-repeat icon and ALL_TRACKS the plain icon, both in the primary
	 * colour. The filter applied after the switch sets the final colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		int accentColor = secondaryColor;
		int monoColor = primaryColor;
		int sourceColor = accentColor;
		ImageView repeatModeView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatModeView != null) {
			switch (repeatMode) {
			case OFF:
			default:
				repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				sourceColor = accentColor;
				break;
			case ONE_TRACK:
				repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				sourceColor = monoColor;
				break;
				case ALL_TRACKS: {
					repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int colorPrimary = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
					repeatModeView.setColorFilter(colorPrimary);
					sourceColor = monoColor;
					break;
				}
			}
			repeatModeView.setColorFilter(sourceColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the repeat mode on the service and on the local playlist, updates the icon, saves the
	 * mode under "REPEAT_MODE" and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences settings = getAudioPrefs();
		if (settings != null) {
			SharedPreferences.Editor settingsEdit = settings.edit();
			if (settingsEdit != null) {
				settingsEdit.putString("REPEAT_MODE", repeatMode.name());
				settingsEdit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the `which` argument; the cancel
	 * listener handles back presses and touches outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * The pause button is shown, and play hidden, only when the caller says the player is playing
	 * and the service holds this screen's playlist. The buttons are looked up the first time they
	 * are needed.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean rv = false;
		if (isPlaying && isPlayingCurrentPlaylist()) {
			rv = true;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (rv) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (rv) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Registered in onStart for the two result actions that SetRingtoneService broadcasts.
	 */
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
	 * True for a non-null URL that differs from lastBadHtml. The dialog code uses it to decide
	 * whether to query a live stream.
	 */
	private boolean isNewTrackUrl(String url) {
		boolean rv = (url != null && !url.equals(lastBadHtml));
		return rv;
	}

	/**
	 * First step of the sound-setting chain when the app may not change system settings. It stores
	 * the request, then explains the need in a dialog. OK opens the system screen for this
	 * package, and onActivityResult resumes the request through applySoundWithPermission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
							Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							permissionIntent.setData(Uri.parse("package:com.velbeRen"));
							startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = REQUEST_INVALID;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = REQUEST_INVALID;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * One Toast instance is reused, so a new message replaces the one showing instead of queueing
	 * behind it. Null or empty messages are ignored.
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

	/**
	 * Colours the player controls. A primaryColor of -1 means the colour is taken from the toolbar
	 * theme's text colour; if that theme attribute is unset, the previous primaryColor stays. The
	 * secondary colour falls back to the primary one and is used for the shuffle and repeat
	 * indicators.
	 */
	private void applyThemeColors(int primaryColor) {
		if (primaryColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.primaryColor = primaryColor;
			}
		} else {
			this.primaryColor = primaryColor;
		}
		secondaryColor = this.primaryColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.primaryColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.primaryColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleMode = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleMode != null) {
			shuffleMode.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatMode = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatMode != null) {
			repeatMode.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Last checks before handing a track to SetRingtoneService. External storage must be mounted,
	 * the index must be valid and the item must not be a live stream. A ringtone also needs a
	 * phone-capable device. Each failure shows a long toast and starts nothing.
	 */
	private void startSetRingtone(int trackIndex, int soundType) {
		boolean isMounted = isExternalStorageMounted();
		if (!isMounted) {
			String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item != null) {
				if (item.stream.isLive()) {
					String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					return;
				}
				boolean isCellular = isCellularAvailable();
				// Only the ringtone type needs phone capability; notification and alarm sounds are
				// allowed on any device.
				if (!isCellular) {
					if (soundType == RingtoneManager.TYPE_RINGTONE) {
						int messageResId = R.string.unable_to_set_ringtone_on_wifi;
						Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
						return;
					}
				}
				Intent setRingtoneIntent =
						new Intent(this, SetRingtoneService.class);
				// The service receives the item itself, the playlist folder used to find asset
				// files, and the RingtoneManager type.
				setRingtoneIntent.putExtra("com.velbeRen.SetRingtoneService.AUDIO_ITEM", item);
				setRingtoneIntent.putExtra("com.velbeRen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtoneIntent.putExtra("com.velbeRen.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(setRingtoneIntent);
			} else {
				int messageResId = R.string.error_could_not_get_selected_item;
				Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
			}
		} else {
			int messageResId = R.string.error_no_playlist;
			Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The total-time view is looked up once and then reused.
	 */
	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Makes trackIndex current in the local playlist and checks that the adapter has an item
	 * there. It then hands the playlist to the service and sends a play intent with the index.
	 * Nothing is played while the service is not bound.
	 */
	private void playTrack(int trackIndex) {
		boolean isValid = false;
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// playlistView is set in onCreate and is assumed non-null here.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem currentItem =
				playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null;
		if (currentItem != null) {
			isValid = true;
		}
		if (isValid) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// startIndex 0 and autoplay off stop the service from choosing its own starting
				// track; the intent's TRACK_INDEX decides.
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent playIntent =
					new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				playIntent.putExtra("com.velbeRen.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);
				// Clearing the cached title view makes the next setTrackTitle look it up again.
				trackTitleView = null;
				// If the connection was lost, binding again lets onServiceConnected redraw the
				// controls; otherwise they are redrawn now.
				if (!serviceBound) {
					bindRequested = true;
					int flags = Context.BIND_AUTO_CREATE;
					bindService(playIntent, playbackConnection, flags);
				} else {
					updatePlayerViews();
				}
			}
		}
	}

	/**
	 * The current-time view is looked up once and then reused.
	 */
	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Turns a RingtoneManager type into its display name for error messages. Any other type throws
	 * IllegalArgumentException.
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
			default: {
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
			}
		}
		return getString(resId);
	}

	/**
	 * Keeps the text in statusText, so it can be saved in instance state and compared, as well as
	 * showing it.
	 */
	private void setTrackTitle(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays and save it to
	 * PLAYLIST_FILENAME. An expander carrying the saved order and repeat mode goes in the
	 * manager's static loaded-playlist slot first. The reply is a PLAYLIST_EXPANDED or ERROR
	 * broadcast handled by PlaylistManagerReceiver, which stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.velbeRen.Audio474430.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio474430_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		// The same key is used in onCreate's direct build, so both routes describe one playlist.
		expander.key = "Audio474430/playlist_5";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.order = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio474430_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.velbeRen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio474430_track_files);
		intent.putExtra("com.velbeRen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio474430_track_titles);
		intent.putExtra("com.velbeRen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio474430_track_descriptions);
		intent.putExtra("com.velbeRen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio474430_track_types);
		intent.putExtra("com.velbeRen.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.velbeRen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Attaches the current playlist to the list, creating the adapter on first use, and restores
	 * the saved scroll position. It then runs any pending autoplay: autoPlayTrack wins over
	 * autoPlayPending. Playback starts only if the service is stopped, or paused on a different
	 * playlist, and both requests are cleared either way.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}
		RecyclerView.Adapter adapter = playlistView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio474430);
			playlistView.setAdapter(adapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		// Without a bound service, pending autoplay requests are kept for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean matchesService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matchesService)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean matchesService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matchesService)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Returns the saved repeat mode. loadSavedRepeatMode turns a missing key into OFF, so the
	 * fallbacks below apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup for the shuffle order: saved value first, then the playlist, then the service,
	 * then SEQUENTIAL.
	 */
	private Playlist.PlaylistOrder getPlaylistMode() {
		Playlist.PlaylistOrder playlistOrder = loadSavedPlaylistMode();
		if (playlistOrder == null) {
			if (playlist != null) {
				playlistOrder = playlist.order;
			} else if (audioService != null) {
				playlistOrder = audioService.getPlaylistOrder();
			} else {
				playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return playlistOrder;
	}

	/**
	 * Private preferences file shared by the repeat and shuffle settings.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
	}

	/**
	 * Reads "REPEAT_MODE" with OFF as the default. A stored string that is not an enum name makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		String defaultValue = Playlist.RepeatMode.OFF.name();
		Playlist.RepeatMode playlistMode = null;
		SharedPreferences settings = getAudioPrefs();
		if (settings != null) {
			String value = settings.getString("REPEAT_MODE", defaultValue);
			playlistMode = Playlist.RepeatMode.valueOf(value);
		}
		return playlistMode;
	}

	/**
	 * Reads "PLAYLIST_MODE" with SEQUENTIAL as the default, with the same valueOf rule.
	 */
	private Playlist.PlaylistOrder loadSavedPlaylistMode() {
		String defaultValue = Playlist.PlaylistOrder.SEQUENTIAL.name();
		Playlist.PlaylistOrder playlistMode = null;
		SharedPreferences settings = getAudioPrefs();
		if (settings != null) {
			String value = settings.getString("PLAYLIST_MODE", defaultValue);
			playlistMode = Playlist.PlaylistOrder.valueOf(value);
		}
		return playlistMode;
	}

	/**
	 * Scrolls the list to the index saved by saveScrollPosition, or to 0 if none was saved. The
	 * index is kept in this activity's own preferences, not the audio preferences file.
	 */
	private void restoreScrollPosition() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt(KEY_LIST_INDEX, 0);
			if (playlistLayoutManager != null) {
				playlistLayoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, together with the playlist's player state and current
	 * track, in the activity preferences.
	 */
	private void saveScrollPosition() {
		LinearLayoutManager linearLayoutManager =
				playlistLayoutManager != null ? playlistLayoutManager : null;
		if (linearLayoutManager != null) {
			int listIndex = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example when the list is empty or no row is fully visible, is saved
			// as 0.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, listIndex);
					if (playlist != null) {
						String playerState = playlist.playerState.name();
						editor.putString("playerState", playerState);
						int currentIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Playback connection. On connect it stores the service, redraws the controls and blinks the
	 * time if playback is paused. It then makes the activity and the service share one playlist
	 * and finally runs any pending autoplay.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service; if the reference is empty,
			// audioService is null and the guarded branches below are skipped.
			audioService = (AudioService) ((AudioBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlayerViews();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					startTimeBlink();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already holds a non-empty playlist equal to this one, the
					// activity adopts the service's instance. Current index and order changes are
					// then seen by both sides.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// A service with no playlist, or an empty one, receives this screen's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A specific autoplay track wins over the generic request to start track 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last value until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Handles the control buttons. Play, pause and stop become service intents. Prev and next go
	 * to the service only while it plays this screen's playlist; otherwise they just move the
	 * local current index. Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent =
						new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					// Play resumes from the playlist's current index, or from 0 with no playlist.
					int position = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.velbeRen.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.velbeRen.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent =
						new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent =
						new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent =
						new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					// With the service on another playlist, or unbound, only the highlighted row
					// moves; nothing is played.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent =
						new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the saved order, so it follows what getPlaylistMode reports
				// rather than the service's current state.
				Playlist.PlaylistOrder order = getPlaylistMode();
				if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Context-menu actions. The item id is the row's track index, set in populateContextMenu, and
	 * the group id selects the action. Returns true for handled groups; an id of -1 and unknown
	 * groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			case CONTEXT_MENU_TRACK_INFO: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Storing the item before showDialog is required: onPrepareDialogCommon
						// reads it to start the fetch.
						gettingTrackInfoItem = audioItem;
						showDialog(DialogCode.GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case CONTEXT_MENU_USE_AS_RINGTONE: {
				if (ringtoneEnabled) {
					// Without write-settings access the chain starts at the system settings
					// screen; with it, it goes straight to the storage-permission step.
					if (canWriteSettings()) {
						applySoundWithPermission(REQUEST_SET_RINGTONE, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
					}
				}
				break;
			}
			case CONTEXT_MENU_USE_AS_NOTIFICATION: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(REQUEST_SET_NOTIFICATION, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, trackIndex);
					}
				}
				break;
			}
			case CONTEXT_MENU_USE_AS_ALARM: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(REQUEST_SET_ALARM, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_ALARM, trackIndex);
					}
				}
				break;
			}
			case CONTEXT_MENU_SHARE: {
				if (shareEnabled) {
					Intent intent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null) {
							// The share text comes from the row's item, in the same format as the
							// toolbar share action.
							String toPlay = buildListeningText(audioItem);
							if (toPlay.length() == 0) {
								String name = AppUtils.getAppName(this, accentColor);
								toPlay = getString(R.string.listening_to, name);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, toPlay);
						} else {
							int messageResId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
						}
					} else {
						int messageResId = R.string.error_no_playlist;
						Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			// Download-then-play for a downloadable, non-live item. It builds a PendingIntent that
			// starts AudioService on this track, with a second PendingIntent the service can use
			// to reload the saved playlist. The cache service fires it when the download finishes.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
						// Request codes come from IdGenerator so different tracks get separate
						// PendingIntents rather than one that replaces the other's extras.
						int requestCode = IdGenerator.next();
						Playlist playlist = this.playlist;
						String title = audioItem.title;
						Intent playIntent =
							new Intent("com.velbeRen.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.velbeRen.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.velbeRen.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.velbeRen.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.velbeRen.extra.PLAYLIST_MANAGER_PREFIX",
								Audio474430_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.velbeRen.extra.TITLE", title);
						}
						Intent loadIntent = Audio474430_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.velbeRen.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// With the cache service bound the download is requested directly;
							// otherwise the service is started with the same URL, the autoplay
							// flag and the autoplay intent as extras.
							if (cacheService != null) {
								cacheService.download(audioItem.url, false, true, pendingIntent);
							} else {
								Intent downloadIntent =
									new Intent("com.velbeRen.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.velbeRen.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.velbeRen.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.velbeRen.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Queues a download without autoplay, either through the bound cache service or by
			// starting it with a DOWNLOAD intent.
			case CONTEXT_MENU_CACHE: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
						if (cacheService == null) {
							Intent cacheIntent =
								new Intent("com.velbeRen.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
							cacheIntent.putExtra("com.velbeRen.extra.FROM_URI", audioItem.url);
							cacheIntent.putExtra("com.velbeRen.extra.AUTOPLAY", false);
							startService(cacheIntent);
						} else {
							cacheService.requestDownload(audioItem.url);
						}
					}
				}
				break;
			}
			// Cancelling a download needs the bound cache service; without it the choice does
			// nothing.
			case CONTEXT_MENU_STOP_DOWNLOAD: {
				if (this.playlist != null) {
					if (cacheService != null) {
						AudioItem audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}
				}
				break;
			}
			// play the selected track
			case 14:
			// Groups 14 and 15 have no named constant; both play the row's track.
			case 15: {
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop apply only when the service is on this playlist and the row is its
			// current track; any other row does nothing.
			case CONTEXT_MENU_PAUSE: {
				if (audioService != null && this.playlist != null
						&& this.playlist.isSameAs(audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent =
						new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}
			case CONTEXT_MENU_STOP: {
				if (audioService != null && this.playlist != null
						&& this.playlist.isSameAs(audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			// Restart rewinds the current track to 0 when the service is on it, and in every case
			// with the cache service bound resets the row's cache priority to 0. The list is
			// redrawn only if something was changed.
			case CONTEXT_MENU_RESTART: {
				if (audioService != null && this.playlist != null) {
					boolean doRefresh = false;
					boolean matchesService = this.playlist.isSameAs(audioService.getPlaylist());
					if (matchesService && this.playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemPriority(this.playlist.getUrl(trackIndex), 0);
						}
						doRefresh = true;
					} else if (cacheService != null) {
						cacheService.setItemPriority(this.playlist.getUrl(trackIndex), 0);
						doRefresh = true;
					}
					if (doRefresh) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Removes the row's cached file, either through the bound service or by starting the
			// service with a DELETE intent.
			case CONTEXT_MENU_REMOVE_FROM_CACHE: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent cacheIntent =
								new Intent("com.velbeRen.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.velbeRen.extra.FROM_URI", audioItem.url);
							startService(cacheIntent);
						} else {
							cacheService.deleteCache(audioItem.url);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Each tick toggles the current-time view between visible and invisible, making the time blink
	 * while playback is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * The timer is stopped, and the time view made visible again, only once the time view has been
	 * looked up.
	 */
	private void stopTimeBlink() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Polls the service once a second while it plays, moving the seek bar and the elapsed-time
	 * text. A position of -1 shows "0:00". It stops rescheduling itself as soon as the service is
	 * not playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String formattedPosition = TimeFormat.format(position);
						setCurrentTime(formattedPosition);
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// The delayed post is on the seek bar, so it runs on the main thread.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Redraws the controls from the service. While the service holds this screen's playlist, the
	 * seek bar is enabled and sized to the track's duration, times and title are filled in, and
	 * polling starts if playing. Otherwise the controls are reset to "no track".
	 */
	private void updatePlayerViews() {
		// The seek bar is looked up again on each call, because onStop clears the cached
		// reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the displayed one only when nothing meaningful
					// is shown yet: no view, no text, or the "no track" string.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					String positionText;
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTime(positionText);
					int duration = audioService.getDuration();
					// A duration of -1 is shown as "0:00".
					setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only while the service is on this
						// playlist; programmatic setProgress calls pass fromUser false and are
						// ignored.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Reached when the service is unbound or busy with another playlist: everything is
			// reset and the list redrawn so no row looks active.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
			// Relies on playlistView having been set in onCreate.
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies AudioService broadcasts to the controls, ignoring them while the service plays a
	 * different playlist. The STATE_CHANGED state string must be a PlayerState name, because
	 * valueOf rejects anything else.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean matchesService = isPlayingCurrentPlaylist();
			if (!matchesService) {
				return;
			}
			if ("com.velbeRen.broadcast.STATE_CHANGED".equals(action)) {
				String stateText =
					intent.getStringExtra("com.velbeRen.extra.STATE");
				intent.getIntExtra("com.velbeRen.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateText);
				switch (playerState) {
				// Preparing shows the pause button straight away and resets the position, so the
				// controls react before playback actually starts.
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				}
				case Playing: {
					updatePlayerViews();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				}
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopTimeBlink();
					// A stopped player blanks the title unless it already reads "no track".
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Paused: {
					updatePlayPauseButtons(false);
					startTimeBlink();
					break;
				}
				default:
					break;
				}
				// Every state change redraws the list so the rows show the new state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.velbeRen.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.velbeRen.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String formattedPosition = TimeFormat.format(position);
					setCurrentTime(formattedPosition);
				}
			} else if ("com.velbeRen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String statusText =
						intent.getStringExtra("com.velbeRen.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text becomes "no track". Text arriving after the player
				// stopped is blanked if a title other than "no track" is already shown.
				if (statusText == null || statusText.length() == 0) {
					statusText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlayerState.Stopped) {
							if (Audio474430.this.statusText != null &&
									!Audio474430.this.statusText.equals(getString(R.string.no_track))) {
								statusText = "";
							}
						}
					}
				}
				setTrackTitle(statusText);
			} else if ("com.velbeRen.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.velbeRen.broadcast.ERROR".equals(action)) {
				String errorMessage =
						intent.getStringExtra("com.velbeRen.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results. A loaded or expanded list replaces the local
	 * playlist and is merged with the service's copy. A missing saved list starts an expansion,
	 * and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Hands a freshly loaded playlist to the service while keeping its place. If the service
		 * holds a different list that is still the same playlist as the loaded one, the current
		 * track is carried over. The service's index is kept while it still points at the playing
		 * item; otherwise the playing item is looked up by identity, then by URL. A service list
		 * that is another playlist altogether leaves the service untouched.
		 */
		private void inlineSetLoaded(Playlist loadedPlaylist) {
			if (audioService != null && loadedPlaylist != null) {
				Playlist currentPlayerPlaylist = audioService.getPlaylist();
				if (currentPlayerPlaylist != null) {
					Playlist.refreshState();
					if (!currentPlayerPlaylist.matches(playlist)) {
						if (!currentPlayerPlaylist.isSameAs(loadedPlaylist)) {
							return;
						}
						int newCurrentIndex = currentPlayerPlaylist.getCurrentIndex();
						if (newCurrentIndex == -1 || !AudioItem.areSame(currentPlayerPlaylist.getItem(newCurrentIndex),
								audioService.getCurrentItem())) {
							AudioItem currentPlayingItem = audioService.getCurrentItem();
							if (currentPlayingItem != null) {
								newCurrentIndex = loadedPlaylist.indexOf(currentPlayingItem);
								if (newCurrentIndex == -1) {
									String trackUrl = currentPlayingItem.url;
									newCurrentIndex = loadedPlaylist.indexOfUrl(trackUrl);
								}
							} else {
								newCurrentIndex = -1;
							}
						}
						// An item that can no longer be found (-1) leaves the loaded list's own
						// current index.
						if (loadedPlaylist.isValidIndex(newCurrentIndex)) {
							loadedPlaylist.setCurrentIndex(newCurrentIndex);
						}
					}
					// The loaded list takes on the service's state so rows show whether a track is
					// playing or paused.
					loadedPlaylist.playerState = audioService.getState();
				}
				audioService.setPlaylist(loadedPlaylist);
				audioService.startIndex = 0;
			}
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.velbeRen.Audio474430.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Autoplay is worked out before `playlist` is replaced: it is true only when the
				// service exists and holds no playlist or the same one as before.
				boolean isAutoplay = true;
				if (audioService == null) {
					isAutoplay = false;
				} else {
					Playlist savedPlaylist = audioService.getPlaylist();
					if (savedPlaylist != null && !savedPlaylist.isSameAs(playlist)) {
						isAutoplay = false;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder playlistMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio474430_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Saved modes override whatever the loaded file carried, so the user's latest
					// choice holds.
					playlist.repeatMode = repeatMode;
					playlist.order = playlistMode;
					inlineSetLoaded(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					// The merged list is written back through the manager, which reads it from its
					// static slot.
					savePlaylistToFile();
					if (isAutoplay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerViews();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							startTimeBlink();
						}
					}
				}
			} else if ("com.velbeRen.Audio474430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.velbeRen.Audio474430.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling for an expanded list, except there is no save here, since the
				// expand request asked the manager to save, and the spinner is stopped.
				boolean isAutoplay = true;
				if (audioService == null) {
					isAutoplay = false;
				} else {
					Playlist savedPlaylist = audioService.getPlaylist();
					if (savedPlaylist != null && !savedPlaylist.isSameAs(playlist)) {
						isAutoplay = false;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder playlistMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio474430_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = playlistMode;
					inlineSetLoaded(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					if (isAutoplay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.velbeRen.Audio474430.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.velbeRen.Audio474430.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText =
					intent.getStringExtra("com.velbeRen.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus loaderStatus =
						PlaylistStatus.valueOf(statusText);
					switch (loaderStatus) {
					case ERROR_EXPANDING: {
						stopRefreshSpinner();
						break;
					}
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * The manager reads the playlist from its static slot, so the slot must be filled before the
	 * SAVE intent is started.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.velbeRen.Audio474430.PlaylistManager.action.SAVE",
				null, this, Audio474430_PlaylistManager.class);
		intent.putExtra("com.velbeRen.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio474430_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True whenever the bound service's playlist is the same playlist as this screen's, whether
	 * the player is playing, paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean matchesService = false;
		if (audioService != null && playlist != null) {
			if (playlist.isSameAs(audioService.getPlaylist())) {
				matchesService = true;
			}
		}
		return matchesService;
	}

	/**
	 * The write-settings check exists only from API 23; older versions count as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private static boolean isExternalStorageMounted() {
		boolean rv = false;
		String mounted = Environment.MEDIA_MOUNTED;
		String storageState = Environment.getExternalStorageState();
		rv = mounted.equals(storageState);
		return rv;
	}

	/**
	 * Treated as available unless the telephony service reports PHONE_TYPE_NONE; a missing
	 * telephony manager also counts as available.
	 */
	private boolean isCellularAvailable() {
		boolean isAvailable = true;
		String phoneService = Context.TELEPHONY_SERVICE;
		TelephonyManager telephony =
			(TelephonyManager)getSystemService(phoneService);
		if (telephony != null) {
			int phoneType = telephony.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				isAvailable = false;
			}
		}
		return isAvailable;
	}

	/**
	 * Tapping a row plays it; a negative index from the adapter is ignored.
	 */
	@Override
	public void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio474430_activity_title);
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
		// Parent activity class names are read from a resource array.
		String[] rv = getResources().getStringArray(R.array.activity_000_classes);
		return rv;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds the toolbar menu. Share is pinned as an icon action when enabled and removed
	 * otherwise. The refresh item is kept only for expandable playlists, and its reference is
	 * stored so the spinner can expand it. A spinner requested before the menu existed starts
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			// The stored item lets startRefreshSpinner and stopRefreshSpinner expand or collapse
			// its action view later.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Collapses the refresh action view and drops any deferred start request.
	 */
	void stopRefreshSpinner() {
		progressPending = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
	}

	/**
	 * Expands the refresh action view if the menu exists. Otherwise progressPending stays true and
	 * onCreateOptionsMenu starts the spinner later.
	 */
	void startRefreshSpinner() {
		progressPending = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
	}

	/**
	 * Sets up the screen: inflates the controls stub, attaches listeners and restores saved state.
	 * It then obtains the playlist, by asking the manager to load it for an expandable list or by
	 * building it directly from resources otherwise, unless the manager is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio474430_activity_title);
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so the music_controls lookup in
			// onToolbarSwatchReady still finds the layout.
			viewStub.setInflatedId(ViewStub.NO_ID);
			View loadedView = viewStub.inflate();
			if (loadedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(Audio474430.this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(Audio474430.this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(Audio474430.this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(Audio474430.this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(Audio474430.this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(Audio474430.this);
		}
		// The layout must contain this RecyclerView; several methods use playlistView without a
		// null check.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		playlistLayoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(playlistLayoutManager);
		if (accentColor == -1) {
			accentColor = AppUtils.getIndex(this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was in progress before recreation counts as a pending track info
			// dialog.
			if (gettingTrackInfoItem != null) {
				trackInfoPending = true;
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent activityIntent = getIntent();
		if (activityIntent != null) {
			// A launch with "AutoPlayTrack" plays that track once the playlist and the service are
			// both ready.
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			activityIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist.
		if (!Audio474430_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
				Playlist.isExpandable(this,
					R.array.Audio474430_track_types, R.array.Audio474430_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86400000 ms is 24 hours, the maximum age passed for the saved playlist file; a
				// track info dialog to restore passes 0 instead.
				long maxAge = 86400000L;
				if (showingTrackInfo || trackInfoPending) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// Non-expandable lists are built from the same four resource arrays, with the
				// saved modes, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.key = "Audio474430/playlist_5";
				Playlist.PlaylistExpander sourceExpander =
					expander
						.withResources(
							this,
							R.array.Audio474430_track_files,
							R.array.Audio474430_track_titles,
							R.array.Audio474430_track_descriptions,
							R.array.Audio474430_track_types);
				sourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				sourceExpander.order = getPlaylistMode();
				sourceExpander.repeatMode = getRepeatMode();
				sourceExpander.className = getClass().getName();
				playlist = sourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start the refresh item is still needed if the list is expandable; after
			// recreation the saved flags already hold these values.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio474430_track_types, R.array.Audio474430_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio474430_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adContentLayout =
				(LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, adContentLayout);
		Display defaultDisplay =
			((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 makes applyThemeColors take the colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels an unfinished info fetch so its listener does not run after the activity is gone.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * On return from the background, an expandable list is refreshed from the manager's last
	 * status: EXPANDED triggers a new expansion, SAVED reloads the file with the 24-hour limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus loaderStatus = Audio474430_PlaylistManager.readStatus(this);
			if (loaderStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (loaderStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Binds the playback service with a START action and registers the service, ringtone and
	 * playlist receivers on the local broadcast manager. Each receiver is created only when its
	 * field is null, so it is never registered twice. onStop unregisters them and clears the
	 * fields.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The cache service is bound while the screen is visible; its connection hands the
		// service to the list's cache sync.
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent playIntent =
					new Intent("com.velbeRen.audio.action.START", null, this, AudioService.class);
				playIntent.putExtra("com.velbeRen.extra.PLAYER_TYPE", 0);
				int flags = Context.BIND_AUTO_CREATE;
				bindService(playIntent, playbackConnection, flags);
			}
		}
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
			IntentFilter filter = new IntentFilter("com.velbeRen.Audio474430.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.velbeRen.Audio474430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.velbeRen.Audio474430.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.velbeRen.Audio474430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.velbeRen.Audio474430.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Controls are redrawn now from whatever is known; onServiceConnected redraws them again
		// once the service arrives.
		updatePlayerViews();
	}

	/**
	 * Return from the system write-settings screen. If access was granted, the stored request
	 * moves on to the storage-permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS: {
				boolean canWriteSettings =
					canWriteSettings();
				if (canWriteSettings) {
					if (pendingRequestCode != REQUEST_INVALID) {
						if (pendingTrackIndex != -1) {
							applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
						}
					}
				} else {
					pendingRequestCode = REQUEST_INVALID;
					pendingTrackIndex = -1;
				}
				break;
			}
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Finishes a storage-permission request by starting the sound setting for the stored track
	 * when permission was granted. The pending request is cleared afterwards for every request
	 * code, including ones passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
		int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_SET_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_SET_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = REQUEST_INVALID;
		pendingTrackIndex = -1;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved on every pause, so refreshPlaylistView can restore it
		// later.
		saveScrollPosition();
		retainingInstance = false;
	}

	/**
	 * Undoes onStart. It unbinds both services, saves an expandable playlist unless the manager is
	 * already saving or expanding, cancels the sync task and unregisters the receivers. It also
	 * drops the cached title view and seek bar and stops the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (playlistExpandable) {
			if (!Audio474430_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the activity is being kept for a configuration change; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Saves the track info dialog state and the menu flags under the same keys onCreate reads
	 * back. The dialog's current scroll offset is read from its live view.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Layout used by this screen, which contains the list, the controls stub and the ad area.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Fills a row's context menu. Each item uses the row position as its id and the action
	 * constant as its group, which is how onContextItemSelected decodes it. Out-of-range rows get
	 * no menu entries, and the ringtone entry needs a phone-capable device.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem itemClicked = playlist.getItem(position);
		if (itemClicked != null) {
			menu.setHeaderTitle(itemClicked.title);
			int groupId = CONTEXT_MENU_TRACK_INFO;
			menu.add(groupId, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && isCellularAvailable()) {
			int groupId = CONTEXT_MENU_USE_AS_RINGTONE;
			menu.add(groupId, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			int groupId = CONTEXT_MENU_USE_AS_NOTIFICATION;
			menu.add(groupId, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			int groupId = CONTEXT_MENU_USE_AS_ALARM;
			menu.add(groupId, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			int groupId = CONTEXT_MENU_SHARE;
			menu.add(groupId, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Toolbar actions. Share prefers the service's current track and falls back to the local
	 * current item, then to the app name. Refresh saves the scroll position and re-expands the
	 * list. The shuffle and repeat items apply the chosen mode without a toast. The shuffle cases
	 * leave `handled` false, so the superclass also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.PlaylistOrder order = Playlist.PlaylistOrder.SEQUENTIAL;
		switch (item.getItemId()) {
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				Intent stopIntent =
					new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		}
		case R.id.share: {
			String toPlay = "";
			// The service's title is used only when it is not the "no track" placeholder; the URL
			// is added if the item shows it.
			if (audioService != null && audioService.hasTrack()) {
				String track = audioService.getTrackTitle();
				if (track != null && track.length() > 0) {
					if (!track.equals(getString(R.string.no_track))) {
						toPlay = getString(R.string.listening_to, track);
					}
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.showsUrl()) {
					if (toPlay.length() > 0) {
						toPlay += " ";
					}
					toPlay += currentItem.url;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					toPlay = buildListeningText(playlist.getCurrentItem());
				}
			}
			if (toPlay.length() == 0) {
				String name = AppUtils.getAppName(this, accentColor);
				toPlay = getString(R.string.listening_to, name);
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, toPlay);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.refresh: {
			saveScrollPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off: {
			order = Playlist.PlaylistOrder.SEQUENTIAL;
			setShuffleMode(order, null);
			break;
		}
		case R.id.shuffle_mode_on: {
			order = Playlist.PlaylistOrder.SHUFFLE;
			setShuffleMode(order, null);
			break;
		}
		case R.id.repeat_mode_off: {
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			if (playlist != null) {
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
			if (playlist != null) {
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			if (playlist != null) {
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		}
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Asks the playlist manager to load PLAYLIST_FILENAME, passing the maximum age allowed for the
	 * saved file. The answer arrives through PlaylistManagerReceiver; PLAYLIST_NOT_LOADED leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.velbeRen.Audio474430.PlaylistManager.action.LOAD",
			null, this, Audio474430_PlaylistManager.class);
		intent.putExtra("com.velbeRen.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.velbeRen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * The sync task in progress; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask = null;
	/**
	 * Cache connection. On connect it points the service at "audio_cache.dat" and merges this
	 * screen's older cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			cacheService = (AudioCacheService) ((AudioBinder)binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Creates the managed dialogs. TRACK_INFO inflates a view kept in trackInfoView so
	 * onPrepareDialogCommon can fill it and onSaveInstanceState can read its scroll.
	 * GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel stops the fetch.
	 */
	private Dialog onCreateDialogCommon(int id) {
		switch (id) {
			case DialogCode.TRACK_INFO: {
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Dismissing the info dialog clears showingTrackInfo so it is not
							// shown again after recreation.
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
				return dialog;
			}
			case DialogCode.GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the fetch and removes the dialog
						// so it is created anew next time.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DialogCode.GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
		}
		Dialog dialog = super.onCreateDialog(id);
		return dialog;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return onCreateDialogCommon(id);
	}

	/**
	 * Runs each time a managed dialog is shown. For TRACK_INFO it fills each section and hides any
	 * whose text is empty. For GETTING_TRACK_INFO it starts the fetch that ends in showTrackInfo,
	 * which also resumes a fetch after recreation.
	 */
	private void onPrepareDialogCommon(int id, Dialog dialog) {
		if (id == DialogCode.TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String titleText = trackInfoTitle;
					// An empty title is replaced by the "no title" string rather than hidden.
					if (titleText == null || titleText.length() == 0) {
						titleText = getString(R.string.track_has_no_title);
					}
					titleView.setText(titleText);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted task, after the text has
						// been laid out.
						final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DialogCode.GETTING_TRACK_INFO) {
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				// Live streams ask ShoutcastTask for stream details, unless the URL matches
				// lastBadHtml; then the dialog opens with only the item's own fields.
				if (item.stream.isLive()) {
					if (isNewTrackUrl(item.url)) {
						gettingTrackInfoItem = item;
						StreamInfoListener shoutcastListener =
							new StreamInfoListener() {
								@Override
								public void onGotStreamInfo(String response, StreamInfo result) {
									showTrackInfo(item, result);
								}
							};
						ShoutcastTask shoutcastTask = new ShoutcastTask(shoutcastListener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.url });
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					this.gettingTrackInfoItem = item;
					InfoTask.MetadataInfoReceiver metadataListener =
						new InfoTask.MetadataInfoReceiver() {
							@Override
							public void gotMetadataInfo(String title, final String album, final String artist, final String year) {
								// The info dialog that showTrackInfo opens is opened again with the tags.
								showTrackInfo(item, StreamInfo.empty());
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											trackInfoArtist = artist;
											trackInfoAlbum = album;
											trackInfoYear = year;
											removeDialog(DialogCode.TRACK_INFO);
											showDialog(DialogCode.TRACK_INFO);
										}
									});
								}
							}
						};
					// Bundled assets are read through an AssetFileDescriptor; other items have
					// their URL read by MetadataTask.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
						trackInfoTask = assetTask;
						try {
							String url = item.url;
							String folder = (playlist != null) ? playlist.folder : null;
							// A non-empty folder is prefixed, for example folder "sounds" and URL
							// "a.mp3" give "sounds/a.mp3"; otherwise the URL is the asset path.
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DialogCode.GETTING_TRACK_INFO);
										showToast(getString(R.string.error_could_not_get_selected_item));
									}
								});
							}
						}
					} else {
						MetadataTask metadataTask =
							new MetadataTask(metadataListener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { item.url });
					}
				}
			} else {
				// With no item to fetch, for example after a cancelled fetch, the progress dialog
				// is removed and a "no current track" toast is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DialogCode.GETTING_TRACK_INFO);
							showToast(getString(R.string.no_current_track));
						}
					});
				}
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		onPrepareDialogCommon(id, dialog);
	}

	/**
	 * Checks the radio items that match the saved shuffle order and repeat mode each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
		if (parentItem != null) {
			SubMenu subMenu = parentItem.getSubMenu();
			if (subMenu != null) {
				Playlist.PlaylistOrder playlistMode = getPlaylistMode();
				int itemId = playlistMode == Playlist.PlaylistOrder.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem child = subMenu.findItem(itemId);
				if (child != null) {
					child.setChecked(true);
				}
			}
		}
		parentItem = menu.findItem(R.id.repeat_mode);
		if (parentItem != null) {
			SubMenu subMenu = parentItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF, and any value not listed in the switch, check the "off" item.
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem child = subMenu.findItem(itemId);
				if (child != null) {
					child.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Applies the toolbar swatch: the controls bar takes the toolbar colour unless it is -1, and
	 * the title colour goes to applyThemeColors, which treats -1 as "use the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(titleColor);
	}

	/**
	 * Ids for the two managed dialogs, used with showDialog, removeDialog and the onCreateDialog
	 * and onPrepareDialog callbacks.
	 */
	private static class DialogCode {
		static final public int TRACK_INFO = 2;
		static final public int GETTING_TRACK_INFO = 3;
	}
}
