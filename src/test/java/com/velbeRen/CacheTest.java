/*
 * Runs AudioCacheService's download, delete, cancel, save and load jobs as started intents against
 * a local HttpServer whose every reply declares a 3 MiB body, and checks the results in the
 * recorded local broadcasts, the notification's progress, the cached files and the cache items.
 * setUp registers the cache file names, starts the server, builds a Phone and the service through
 * it, then registers the recorder. tearDown releases any held reply, unregisters the recorder,
 * destroys the service and stops the server. Every wait goes through Phone.settle, which delivers
 * started intents and idles the main looper.
 */
package com.velbeRen;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// The download cache's jobs, started as the screens start them, against a server on 127.0.0.1.
// AudioCache broadcasts about downloads show that AudioCacheService received FileDownloader's.
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	// 3 MiB: the downloader reports progress every 2 MiB, then at the end.
	static final byte[] TRACK = new byte[3 << 20];
	/**
	 * 2097152 bytes, where a /held/ reply pauses and where the first progress report falls, so a
	 * held download shows 2097152/3145728 in the notification.
	 */
	static final int STEP = 2 << 20;
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The server threads and the receiver both write to these lists, hence the synchronized
	 * wrappers; log keeps arrival order, and accepts gets one entry per request.
	 */
	final List<String> log = Collections.synchronizedList(new ArrayList<>());
	final List<String> accepts = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Counted down once, by a test or by tearDown; until then each /held/ reply waits up to 10
	 * seconds after its first STEP bytes.
	 */
	final CountDownLatch release = new CountDownLatch(1);
	HttpServer server;
	Phone phone;
	AudioCacheService cache;

	// Records the broadcasts by action (without "com.velbeRen.") and, with each PROGRESS, the
	// download notification's progress.
	final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			log.add(intent.getAction().substring(13));
			// The notification is looked up on every broadcast but logged only for PROGRESS, and a
			// null one (none posted) logs nothing.
			Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
			if (intent.getAction().endsWith("PROGRESS") && n != null)
				log.add("notified " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		}
	};

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Both names are registered before the service is created; "t.dat" is the file the save
		// and load test makes current.
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheService.registerCache("t.dat", null);
		// Port 0 lets the system pick a free port, which url() reads back from
		// server.getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool serves each request on its own thread, so a /held/ reply waiting on the
		// latch does not hold up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		// Paths ending .html are served as a web page; /held/ stops after 2 MiB until released.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Added before any reply is sent, so accepts.size() also counts requests, as the
			// second-download test relies on.
			accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
			// A .html path gets text/html, the content type the error test expects to be refused.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// Content-Length always declares the full 3 MiB, even when the client goes away before
			// the body ends.
			exchange.sendResponseHeaders(200, TRACK.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(TRACK, 0, STEP);
				out.flush();
				if (path.startsWith("/held/"))
					release.await(10, TimeUnit.SECONDS);
				out.write(TRACK, STEP, TRACK.length - STEP);
			} catch (Exception e) {
				// The client went away
			}
		});
		server.start();
		// Phone empties the broadcast bus, so the recorder must be registered after it, as it is
		// below.
		phone = new Phone();
		// The same instance whose binder Phone handed to bindService, so direct calls and the
		// screens' calls reach one service.
		cache = phone.service(AudioCacheService.class);
		IntentFilter filter = new IntentFilter();
		// AudioCache results and FileDownloader progress and cancels are listed apart, so each log
		// entry keeps its sender, e.g. "AudioCache.broadcast.DOWNLOADED".
		for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"})
			filter.addAction("com.velbeRen.AudioCache.broadcast." + a);
		for (String a : new String[] {"PROGRESS", "CANCELLED"})
			filter.addAction("com.velbeRen.FileDownloader.broadcast." + a);
		// An intent's categories must all be present in the filter for it to match, so DEFAULT is
		// added here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		// Released first, so a reply thread still waiting on the latch ends before server.stop.
		release.countDown();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		// The service goes, so its receivers do not outlive the test.
		cache.onDestroy();
		server.stop(0);
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	Intent intent(String action, String uri) {
		// FROM_URI carries the url; the save and load tests pass null, so the extra is null there.
		return new Intent("com.velbeRen.AudioCache.action." + action, null, app, AudioCacheService.class).putExtra("com.velbeRen.extra.FROM_URI", uri);
	}

	void start(String action, String uri) {
		app.startService(intent(action, uri));
	}

	void await(BooleanSupplier done) {
		// Polls for up to 10 s, settling the phone between checks; on timeout the assertion
		// message carries the log so far.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); phone.settle())
			assertTrue("timed out; got " + log, System.currentTimeMillis() < end);
	}

	void download(String uri) {
		start("DOWNLOAD", uri);
		await(() -> log.contains("AudioCache.broadcast.DOWNLOADED"));
	}

	@Test
	public void downloadFetchesTheUrlIntoTheCacheAndAutoplays() throws Exception {
		String uri = url("/a/track.mp3");
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		// AUTOPLAY with its PendingIntent asks for the given broadcast once the file is in; the
		// last assert checks it was sent.
		app.startService(intent("DOWNLOAD", uri).putExtra("com.velbeRen.extra.AUTOPLAY", true).putExtra("com.velbeRen.extra.AUTOPLAY_INTENT", autoplay));
		await(() -> log.contains("AudioCache.broadcast.DOWNLOADED"));
		// The last progress report is the full length, 3145728/3145728, as shown by the
		// notification.
		assertTrue(log.toString(), log.containsAll(Arrays.asList("AudioCache.broadcast.DOWNLOADING",
				"FileDownloader.broadcast.PROGRESS", "notified " + TRACK.length + "/" + TRACK.length)));
		assertEquals(Arrays.asList("audio/*"), accepts);
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
		assertArrayEquals(TRACK, Files.readAllBytes(new File(cache.getCachedPath(uri)).toPath()));
		// Local broadcasts go through LocalBroadcastManager, not the application, so the first
		// recorded broadcast is the autoplay one.
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void secondDownloadOfACachedUrlAnswersAlreadyInCache() {
		String uri = url("/a/track.mp3");
		download(uri);
		log.clear();
		start("DOWNLOAD", uri);
		// One settle is enough, since an already cached url needs no network work.
		phone.settle();
		assertEquals(Arrays.asList("AudioCache.broadcast.ALREADY_IN_CACHE"), log);
		// Still one request: the second DOWNLOAD never reached the server.
		assertEquals(1, accepts.size());
		// Nothing is downloading, so the download notification is gone.
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheCachedFile() {
		String uri = url("/a/track.mp3");
		download(uri);
		// The path is taken before DELETE, to check that the file itself is gone afterwards.
		File file = new File(cache.getCachedPath(uri));
		start("DELETE", uri);
		await(() -> log.contains("AudioCache.broadcast.DELETED"));
		assertFalse(file.exists());
		assertFalse(cache.isCached(uri));
	}

	@Test
	public void cancelStopsARunningDownloadButNotAnOlderCancel() {
		String uri = url("/held/track.mp3");
		start("DOWNLOAD", uri);
		// Held after 2 MiB, with the progress notification showing.
		await(() -> log.contains("notified " + STEP + "/" + TRACK.length));
		// Taken while the partial file is being written, to check later that the cancel removes
		// it.
		String path = cache.getCachedPath(uri);
		Intent stale = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
		// TIMESTAMP 1 is older than the running download, so this cancel must be ignored, as the
		// next assert checks.
		stale.putExtra("com.velbeRen.extra.FROM_URI", uri).putExtra("com.velbeRen.extra.TIMESTAMP", 1L);
		app.startService(stale);
		phone.settle();
		assertFalse(log.contains("FileDownloader.broadcast.CANCELLED"));
		// The screens' "Cancel download"
		cache.cancelDownload(uri);
		phone.settle();
		// The latch is released only after the cancel has been delivered, so the download cannot
		// complete first.
		release.countDown();
		// Two CANCELLED broadcasts are awaited; the stale cancel sent none, as asserted above.
		await(() -> Collections.frequency(log, "FileDownloader.broadcast.CANCELLED") == 2);
		// One more settle so the cache has handled the last broadcast before its state is read.
		phone.settle();
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
		assertFalse(new File(path).exists());
		assertFalse(log.contains("AudioCache.broadcast.DOWNLOADED"));
		assertFalse(log.contains("AudioCache.broadcast.ERROR"));
	}

	@Test
	public void aCancelWithoutExtrasStopsTheRunningDownloadAndTheQueuedOneStillRuns() {
		String held = url("/held/track.mp3"), queued = url("/a/track.mp3");
		start("DOWNLOAD", held);
		start("DOWNLOAD", queued);
		await(() -> log.contains("notified " + STEP + "/" + TRACK.length));
		// A cancel without FROM_URI or TIMESTAMP, which still stops the running held download.
		app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class));
		phone.settle();
		release.countDown();
		// The only url left to finish is the queued one, since the held one is cancelled.
		await(() -> log.contains("AudioCache.broadcast.DOWNLOADED"));
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(held).state);
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(queued).state);
	}

	@Test
	public void refusedContentTypeAndFailedConnectionEndInError() throws Exception {
		String page = url("/a/page.html");
		String closed;
		// The socket is closed when the try ends, so nothing listens on that port and the
		// connection fails.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closed = "http://127.0.0.1:" + s.getLocalPort() + "/a/track.mp3";
		}
		start("DOWNLOAD", page);
		start("DOWNLOAD", closed);
		await(() -> Collections.frequency(log, "AudioCache.broadcast.ERROR") == 2);
		assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(page).state);
		assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(closed).state);
		// The refused page left no file at its cache path.
		assertFalse(new File(cache.getCachedPath(page)).exists());
	}

	@Test
	public void saveCacheWritesTheMapAndLoadCacheReadsItIntoTheCurrentOne() throws Exception {
		// Settled before items are set, so any work the switch starts has ended first.
		cache.setCurrentFile("t.dat");
		phone.settle();
		cache.setItemFlag("a", true);
		cache.setItemState("a", CacheItem.CacheState.DOWNLOADED);
		start("SAVE_CACHE", null);
		await(() -> log.contains("AudioCache.broadcast.SAVED"));
		// Read straight from disk to see what SAVE_CACHE wrote.
		AudioCacheMap file = AudioCacheMap.read(app, "t.dat");
		assertTrue(file.isCached("a"));
		// The file gains an item; a load adds it and keeps the current items (merge).
		file.setDownloaded("b", true);
		file.write(app, "t.dat");
		// Changed after saving: if "a" still reads READY after the load, the load merged into the
		// current map and did not replace it.
		cache.setItemState("a", CacheItem.CacheState.READY);
		start("LOAD_CACHE", null);
		await(() -> log.contains("AudioCache.broadcast.LOADED"));
		assertTrue(cache.isCached("b"));
		assertEquals(CacheItem.CacheState.READY, cache.getCacheItem("a").state);
	}

	@Test
	public void aScreenMergesItsOldCacheFileOnceAndMarksMissingOnes() throws Exception {
		// An old per-screen file, written before the screen opens so the bind finds it.
		AudioCacheMap old = new AudioCacheMap(1024, null);
		old.setDownloaded("a", true);
		old.write(app, "Audio474382_cache.dat");
		// Binding, the screen makes audio_cache.dat current and merges its own old file into it.
		phone.open(Audio474382.class);
		assertTrue(cache.isCached("a"));
		assertTrue(AudioCacheService.getCache("audio_cache.dat").isCached("a"));
		assertFalse(app.getFileStreamPath("Audio474382_cache.dat").exists());
		// A missing source is marked too; merged and missing ones are not requested again.
		cache.mergeAndDelete("gone.dat");
		phone.settle();
		cache.mergeAndDelete("gone.dat");
		cache.mergeAndDelete("Audio474382_cache.dat");
		// Neither the repeat of "gone.dat" nor the already merged name started a service.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
