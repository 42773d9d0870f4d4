package com.velbeRen;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

// The phone's part that Robolectric leaves out, and no more: bound services get a real
// instance's binder, started services get their intents, the main looper runs, and the
// MediaPlayer has a decoder (every source decodes as a track of DURATION ms).
public class Phone {
	public static final int DURATION = 5000;
	private final Map<Class<?>, Service> services = new HashMap<>();
	private final List<Intent> binds = new ArrayList<>();
	private int startId;

	public Phone() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		// A new process: the support library's broadcast bus starts empty.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Every data source decodes as DURATION ms with no preparation delay. Tests that need a
		// failing source set their own provider.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		// The screens bind the player with its START action, and the cache service plainly.
		binds.add(new Intent("com.velbeRen.audio.action.START", null, app, AudioService.class));
		binds.add(new Intent(app, AudioCacheService.class));
		// Binding with either intent returns the binder of the instance that service() keeps. The
		// screens and the test therefore share one service.
		for (Intent bind : binds)
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
					service(Class.forName(bind.getComponent().getClassName()).asSubclass(Service.class)).onBind(bind));
	}

	/** Opens a screen from the launcher as a person would, and lets it settle. */
	public <T extends Activity> ActivityController<T> open(Class<T> screen) {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		// The screen must be in Launcher.SCREENS, and its row must be a laid-out child of the
		// list.
		int row = Arrays.asList(Launcher.SCREENS).indexOf(screen);
		list.performItemClick(list.getChildAt(row), row, row);
		// The click only records the intent. The screen is built from it so that its action and
		// extras reach it.
		ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
		settle();
		return controller;
	}

	/** The running instance of a service, created on first use as the phone would. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> c) {
		Service s = services.get(c);
		if (s == null)
			services.put(c, s = Robolectric.buildService(c).create().get());
		return (T) s;
	}

	/** Delivers the started services' intents and runs the main looper until nothing more comes. */
	public void settle() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// quiet counts empty rounds in a row. Five of them, 20 ms apart (at least about 100 ms),
		// end the loop, which gives worker threads time to post. Any delivered intent resets the
		// count, so starts that keep coming keep it running.
		for (int quiet = 0; quiet < 5; ) {
			Intent intent = app.getNextStartedService();
			// Robolectric records a bind as a start too; a phone only binds.
			if (intent != null && binds.stream().anyMatch(intent::filterEquals))
				continue;
			if (intent != null) {
				quiet = 0;
				try {
					Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
					// startId counts up across all starts, from 1.
					service(c).onStartCommand(intent, 0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			} else {
				quiet++;
				sleep(20);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Keeps the interrupt flag set for the caller.
			Thread.currentThread().interrupt();
		}
	}
}
