package com.velbeRen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Setting a track as ringtone, notification or alarm sound from a row's context menu on each
// screen: row 0 is an asset, row 1 an http track, row 2 a live stream.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Every test runs once for each screen class listed below, and the run is named after that
	 * class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {{Audio474382.class}, {Audio474383.class}, {Audio474422.class}, {Audio474429.class}, {Audio474430.class}, {Audio555838.class}});
	}

	private final Class<? extends Activity> screenClass;
	private final Application app = RuntimeEnvironment.getApplication();
	private Phone phone;
	private Activity screen;

	public RingtoneTest(Class<? extends Activity> screenClass) {
		this.screenClass = screenClass;
	}

	@Before
	public void setUp() throws Exception {
		// Setting a sound needs mounted external storage, as refusals shows by removing it, so
		// each test starts mounted and with the write permission.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		phone = new Phone();
		screen = phone.open(screenClass).get();
		// Waits at most 100 settles for the playlist, since every test reads its items.
		for (int i = 0; i < 100 && playlist() == null; i++)
			phone.settle();
	}

	private Playlist playlist() throws Exception {
		// getDeclaredField finds only a field declared on the screen class itself, so each screen
		// needs its own field named playlist.
		Field field = screenClass.getDeclaredField("playlist");
		field.setAccessible(true);
		return (Playlist) field.get(screen);
	}

	@Test
	public void setsDefaultSound() throws Exception {
		// items and types run in step: index i of types is the sound type that index i of items
		// sets.
		int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		byte[] track;
		// Row 0 is an asset; each default sound must read back byte for byte as this file.
		try (InputStream in = app.getAssets().open(playlist().getItem(0).url)) {
			track = in.readAllBytes();
		}
		for (int i = 0; i < 3; i++) {
			choose(menu(0), items[i]);
			Uri uri = awaitSound(types[i]);
			try (InputStream in = app.getContentResolver().openInputStream(uri)) {
				assertArrayEquals(track, in.readAllBytes());
			}
		}
	}

	@Test
	public void asksForSettingsGrant() {
		// With the right denied, the screen has to ask before it can set anything.
		writeSettings(AppOpsManager.MODE_ERRORED);
		choose(menu(0), R.string.audio_context_menu_alarm_sound);
		android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		StringBuilder text = new StringBuilder();
		Start.collect(confirm.getWindow().getDecorView(), text);
		assertTrue(text.toString(), text.toString().contains(screen.getString(R.string.write_settings_permission_request)));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.settle();
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		// The settings screen is started for a result with request code 50, and the result below
		// is delivered against that request.
		assertEquals(50, request.requestCode);
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
		// Nothing is set while the right is still missing.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		// The grant is in place before the result arrives, as the settings screen would leave it.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
		awaitSound(RingtoneManager.TYPE_ALARM);
	}

	@Test
	public void refusals() {
		// Row 2 is the live stream; the toast names the refused sound type.
		choose(menu(2), R.string.audio_context_menu_notification_sound);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		// Without telephony the menu leaves ringtone out, and a menu opened before refuses it.
		ListView menu = menu(0);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		choose(menu, R.string.audio_context_menu_ringtone);
		assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertFalse(titles(menu(0)).contains(screen.getString(R.string.audio_context_menu_ringtone)));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(menu(0), R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		// After one more settle, neither refused type has been set.
		phone.settle();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void serviceError() throws Exception {
		// The http track's server has no such file.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// With no context created, the server answers every path with 404; port 0 took a free
		// port.
		server.start();
		List<Intent> errors = new ArrayList<>();
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_ERROR);
		// The filter lists CATEGORY_DEFAULT so an error intent carrying that category still
		// matches.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent);
			}
		}, filter);
		try {
			playlist().getItem(1).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
			choose(menu(1), R.string.audio_context_menu_notification_sound);
			for (int i = 0; i < 50 && errors.isEmpty(); i++)
				phone.settle();
		} finally {
			// Stopping in finally frees the port even when the menu or the wait throws.
			server.stop(0);
		}
		// get(0) throws if no error arrived within the 50 settles.
		assertTrue(errors.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("FileNotFoundException"));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	/** What the system settings screen sets when the person grants or denies the write-settings right. */
	private void writeSettings(int mode) {
		// The mode is set for this app's own uid and package, the pair a write-settings check asks
		// about.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	/** The default sound of the type, once the service has set it. */
	private Uri awaitSound(int type) {
		// Fails through assertNotNull if the type is still unset after 50 settles.
		for (int i = 0; i < 50 && RingtoneManager.getActualDefaultRingtoneUri(app, type) == null; i++)
			phone.settle();
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		assertNotNull(uri);
		return uri;
	}

	/** Long-presses a row, as a person would, and gives the context menu that opens. */
	private ListView menu(int row) {
		RecyclerView recycler = Start.find(screen.getWindow().getDecorView(), RecyclerView.class);
		// The row must already be laid out; a position with no bound holder gives null here.
		recycler.findViewHolderForAdapterPosition(row).itemView.performLongClick();
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	private static List<String> titles(ListView menu) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.getCount(); i++)
			titles.add(menu.getItemAtPosition(i).toString());
		return titles;
	}

	private void choose(ListView menu, int item) {
		// The item is found by its shown text; an item missing from the menu gives index -1.
		int i = titles(menu).indexOf(screen.getString(item));
		menu.performItemClick(null, i, i);
		phone.settle();
	}
}
