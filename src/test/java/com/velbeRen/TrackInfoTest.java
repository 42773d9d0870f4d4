package com.velbeRen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

// Track info from a row's context menu on each screen: rows 0, 1 and 2 are an asset, an http
// track and a live stream. The live stream's server is one the test starts on 127.0.0.1.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {{Audio474382.class}, {Audio474383.class}, {Audio474422.class},
				{Audio474429.class}, {Audio474430.class}, {Audio555838.class}});
	}

	private final Class<? extends Activity> screenClass;
	private Phone phone;
	private Activity screen;
	private HttpServer server;
	/**
	 * Written by the test thread and read on the server's handler thread.
	 */
	private volatile String page;
	/**
	 * answer holds each response back until the test releases it; answered opens once a body has
	 * been sent.
	 */
	private final CountDownLatch answer = new CountDownLatch(1);
	private final CountDownLatch answered = new CountDownLatch(1);
	private final AtomicInteger requests = new AtomicInteger();

	public TrackInfoTest(Class<? extends Activity> screenClass) {
		this.screenClass = screenClass;
	}

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /7.html has a handler; any other path on this server gets 404.
		server.createContext("/7.html", exchange -> {
			// Counted before the wait, so a request counts even while it is held.
			requests.incrementAndGet();
			try {
				answer.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			// The length is in bytes, which for UTF-8 can exceed the character count.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
			answered.countDown();
		});
		server.start();
		phone = new Phone();
		screen = phone.open(screenClass).get();
		Field field = screenClass.getDeclaredField("playlist");
		field.setAccessible(true);
		// The playlist loads in the background.
		for (int i = 0; i < 100 && field.get(screen) == null; i++)
			phone.settle();
		Playlist playlist = (Playlist) field.get(screen);
		// Rows 1 and 2 now point at this server before any test opens track info.
		playlist.getItem(1).url = url("/track.mp3");
		playlist.getItem(2).url = url("/;stream.mp3");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void assetTrack() {
		// Every asset descriptor maps to the key "asset", so the metadata added under that key
		// applies to row 0.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
		String text = trackInfo(0);
		assertTrue(text, text.startsWith("Tone\n") && text.contains("A short tone shipped with the app."));
		assertTrue(text, text.contains("Tag Artist"));
	}

	@Test
	public void httpTrack() {
		// The key must be row 1's URL exactly as set in setUp.
		ShadowMediaMetadataRetriever.addMetadata(url("/track.mp3"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		String text = trackInfo(1);
		assertTrue(text, text.startsWith("Example Track\n") && text.contains("An audio file on the web."));
		assertTrue(text, text.contains("1999"));
	}

	@Test
	public void liveStream() {
		// The song title keeps its commas; tags are matched in any case.
		page = "<HTML><BODY>12,1,30,100,9,128,Song, with commas</BODY></HTML>";
		// Released before the lookup, so the server answers at once.
		answer.countDown();
		String text = trackInfo(2);
		assertTrue(text, text.startsWith("Example Radio\n\nSong, with commas\n") && text.contains("A live stream."));
		// From 12,1,30,100,9,128: current listeners 12 and 9, peak 30, maximum 100 and bitrate
		// 128, and the status reads online.
		for (String line : new String[] {screen.getString(R.string.metadata_status_online), screen.getString(R.string.metadata_current_listeners, 12, 9),
				screen.getString(R.string.metadata_peak_listeners, 30), screen.getString(R.string.metadata_max_listeners, 100), screen.getString(R.string.metadata_bitrate, 128)})
			assertTrue(text, text.contains(line));
	}

	@Test
	public void failedLookup() {
		// Unreadable tags still show the track's own title and description.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url("/track.mp3")), new IllegalArgumentException());
		String text = trackInfo(1);
		assertTrue(text, text.startsWith("Example Track\nDescription\nAn audio file on the web."));
	}

	@Test
	public void badStatusPage() {
		// A page that is not 7.html gives 474383's error, elsewhere the track's own info.
		page = "<html><body>12,1,30,x,9,128,Song</body></html>";
		answer.countDown();
		String text = trackInfo(2);
		if (screenClass == Audio474383.class)
			assertTrue(text, text.contains(screen.getString(R.string.error_message_metadata_request)) && !text.contains("Song"));
		else
			assertTrue(text, text.startsWith("Example Radio\nDescription\nA live stream."));
		if (screenClass == Audio474422.class) {
			// 474422 remembers the failed address and does not ask its server again.
			trackInfo(2);
			assertEquals(1, requests.get());
		}
	}

	@Test
	public void cancelStopsLookup() throws Exception {
		// answer is not released yet, so the lookup waits while the progress dialog shows.
		page = "<html><body>12,1,30,100,9,128,Song</body></html>";
		open(2, R.string.audio_context_menu_track_info);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// The lookup is cancelled first; the server answers only after that.
		progress.onBackPressed();
		answer.countDown();
		// Fails if the server has not sent its answer within 10 seconds.
		assertTrue(answered.await(10, TimeUnit.SECONDS));
		phone.settle();
		assertFalse(progress.isShowing());
		// The late answer opened no dialog after the cancelled progress.
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	/** Long-presses a row and chooses a context menu item, as a person would. */
	private void open(int row, int item) {
		RecyclerView recycler = Start.find(screen.getWindow().getDecorView(), RecyclerView.class);
		recycler.findViewHolderForAdapterPosition(row).itemView.performLongClick();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Every menu entry with the item's text is clicked; there is no break.
		for (int i = 0; i < menu.getCount(); i++)
			if (menu.getItemAtPosition(i).toString().equals(screen.getString(item)))
				menu.performItemClick(null, i, i);
		phone.settle();
	}

	/** The visible text of what track info shows, once the lookup is done. */
	private String trackInfo(int row) {
		open(row, R.string.audio_context_menu_track_info);
		// Waits at most 50 settles for the progress dialog to be replaced.
		for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++)
			phone.settle();
		StringBuilder text = new StringBuilder();
		Start.collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
		return text.toString();
	}
}
