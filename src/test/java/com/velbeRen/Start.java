/*
 * Runs as a test to reach one screen the way a person would and record what it shows. It opens the
 * launcher, then the screen whose simple class name or title matches the screen property, and
 * clicks the row given by the row property if one is set. It then prints the visible text and
 * draws the window into target/screen.png. find and collect are the view-tree walks the other
 * tests use too.
 */
package com.velbeRen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

// The app's start in its host: opens the launcher as a phone would, then the screen named by
// -Dscreen (its class name or title) and taps row -Drow there; prints the visible text of the
// screen it ends on and writes target/screen.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Phone phone = new Phone();
		Activity shown = Robolectric.buildActivity(Launcher.class).setup().get();
		phone.settle();
		String screen = System.getProperty("screen", "");
		// The loop does not stop at a match, so if both a name and a title matched, the later
		// screen would be the one shown.
		for (int i = 0; i < Launcher.SCREENS.length; i++)
			if (Launcher.SCREENS[i].getSimpleName().equals(screen) || screen.equals(shown.getString(Launcher.TITLES[i])))
				shown = phone.open(Launcher.SCREENS[i].asSubclass(Activity.class)).get();
		String row = System.getProperty("row", "");
		if (!row.isEmpty()) {
			RecyclerView recycler = find(shown.getWindow().getDecorView(), RecyclerView.class);
			// The holder is looked up, not scrolled to, so the row must already be laid out on
			// screen.
			recycler.findViewHolderForAdapterPosition(Integer.parseInt(row)).itemView.performClick();
			phone.settle();
		}
		View root = shown.getWindow().getDecorView();
		StringBuilder text = new StringBuilder();
		collect(root, text);
		System.out.println("== " + shown.getClass().getSimpleName() + "\n" + text);
		// Sizes are raised to at least 1 because createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist; FileOutputStream does not create it.
		try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Depth-first and in child order, checking the view itself first; returns the first match, or
	 * null when the tree has none.
	 */
	static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Skips any subtree that is not shown and appends each non-empty TextView's text, in tree
	 * order, one per line.
	 */
	static void collect(View view, StringBuilder text) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), text);
	}
}
