/*
 * Drives the screens as they are opened from the launcher. TheLauncher reads the six titles from
 * the launcher's list. EachScreen runs every test once for each entry in Launcher.SCREENS, with
 * the screen class, its simple name for the run's label, and its title resource. Tests open a
 * screen through Phone and, where they need the list filled, call settle up to 100 times until the
 * adapter or row appears. They check theme colours, Up navigation, the track info dialog surviving
 * recreation, and the go-to-current-track toast.
 */
package com.velbeRen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The six screens as a person reaches them from the launcher.
@RunWith(Enclosed.class)
public class ScreenTest {
	@RunWith(RobolectricTestRunner.class)
	public static class TheLauncher {
		@Test
		public void launcherListsTheSixTitles() {
			Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
			// The launcher's list is taken as the first child of the content frame, with no id of
			// its own.
			ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
			List<String> titles = new ArrayList<>();
			for (int i = 0; i < list.getCount(); i++)
				titles.add(list.getItemAtPosition(i).toString());
			assertEquals(Arrays.asList("Audio 474382", "Audio 474383", "Audio 474422", "Audio 474429", "Audio 474430", "Audio 555838"), titles);
		}
	}

	@RunWith(ParameterizedRobolectricTestRunner.class)
	public static class EachScreen {
		/**
		 * Runs are named by the screen's simple name, the second parameter.
		 */
		@ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
		public static List<Object[]> screens() {
			List<Object[]> screens = new ArrayList<>();
			for (int i = 0; i < Launcher.SCREENS.length; i++)
				screens.add(new Object[] { Launcher.SCREENS[i], Launcher.SCREENS[i].getSimpleName(), Launcher.TITLES[i] });
			return screens;
		}

		private final Class<? extends Activity> screen;
		private final int title;

		/**
		 * name is used only for the run's label.
		 */
		public EachScreen(Class<? extends Activity> screen, String name, int title) {
			this.screen = screen;
			this.title = title;
		}

		@Test
		public void opensWithTitleListAndControlsInTheThemeColours() throws Exception {
			Phone phone = new Phone();
			Activity shown = phone.open(screen).get();
			Toolbar toolbar = Start.find(shown.getWindow().getDecorView(), Toolbar.class);
			assertEquals(shown.getString(title), toolbar.getTitle().toString());
			RecyclerView list = (RecyclerView) shown.findViewById(R.id.recycler);
			// The adapter is set after the screen opens, so the loop settles up to 100 times until
			// it appears.
			for (int i = 0; i < 100 && list.getAdapter() == null; i++)
				phone.settle();
			assertTrue(list.getAdapter().getItemCount() > 0);
			// The controls bar must have a plain ColorDrawable background in the theme's primary
			// colour, or the cast below fails.
			TypedArray theme = shown.obtainStyledAttributes(new int[] { R.attr.colorPrimary });
			assertEquals(theme.getColor(0, 0), ((ColorDrawable) shown.findViewById(R.id.music_controls).getBackground()).getColor());
			// The play button must be tinted with the toolbar title's text colour in SRC_IN mode;
			// the filters are compared with equals.
			int titleColor = Start.find(toolbar, TextView.class).getCurrentTextColor();
			assertEquals(new PorterDuffColorFilter(titleColor, PorterDuff.Mode.SRC_IN), ((ImageView) shown.findViewById(R.id.play)).getColorFilter());
		}

		@Test
		public void upReturnsToTheLauncher() throws Exception {
			Activity shown = new Phone().open(screen).get();
			// The first ImageButton inside the toolbar is taken to be the Up button.
			Start.find(Start.find(shown.getWindow().getDecorView(), Toolbar.class), ImageButton.class).performClick();
			assertEquals(Launcher.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
			assertTrue(shown.isFinishing());
		}

		@Test
		public void rotatingKeepsTheTrackInfoShowing() throws Exception {
			Phone phone = new Phone();
			ActivityController<? extends Activity> controller = phone.open(screen);
			RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
			// Row 0 exists only once the list has laid it out, so the test settles until its
			// holder appears.
			for (int i = 0; i < 100 && list.findViewHolderForAdapterPosition(0) == null; i++)
				phone.settle();
			// A long press opens a menu dialog, and the Track info entry is picked by its text.
			list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
			ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			for (int i = 0; i < menu.getCount(); i++)
				if (menu.getItemAtPosition(i).toString().equals("Track info"))
					menu.performItemClick(null, i, i);
			// Waits until the latest dialog is a showing dialog that is not a progress dialog.
			for (int i = 0; i < 100 && infoDialog() == null; i++)
				phone.settle();
			// recreate stands for rotation; the settle lets the restored dialog show again.
			controller.recreate();
			phone.settle();
			StringBuilder text = new StringBuilder();
			Start.collect(infoDialog().getWindow().getDecorView(), text);
			// The restored dialog's visible text must begin with the line Tone.
			assertTrue(text.toString(), text.toString().startsWith("Tone\n"));
		}

		private static Dialog infoDialog() {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// A progress dialog or a hidden one counts as no info dialog yet.
			return dialog instanceof ProgressDialog || !dialog.isShowing() ? null : dialog;
		}

		@Test
		public void goToCurrentTrackShowsItsToast() throws Exception {
			Activity shown = new Phone().open(screen).get();
			// The menu action is fired directly, without opening the overflow; nothing is playing
			// on a freshly opened screen, so the toast reports no current track.
			Start.find(shown.getWindow().getDecorView(), Toolbar.class).getMenu().performIdentifierAction(R.id.goto_current_track, 0);
			assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		}
	}
}
