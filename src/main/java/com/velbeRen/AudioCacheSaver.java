package com.velbeRen;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the cache map file of that name and answers SAVED,
 * CANCELLED or ERROR, with all extras of the request.
 */
public class AudioCacheSaver extends IntentService {
	// Set when the service is stopped before the work finishes.
	protected volatile boolean cancelled;

	public AudioCacheSaver() {
		this("AudioCacheSaver");
	}

	/**
	 * IntentService uses the name for its worker thread. Subclasses pass their own name here.
	 */
	protected AudioCacheSaver(String name) {
		super(name);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so each start enters the foreground.
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());
		// The superclass queues the intent, and onHandleIntent runs it on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// This flag is set before super.onDestroy(), so an onHandleIntent still running on the
		// worker thread sees it at its final check.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.velbeRen.extra.FILENAME");
		String action = "com.velbeRen.AudioCacheSaver.broadcast.SAVED";

		try {
			// AudioCacheService registers the map before it starts the saver.
			AudioCacheService.getCache(fileName).write(this, fileName);
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			action = "com.velbeRen.AudioCacheSaver.broadcast.ERROR";
		}

		// Cancellation takes priority over SAVED and ERROR. A service stopped during the write
		// answers CANCELLED even if the write finished.
		if (cancelled) {
			action = "com.velbeRen.AudioCacheSaver.broadcast.CANCELLED";
		}

		reply(this, intent, action);
	}

	// Answers a request with all of its extras.
	static void reply(Context context, Intent request, String action) {
		Intent broadcastIntent = new Intent(action);
		// Receivers must list CATEGORY_DEFAULT in their filters, because a filter matches only
		// when it holds every category of the intent.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The reply carries every request extra, including the file name, so one receiver can tell
		// replies apart.
		broadcastIntent.putExtras(request.getExtras());
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
	}
}
