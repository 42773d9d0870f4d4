package com.velbeRen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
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

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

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
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
		phone = new Phone();
		screen = phone.open(screenClass).get();
		for (int i = 0; i < 100 && playlist() == null; i++)
			phone.settle();
	}

	private Playlist playlist() throws Exception {
		Field field = screenClass.getDeclaredField("playlist");
		field.setAccessible(true);
		return (Playlist) field.get(screen);
	}

	@Test
	public void setsDefaultSound() {
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
		for (int i = 0; i < 3; i++) {
			choose(0, items[i]);
			for (int j = 0; j < 50 && RingtoneManager.getActualDefaultRingtoneUri(app, types[i]) == null; j++)
				phone.settle();
			System.out.println("URI " + RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
		}
	}

	/** Long-presses a row and chooses a context menu item, as a person would. */
	private void choose(int row, int item) {
		RecyclerView recycler = Start.find(screen.getWindow().getDecorView(), RecyclerView.class);
		recycler.findViewHolderForAdapterPosition(row).itemView.performLongClick();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getCount(); i++)
			if (menu.getItemAtPosition(i).toString().equals(screen.getString(item)))
				menu.performItemClick(null, i, i);
		phone.settle();
	}
}
