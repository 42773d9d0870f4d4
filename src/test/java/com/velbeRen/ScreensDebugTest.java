package com.velbeRen;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ScreensDebugTest {
	@Test
	public void debug() throws Exception {
		Activity shown = new Phone().open(Audio474382.class).get();
		Toolbar toolbar = Start.find(shown.getWindow().getDecorView(), Toolbar.class);
		dump(toolbar, "");
	}
	static void dump(View v, String indent) {
		System.out.println(indent + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + " shown=" + v.isShown() + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
