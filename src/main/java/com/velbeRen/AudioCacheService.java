/*
 * Keeps the cached-audio map for the current cache file and turns requests into work for separate
 * download, save, load, merge and updater services, whose results come back as local broadcasts.
 * Public methods and start-command actions act on currentCache. The four receivers update item
 * states, the pending-download set and the active-download count; that count keeps the service in
 * the foreground until it drops to zero, and then the map is saved if it changed. Maps are
 * registered by cache file name in a static map shared with every instance. onCreate must run
 * before anything that broadcasts, because it sets broadcastManager.
 */
package com.velbeRen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {
	/**
	 * Passed as the first constructor argument of every AudioCacheMap this service creates,
	 * through getDefaultCacheSize.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;
	/**
	 * Preferences file holding the "notfound_" flags written by markNotFound and read by
	 * isMarkedNotFound.
	 */
	private static final String SHARED_PREFERENCES_NAME = "AudioCacheService";

	/**
	 * Two kinds of load share these broadcasts: ordinary loads started by loadFile and tracked by
	 * loadingFileName, and merge loads started by mergeAndDelete, which carry MERGE_AND_DELETE and
	 * never touch the tracker.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.velbeRen.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.velbeRen.extra.FILENAME");

				if (fileName != null && fileName.length() > 0) {
					// A merge result is announced only when mergeFile finds the loaded map
					// registered under its name and returns true.
					if (intent.getBooleanExtra("com.velbeRen.extra.MERGE_AND_DELETE", false)) {
						if (mergeFile(fileName)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else if (fileName.equals(currentFileName)) {
						// A plain load is applied only while its file is still current. If the
						// loader registered no map under this name, switchToFile registers an
						// empty one; it starts no second load, because loadingFileName still
						// equals fileName until the line below clears it.
						switchToFile(fileName, true);

						if (fileName.equals(pendingFileName))
							pendingFileName = "";

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					} else if (fileName.equals(loadingFileName)) {
						// A finished load of a file that is no longer current is dropped, and the
						// tracker is cleared so a later load of that name can start.
						loadingFileName = "";
					}
				}
			} else if ("com.velbeRen.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.velbeRen.extra.FILENAME");

				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.velbeRen.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.velbeRen.extra.FILENAME");

				if (intent.getBooleanExtra("com.velbeRen.extra.MERGE_AND_DELETE", false)) {
					// Flags the missing file so that mergeAndDelete never requests it again.
					markNotFound(AudioCacheService.this, fileName);
				} else if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.velbeRen.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.velbeRen.extra.FILENAME");

				// Errors from merge loads are ignored, and the loading tracker is left as it is.
				if (!intent.getBooleanExtra("com.velbeRen.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Only the save named by savingFileName is acted on. Every outcome clears the tracker and then
	 * starts loading a non-empty pendingFileName, so a queued load waits for the save to end.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.velbeRen.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.velbeRen.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFileName)) {
					// Takes the save's start time rather than now, so changes made during the save
					// still count. For example, a save starting at 4000, a change at 4500 and
					// completion at 5000 give lastSaveTime 4000, which is below 4500, so
					// hasChanges stays true.
					lastSaveTime = saveStartTime;
					broadcastSaved(fileName);
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						// loadFile already clears a matching pendingFileName; this clears it in
						// every case.
						pendingFileName = "";
					}
				}
			} else if ("com.velbeRen.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.velbeRen.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.velbeRen.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.velbeRen.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which startUpdater launches for downloads that
	 * belong to a cache file other than the current one. The key is the download URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.velbeRen.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.velbeRen.extra.KEY");

				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.velbeRen.extra.PATH");

					// Autoplay fires before any bookkeeping. A PendingIntent that was cancelled is
					// skipped without notice.
					if (intent.getBooleanExtra("com.velbeRen.extra.AUTOPLAY", false)) {
						PendingIntent _autoplayIntent = intent.getParcelableExtra("com.velbeRen.extra.AUTOPLAY_INTENT");

						if (_autoplayIntent != null) {
							try {
								_autoplayIntent.send();
							} catch (PendingIntent.CanceledException ex) {
								// NOTE: Silent
							}
						}
					}

					// finishDownload runs only for a URI still in pendingDownloads. If the
					// downloader receiver already removed it, only the broadcast goes out, so one
					// download is not counted down twice.
					if (isPending(key)) {
						removePendingDownload(key);
						broadcastDownloaded(key, path);
						finishDownload();
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.velbeRen.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.velbeRen.extra.KEY");

				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						removePendingDownload(key);
						finishDownload();
					}
				}
			} else if ("com.velbeRen.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.velbeRen.extra.KEY");

				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						removePendingDownload(key);
						finishDownload();
					}
				}
			}
		}
	}

	/**
	 * forCurrent is true when the download was started for currentFileName, which download() sends
	 * as AUDIO_CACHE_FILENAME. Each event changes currentCache when it is for the current file or
	 * when currentCache holds the URI anyway.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFileName = intent.getStringExtra("com.velbeRen.extra.AUDIO_CACHE_FILENAME");
			boolean forCurrent = cacheFileName != null && cacheFileName.equals(currentFileName);

			if ("com.velbeRen.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.velbeRen.extra.FROM_URI");

				if (uri != null && uri.length() > 0) {
					// Adding to pendingDownloads here makes later CANCELLED or ERROR events for
					// this URI call finishDownload.
					if (forCurrent || currentCache.hasItem(uri)) {
						String path = intent.getStringExtra("com.velbeRen.extra.TO_PATH");
						currentCache.setState(uri, CacheItem.CacheState.DOWNLOADING);
						addPendingDownload(uri);
						broadcastDownloading(uri, path);
					}
				}
			}

			if ("com.velbeRen.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.velbeRen.extra.FROM_URI");

				if (uri != null && uri.length() > 0) {
					if (forCurrent || currentCache.hasItem(uri)) {
						String path = intent.getStringExtra("com.velbeRen.extra.TO_PATH");
						// The downloaded flag and the DOWNLOADED state are set separately on the
						// map.
						currentCache.setDownloaded(uri, true);
						currentCache.setState(uri, CacheItem.CacheState.DOWNLOADED);
						boolean finish = false;

						if (intent.getBooleanExtra("com.velbeRen.extra.AUTOPLAY", false)) {
							PendingIntent _autoplayIntent = intent.getParcelableExtra("com.velbeRen.extra.AUTOPLAY_INTENT");

							if (_autoplayIntent != null) {
								try {
									_autoplayIntent.send();
								} catch (PendingIntent.CanceledException ex) {
									// NOTE: Silent
								}
							}
						}

						// Computed before removePendingDownload, because removing the URI would
						// make isPending false.
						finish |= forCurrent || isPending(uri);
						removePendingDownload(uri);
						broadcastDownloaded(uri, path);

						if (finish)
							finishDownload();
					}

					// A download tagged with another cache file goes to the updater even when
					// currentCache also holds the URI, so the owning map records it too.
					if (!forCurrent) {
						String path = intent.getStringExtra("com.velbeRen.extra.TO_PATH");
						startUpdater(cacheFileName, uri, path, intent);
					}
				}
			} else if ("com.velbeRen.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.velbeRen.extra.FROM_URI");

				if (uri != null && uri.length() > 0) {
					if (forCurrent || currentCache.hasItem(uri)) {
						// Missing byte counts default to 0. For example, 3000000 of 6000000 bytes
						// shows a half-full bar.
						long progressBytes = intent.getLongExtra("com.velbeRen.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.velbeRen.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.velbeRen.extra.TO_PATH");
						String fileName = "";

						if (toPath != null) {
							// Only the last path segment is shown as the notification text.
							fileName = fileNameOf(toPath);
						}

						Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();

						// Uses the same id as startForeground, so each update replaces the
						// foreground notification.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.velbeRen.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.velbeRen.extra.FROM_URI");

				if (uri != null && uri.length() > 0) {
					if (forCurrent || currentCache.hasItem(uri)) {
						// The state changes even for URIs that were never pending; only pending or
						// current downloads count down.
						currentCache.setState(uri, CacheItem.CacheState.CANCELLED);

						if (forCurrent || isPending(uri)) {
							removePendingDownload(uri);
							finishDownload();
						}
					} else if (isPending(uri)) {
						// Started before a switch to a cache that lacks the uri.
						removePendingDownload(uri);
						finishDownload();
					}
				}
			} else if ("com.velbeRen.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.velbeRen.extra.FROM_URI");

				if (uri != null && uri.length() > 0) {
					if (forCurrent || currentCache.hasItem(uri)) {
						currentCache.setState(uri, CacheItem.CacheState.ERROR);
						String error = intent.getStringExtra("com.velbeRen.extra.ERROR_MESSAGE");

						if (error != null && error.length() > 0) {
							// The one-argument overload puts the message in the FILE extra. With
							// no message, a generic error with an empty FILE goes out.
							broadcastError(error);
						} else {
							broadcastError();
						}

						if (forCurrent || isPending(uri)) {
							removePendingDownload(uri);
							finishDownload();
						}
					} else if (isPending(uri)) {
						removePendingDownload(uri);
						finishDownload();
					}
				}
			}
		}
	}

	// Service status
	private NotificationManager notificationManager;
	/**
	 * Built lazily and reused, so the text set by one caller stays until the next caller changes
	 * it.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URIs of downloads in flight that later events check before calling finishDownload. It is set
	 * to null whenever it becomes empty, so every reader checks for null.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Incremented by startForegroundNotification and decremented by finishDownload. It is clamped
	 * at zero, and the foreground state ends when it reaches zero.
	 */
	private int activeDownloads;
	/**
	 * Stamped by the status listener and after loads and merges; hasChanges compares it with
	 * lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Start time of the last save the saver reported as SAVED.
	 */
	private long lastSaveTime;
	/**
	 * Start time of the save in flight, copied to lastSaveTime when it succeeds.
	 */
	private long saveStartTime;

	// Caching data
	private static Map<String, AudioCacheMap> caches;
	/**
	 * Empty means no file has been chosen yet; setCurrentFile then merges the interim map into the
	 * first file's map.
	 */
	private String currentFileName = "";
	/**
	 * Name loaded by the saver receiver once the save in flight ends. It is cleared once the load
	 * starts.
	 */
	private String pendingFileName = "";

	/**
	 * Attached to every map this service adopts, so deletions done by the map become DELETED or
	 * ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String uri, String path, boolean success) {
			if (success) {
				broadcastDeleted(uri, path);
			} else {
				broadcastError(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Declared after deleteListener, so that listener is already set when this initializer runs.
	 * statusListener is declared further down and is still null here, which is why onCreate
	 * attaches it.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the save in flight; empty when there is none. It is null until onCreate sets it.
	 */
	private String savingFileName;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the ordinary load in flight; empty when there is none. It is null until onCreate
	 * sets it.
	 */
	private String loadingFileName;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Set in onCreate. Every broadcast helper and receiver registration needs it.
	 */
	LocalBroadcastManager broadcastManager;

	static int getDefaultCacheSize() { return DEFAULT_CACHE_SIZE; }

	/**
	 * Returns the text after the last '/', or after the last '\' only when there is no '/'. For
	 * example, "a/b/c.mp3" gives "c.mp3", "x\y.mp3" gives "y.mp3", "dir/" gives "" and null gives
	 * "".
	 */
	private static String fileNameOf(String path) {
		if (path == null)
			return "";

		int slash = path.lastIndexOf('/');

		if (slash < 0) {
			slash = path.lastIndexOf('\\');
		}

		if (slash >= 0) {
			int begin = slash + 1;
			path = path.substring(begin);
		}

		return path;
	}

	/**
	 * Null or empty names are ignored. apply() writes to disk asynchronously, but later reads
	 * through the same preferences see the flag at once.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();

				if (ed != null) {
					ed.putBoolean("notfound_" + filename, true);
					ed.apply();
				}
			}
		}
	}

	/**
	 * False for null or empty names, or when no flag was written.
	 */
	private static boolean isMarkedNotFound(Context context, String filename) {
		boolean result = false;

		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

			if (prefs != null) {
				result = prefs.getBoolean("notfound_" + filename, false);
			}
		}

		return result;
	}

	/**
	 * A repeat request for the name already loading is dropped. The tracker is set before the
	 * service starts, so the loader receiver can match the result.
	 */
	final void loadFile(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (!fileName.equals(loadingFileName)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.velbeRen.extra.FILENAME", fileName);
				loadingFileName = fileName;
				startService(loadIntent);

				if (fileName.equals(pendingFileName))
					pendingFileName = "";
			}
		}
	}

	/**
	 * Runs after a merge load and needs the loader to have registered the loaded map under
	 * fileName; otherwise it returns false. The loaded map absorbs the current map and becomes
	 * currentCache, registered under the unchanged currentFileName. The merged file is then run
	 * through AsyncFileCheck, flagged not found, and unregistered.
	 */
	private boolean mergeFile(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (!fileName.equals(currentFileName)) {
				AudioCacheMap cache = getCache(fileName);

				if (cache != null) {
					if (cache != null) {
						cache.deleteListener = this.deleteListener;
						cache.statusListener = this.statusListener;

						// Merging a map into itself is skipped.
						if (cache != currentCache) {
							if (currentCache != null) {
								cache.merge(currentCache);
							}
						}

						currentCache = cache;
						registerCache(currentFileName, currentCache);
					}

					String filePath;
					// getFileStreamPath resolves the name inside the app's private files
					// directory.
					File actualFile = getFileStreamPath(fileName);
					filePath = actualFile.getAbsolutePath();

					if (actualFile.exists()) {
						// Uses the same helper deleteCache uses on cached files, with a callback
						// that ignores the result.
						AsyncFileCheck check = new AsyncFileCheck(new AsyncFileCheck.FileCheckCallback() {
							@Override
							public void onComplete(boolean success) {
							}
						});

						check.execute(filePath);
					}

					// Flagged whether or not the file existed, so mergeAndDelete skips this name
					// from now on.
					markNotFound(this, fileName);

					if (fileName != null && fileName.length() > 0) {
						if (caches != null)
							caches.remove(fileName);
					}

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Changes exist when a status change or load came after the start of the last successful save.
	 * Example: changed at 5000 and saved from 4000 gives true; saved from 6000 gives false.
	 */
	private boolean hasChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Saves currentCache under currentFileName only when something changed since the last
	 * successful save started. An empty currentFileName makes startSaving do nothing.
	 */
	private void saveIfModified() {
		if (hasChanges()) {
			long thisSaveTime = System.currentTimeMillis();
			startSaving(currentFileName, currentCache);
		}
	}

	/**
	 * The save intent carries only the name, so the map reaches the saver only by being registered
	 * under that name first.
	 */
	private void startSaving(String cacheFileName, AudioCacheMap cacheMap) {
		if (cacheFileName != null && cacheFileName.length() > 0) {
			if (cacheMap != null) {
				// A repeat request for the file already saving is dropped. A different name
				// replaces the tracker, so only the later save's result is acted on.
				if (!cacheFileName.equals(savingFileName)) {
					Intent saveIntent = new Intent(this, AudioCacheSaver.class);
					registerCache(cacheFileName, cacheMap);
					saveIntent.putExtra("com.velbeRen.extra.FILENAME", cacheFileName);
					this.savingFileName = cacheFileName;
					// Recorded before the service starts, so a change arriving during the save is
					// later than this stamp.
					saveStartTime = System.currentTimeMillis();
					// Started as a foreground service, so it can run while the app is in the
					// background on Android 8 and later.
					ContextCompat.startForegroundService(this, saveIntent);
				}
			}
		}
	}

	/**
	 * When merging is true, the map being left is folded into the target map.
	 */
	private void switchToFile(String cacheFileName, boolean merging) {
		AudioCacheMap cache = getCache(cacheFileName);

		if (cache == null) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
			currentCache.statusListener = this.statusListener;
			registerCache(cacheFileName, currentCache);
			// With no registered map, an empty one is registered at once and filled by the load;
			// the load does not start if this name is already loading.
			loadFile(cacheFileName);
		} else {
			cache.deleteListener = this.deleteListener;
			cache.statusListener = this.statusListener;

			if (merging) {
				if (currentCache != null) {
					if (cache != currentCache) {
						cache.merge(currentCache);
					}
				}
			}

			currentCache = cache;
		}

		// Set in both branches, after the map change.
		currentFileName = cacheFileName;
	}

	private void saveFile(String cacheFileName) {
		startSaving(cacheFileName, currentCache);
	}

	private void saveCurrent() {
		// Registers the map under its own name before saving, so the saver finds the map that is
		// about to be replaced.
		registerCache(currentFileName, currentCache);
		saveFile(currentFileName);
	}

	/**
	 * Each call must be matched by one finishDownload, or the service stays in the foreground.
	 */
	private void startForegroundNotification(Notification notification) {
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/***
	 * Registers the specified cache, or unregisters it when the map is null
	 * @param cacheFileName The unique name of the cache file
	 * @param cacheMap The cache map to register
	 */
	public static void registerCache(String cacheFileName, AudioCacheMap cacheMap) {
		// ConcurrentHashMap rejects null keys and values, which is why the null cases are handled
		// before any put.
		if (cacheFileName != null && cacheFileName.length() > 0) {
			if (caches == null) {
				// Created on first registration. Being static, it is shared by all instances and
				// by other classes through getCache.
				caches = new ConcurrentHashMap<>();
			}

			if (caches != null) {
				if (cacheMap != null) {
					caches.put(cacheFileName, cacheMap);
				} else {
					caches.remove(cacheFileName);
				}
			}
		}
	}

	/***
	 * Retrieves a specific cached file map by key
	 * @param cacheFileName The unique name of the cache file
	 * @return The registered cache map
	 */
	public static AudioCacheMap getCache(String cacheFileName) {
		// Returns null for a null or empty name, or before anything has been registered.
		if (cacheFileName != null && cacheFileName.length() > 0) {
			if (caches != null) {
				return caches.get(cacheFileName);
			}
		}

		return null;
	}

	/**
	 * Returns an empty string once onDestroy has cleared currentCache.
	 */
	public final String getCacheDirectory() {
		if (currentCache != null) {
			return currentCache.getDirectory();
		}

		return "";
	}

	/**
	 * All three values must be non-empty. Every extra of the downloader broadcast, such as
	 * AUTOPLAY and AUTOPLAY_INTENT, is copied first and then overridden by the cache name, key and
	 * path, so the updater's SAVED broadcast can carry autoplay back.
	 */
	private void startUpdater(String updaterCacheFileName, String key, String path, Intent intent) {
		if (updaterCacheFileName != null && !updaterCacheFileName.isEmpty()) {
			if (key != null && !key.isEmpty()) {
				if (path != null && !path.isEmpty()) {
					Intent updateIntent = new Intent("com.velbeRen.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

					if (intent != null) {
						updateIntent.putExtras(intent.getExtras());
					}

					updateIntent.putExtra("com.velbeRen.extra.AUDIO_CACHE_FILENAME", updaterCacheFileName);
					updateIntent.putExtra("com.velbeRen.extra.KEY", key);
					updateIntent.putExtra("com.velbeRen.extra.PATH", path);
					ContextCompat.startForegroundService(this, updateIntent);
				}
			}
		}
	}

	/**
	 * There are three cases. The same name does nothing. With a non-empty previous name, the
	 * current map is saved under that name and the switch does not merge. With no previous name,
	 * the switch merges, so items gathered before any file was chosen move to the new file's map.
	 */
	public final void setCurrentFile(String fileName) {
		if (fileName.length() > 0) {
			if (currentCache != null) {
				if (fileName.equals(currentFileName)) {
					return; // NOTE: Avoid redundant cache switches
				} else if (currentFileName != null && currentFileName.length() > 0) {
					saveCurrent();
				} else {
					// NOTE: The first current cache is merged into the new one
					switchToFile(fileName, true);
					return;
				}
			}

			// Also reached when currentCache is null; the switch then happens without saving.
			switchToFile(fileName, false);
		}
	}

	/**
	 * The set is created on first use; adding a URI that is already present changes nothing.
	 */
	private void addPendingDownload(String uri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(uri);
	}

	private void removePendingDownload(String uri) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(uri);

			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	/**
	 * False when the set is null, so an empty set needs no special case.
	 */
	final boolean isPending(String uri) {
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}

	/**
	 * The clamp absorbs extra calls for URIs that never counted up. At zero, it saves if modified
	 * and stopForeground(true) also removes the notification.
	 */
	private void finishDownload() {
		--activeDownloads;

		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfModified();
			stopForeground(true);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come first: every receiver registration below and every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel id must match the one in getNotificationBuilder. Channels exist only on
			// Android 8 and later, hence the version check.
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The replacement map gets statusListener on the next line, which the field initializer
		// could not attach.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
		}

		currentCache.statusListener = this.statusListener;

		// Each receiver is registered once per instance, and the tracker names are reset to empty
		// alongside their receivers.
		if (downloaderReceiver == null) {
			IntentFilter downloadStatusFilter = new IntentFilter("com.velbeRen.FileDownloader.broadcast.DOWNLOADED");
			downloadStatusFilter.addAction("com.velbeRen.FileDownloader.broadcast.DOWNLOADING");
			downloadStatusFilter.addAction("com.velbeRen.FileDownloader.broadcast.PROGRESS");
			downloadStatusFilter.addAction("com.velbeRen.FileDownloader.broadcast.CANCELLED");
			downloadStatusFilter.addAction("com.velbeRen.FileDownloader.broadcast.ERROR");
			downloadStatusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloadStatusFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saveStatusFilter = new IntentFilter("com.velbeRen.AudioCacheSaver.broadcast.SAVED");
			saveStatusFilter.addAction("com.velbeRen.AudioCacheSaver.broadcast.CANCELLED");
			saveStatusFilter.addAction("com.velbeRen.AudioCacheSaver.broadcast.ERROR");
			saveStatusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saveStatusFilter);
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loadStatusFilter = new IntentFilter("com.velbeRen.AudioCacheLoader.broadcast.LOADED");
			loadStatusFilter.addAction("com.velbeRen.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loadStatusFilter.addAction("com.velbeRen.AudioCacheLoader.broadcast.CANCELLED");
			loadStatusFilter.addAction("com.velbeRen.AudioCacheLoader.broadcast.ERROR");
			loadStatusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loadStatusFilter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updateStatusFilter = new IntentFilter("com.velbeRen.AudioCacheUpdater.broadcast.SAVED");
			updateStatusFilter.addAction("com.velbeRen.AudioCacheUpdater.broadcast.CANCELLED");
			updateStatusFilter.addAction("com.velbeRen.AudioCacheUpdater.broadcast.ERROR");
			updateStatusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updateStatusFilter);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this service.
		return new AudioBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, not onBind, when clients bind again.
		return true;
	}

	@Override
	public void onDestroy() {
		// Receivers go first, so no result changes state during teardown. The save started below
		// is therefore never confirmed by this instance.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfModified();

		// The map may stay in the static registry after this service ends, so its callbacks into
		// this instance are detached.
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}

		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (action.equals("com.velbeRen.AudioCache.action.START")) {
		} else if (action.equals("com.velbeRen.AudioCache.action.SAVE_CACHE")) {
			String _CACHE_FILENAME = intent.getStringExtra("com.velbeRen.extra.FILENAME");

			// A missing or empty name falls back to the current file. Note that saveFile always
			// saves currentCache, even when the name given differs from currentFileName.
			if (_CACHE_FILENAME == null || _CACHE_FILENAME.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					_CACHE_FILENAME = currentFileName;
				}
			}

			// When true, the save happens only if hasChanges reports a change since the last
			// successful save started.
			boolean _ONLY_IF_CHANGED = intent.getBooleanExtra("com.velbeRen.extra.ONLY_IF_CHANGED", false);

			if (_ONLY_IF_CHANGED) {
				if (hasChanges()) {
					saveFile(_CACHE_FILENAME);
				}
			} else {
				saveFile(_CACHE_FILENAME);
			}
		} else if (action.equals("com.velbeRen.AudioCache.action.LOAD_CACHE")) {
			String _CACHE_FILENAME = intent.getStringExtra("com.velbeRen.extra.FILENAME");

			if (_CACHE_FILENAME == null || _CACHE_FILENAME.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					_CACHE_FILENAME = currentFileName;
				}
			}

			loadFile(_CACHE_FILENAME);
		} else if (action.equals("com.velbeRen.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.velbeRen.AudioCache.action.DOWNLOAD")) {
			String from = intent.getStringExtra("com.velbeRen.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.velbeRen.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.velbeRen.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.velbeRen.extra.AUTOPLAY_INTENT");
			// The result is ignored here; outcomes reach clients as broadcasts.
			download(from, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.velbeRen.AudioCache.action.DELETE")) {
			String from = intent.getStringExtra("com.velbeRen.extra.FROM_URI");
			deleteCache(from);
		}

		return START_NOT_STICKY;
	}

	/***
	 * Optional listener notified of item status changes
	 */
	private CacheController.CacheListener listener;

	/***
	 * Listener for the requested status changes in the current cache map
	 */
	private CacheController.CacheListener statusListener = new CacheController.CacheListener() {
		@Override
		public void onStatusChanged(String fileName, CacheItem.CacheState status) {
			// Stamping the change makes hasChanges true, so the next drop of activeDownloads to
			// zero, or onDestroy, starts a save.
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.velbeRen.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.velbeRen.extra.STATUS", status.name());
			intent.putExtra("com.velbeRen.extra.FILE", fileName);
			broadcastManager.sendBroadcast(intent);

			// The broadcast goes out first, then the optional in-process listener is called with
			// the same values.
			if (listener != null) {
				listener.onStatusChanged(fileName, status);
			}
		}
	};

	/**
	 * Like the setters below, this does nothing once onDestroy has cleared currentCache.
	 */
	public final void setItemPriority(String fileName, int priority) {
		if (currentCache != null) {
			currentCache.setPriority(fileName, priority);
		}
	}

	public final void setItemState(String fileName, CacheItem.CacheState state) {
		if (currentCache != null) {
			currentCache.setState(fileName, state);
		}
	}

	public final void setItemStateAt(String fileName, int position, CacheItem.CacheState state) {
		if (currentCache != null) {
			currentCache.setState(fileName, position, state);
		}
	}

	public final void setItemFlag(String fileName, boolean downloaded) {
		if (currentCache != null) {
			currentCache.setDownloaded(fileName, downloaded);
		}
	}

	/**
	 * The builder is shared and mutated: content text and progress persist between builds, which
	 * is why download() resets the text to "".
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory("service")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Answers with currentCache.hasItem, that is, whether the map has an entry for the name.
	 */
	public final boolean isDownloaded(String fileName) {
		if (currentCache != null) {
			return currentCache.hasItem(fileName);
		}

		return false;
	}

	public final boolean isCached(String fileName) {
		if (currentCache != null) {
			return currentCache.isCached(fileName);
		}

		return false;
	}

	public final String getCachedPath(String fileName) {
		if (currentCache != null) {
			return currentCache.getCachedPath(fileName);
		}

		return "";
	}

	public final String getItemPath(String fileName) {
		if (currentCache != null) {
			return currentCache.getItemPath(fileName);
		}

		return "";
	}

	/***
	 * Retrieves detailed data of a cache item
	 * @param fileName The name of the file associated with the desired item
	 * @return The CacheItem instance containing the data
	 */
	public final CacheItem getCacheItem(String fileName) {
		// Returns CacheItem.empty() instead of null when no map is present.
		if (currentCache != null) {
			return currentCache.getItem(fileName);
		}

		return CacheItem.empty();
	}

	/***
	 * Deletes the cached copy of a file
	 * @param fileName The unique name of the file to be deleted
	 * @return Whether the file was cached
	 */
	public final boolean deleteCache(String fileName) {
		// Returns true whenever the item is cached and the policy allows it, even if the deletion
		// is still running or the path is empty; the outcome comes later as a DELETED or ERROR
		// broadcast. When the file is already gone, the flags are reset with no broadcast.
		if (currentCache != null) {
			if (fileName != null && fileName.length() > 0) {
				if (CachePolicy.isAllowed()) {
					final String key = fileName;

					if (currentCache.isCached(fileName)) {
						final String path = currentCache.getCachedPath(fileName);

						if (path != null && path.length() > 0) {
							File actualFile = new File(path);

							if (actualFile.exists()) {
								AsyncFileCheck check = new AsyncFileCheck(new AsyncFileCheck.FileCheckCallback() {
									@Override
									public void onComplete(boolean success) {
										if (success) {
											currentCache.setDownloaded(key, false);
											currentCache.setState(key, CacheItem.CacheState.READY);
											broadcastDeleted(key, path);
										} else {
											broadcastError(key, getString(R.string.unable_to_delete_file, path));
										}
									}
								});

								check.execute(path);
							} else {
								currentCache.setDownloaded(key, false);
								currentCache.setState(key, CacheItem.CacheState.READY);
							}
						}

						return true;
					}
				}
			}
		}

		return false;
	}

	/***
	 * Requests the download of a specific file in the server
	 * @param fileName The unique name of the file
	 * @param overwrite Whether an already cached copy should be ignored
	 * @param autoplay Whether the file should autoplay after download
	 * @param autoplayIntent The (pre-allocated) autoplay intent to be triggered after download
	 * @return Whether the file was requested successfully
	 */
	public final boolean download(String fileName, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A URI already pending returns true without adding a second foreground count.
		if (isPending(fileName)) { return true; }
		// Foreground starts before any check below, so each answer that starts no download ends it.
		startForegroundNotification(getNotificationBuilder().setContentText("").build());

		if (currentCache != null) {
			if (fileName != null && fileName.length() > 0) {
				// A cached entry whose file no longer exists falls through and is downloaded
				// again.
				if (!overwrite && currentCache.isCached(fileName)) {
					String targetPath = currentCache.getCachedPath(fileName);
					final File target = new File(targetPath);

					if (target.exists()) {
						currentCache.setState(fileName, CacheItem.CacheState.READY);
						broadcastAlreadyInCache(fileName, targetPath);
						finishDownload();
						return true;
					}
				}

				if (CachePolicy.isAllowed()) {
					currentCache.setState(fileName, CacheItem.CacheState.QUEUED);
					// NOTE: Try creating it in case it doesn't exist
					new File(currentCache.getDirectory()).mkdirs();
					String targetPath;
					// The generated path is stored in the map and then read back with
					// getCachedPath for TO_PATH.
					targetPath = currentCache.generatePath(fileName);
					currentCache.setPath(fileName, targetPath);
					Intent downloadIntent = new Intent(this, FileDownloader.class);
					downloadIntent.putExtra("com.velbeRen.extra.FROM_URI", fileName);
					downloadIntent.putExtra("com.velbeRen.extra.TO_PATH", currentCache.getCachedPath(fileName));
					downloadIntent.putExtra("com.velbeRen.extra.ACCEPT_HEADER", "audio/*");
					downloadIntent.putExtra("com.velbeRen.extra.AUTOPLAY", autoplay);
					// This tag lets the downloader receiver compute forCurrent; a download that
					// finishes after a file switch is sent to the updater for its original map.
					downloadIntent.putExtra("com.velbeRen.extra.AUDIO_CACHE_FILENAME", currentFileName);
					long timeStamp = System.currentTimeMillis();
					downloadIntent.putExtra("com.velbeRen.extra.TIMESTAMP", timeStamp);

					if (autoplayIntent != null) {
						downloadIntent.putExtra("com.velbeRen.extra.AUTOPLAY_INTENT", autoplayIntent);
					}

					// The downloader is always told not to overwrite; the overwrite argument only
					// decides whether the cache check above is skipped.
					downloadIntent.putExtra("com.velbeRen.extra.OVERWRITE", false);
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					unacceptableMimeTypes.add("text/html");
					// Responses of type text/html are listed as unacceptable to the downloader.
					downloadIntent.putStringArrayListExtra("com.velbeRen.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					startService(downloadIntent);
					// Added after the service starts; the receivers remove it and count down when
					// a result arrives.
					addPendingDownload(fileName);
					return true;
				}
			}
		}

		// Reached when there is no map, the name is empty, or the policy refuses; this undoes the
		// foreground count taken above.
		finishDownload();
		return false;
	}

	/***
	 * Requests a download of a specific file in the server
	 * @param fileName The unique name of the file
	 * @return Whether the file was requested successfully
	 */
	public final boolean requestDownload(String fileName) {
		return download(fileName, false, false, null);
	}

	/***
	 * Cancels the download of a remote file
	 * @param fileName The name of the file to be cancelled
	 */
	public final void cancelDownload(String fileName) {
		// A cancel is sent only for QUEUED or DOWNLOADING items. The downloader's CANCELLED
		// broadcast then drives the state change and the count-down.
		if (currentCache != null) {
			if (fileName != null && fileName.length() > 0) {
				CacheItem.CacheState status = currentCache.getState(fileName);

				if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
					Intent cancelIntent = new Intent("com.velbeRen.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					cancelIntent.putExtra("com.velbeRen.extra.FROM_URI", fileName);
					long timeStamp = System.currentTimeMillis();
					cancelIntent.putExtra("com.velbeRen.extra.TIMESTAMP", timeStamp);
					cancelIntent.putExtra("com.velbeRen.extra.AUDIO_CACHE_FILENAME", currentFileName);
					startService(cancelIntent);
				}
			}
		}
	}

	/***
	 * Requests the merging of the specified audio cache with the current audio cache
	 * @param fileName The unique name of the cache map file
	 */
	public final void mergeAndDelete(String fileName) {
		// Names flagged not found and the current file are skipped. The result returns through the
		// loader receiver's MERGE_AND_DELETE branch.
		if (fileName.length() > 0) {
			if (!isMarkedNotFound(this, fileName)) {
				if (!fileName.equals(currentFileName)) {
					Intent mergeIntent = new Intent(this, AudioCacheLoader.class);
					mergeIntent.putExtra("com.velbeRen.extra.FILENAME", fileName);
					mergeIntent.putExtra("com.velbeRen.extra.MERGE_AND_DELETE", true);
					startService(mergeIntent);
				}
			}
		}
	}

	/***
	 * Broadcasts the completion of a download for the specified file
	 * @param fileName The unique name of the file
	 * @param path The absolute path in the external device
	 */
	final void broadcastDownloaded(String fileName, String path) {
		Intent intent = new Intent();
		intent.setAction("com.velbeRen.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velbeRen.extra.FROM_URI", fileName);
		intent.putExtra("com.velbeRen.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/***
	 * Broadcasts the current download status of the file
	 * @param fileName The unique name of the file
	 * @param path The absolute path in the external device
	 */
	private void broadcastDownloading(String fileName, String path) {
		Intent intent = new Intent();
		intent.setAction("com.velbeRen.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velbeRen.extra.FROM_URI", fileName);
		intent.putExtra("com.velbeRen.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/***
	 * Broadcasts the deletion of the file with the specified name
	 * @param fileName The unique name of the file
	 * @param path The absolute path in the external device
	 */
	final void broadcastDeleted(String fileName, String path) {
		Intent intent = new Intent();
		intent.setAction("com.velbeRen.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velbeRen.extra.FROM_URI", fileName);
		intent.putExtra("com.velbeRen.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/***
	 * Broadcasts the cancellation of a cache load or save
	 * @param fileName The unique name of the cache map file
	 */
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.velbeRen.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velbeRen.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/***
	 * Broadcasts the generic error state
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.velbeRen.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The generic error carries an empty FILE extra and no ERROR_MESSAGE.
		intent.putExtra("com.velbeRen.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/***
	 * Broadcasts the error state of a download, passing the error description as the file extra
	 * @param error The brief description of the error
	 */
	private void broadcastError(String error) {
		Intent intent = new Intent();
		intent.setAction("com.velbeRen.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velbeRen.extra.FILE", error);
		broadcastManager.sendBroadcast(intent);
	}

	/***
	 * Broadcasts the specific error state of a file
	 * @param file The unique name of the file
	 * @param error The brief description of the error
	 */
	final void broadcastError(String file, String error) {
		Intent intent = new Intent();
		intent.setAction("com.velbeRen.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Unlike the other overloads, this one sets both ERROR_MESSAGE and FILE.
		intent.putExtra("com.velbeRen.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.velbeRen.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	/***
	 * Broadcasts the file is already cached
	 * @param uri The unique name of the file being requested
	 * @param path The absolute path to the cached file
	 */
	private void broadcastAlreadyInCache(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.velbeRen.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velbeRen.extra.FROM_URI", uri);
		intent.putExtra("com.velbeRen.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/***
	 * Broadcasts that the specified audio cache map was saved
	 * @param fileName The unique name of the file
	 */
	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.velbeRen.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velbeRen.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/***
	 * Broadcasts the load of the specified audio cache map
	 * @param fileName The unique name of the file
	 */
	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.velbeRen.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velbeRen.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}
}
