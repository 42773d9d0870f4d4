// Stand-in for the ad service: it loads nothing and shows nothing.
package com.velbeRen;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {
	static void loadInto(Activity activity, LinearLayout layout) {
	}

	static void resume() {
	}
}
