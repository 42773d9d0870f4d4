package com.velbeRen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: the layout comes from the setContentView() hook, the title sits in the
 * action bar, and Up goes to the first parent in getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

	static class ActivityHelper {
		// The parent is reachable when the activity names one.
		boolean isReachable(AndromoActivity activity, String style) {
			return activity.getParentClassNamesArray().length > 0;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subclass sets its layout here, before the action bar is read on the next line.
		setContentView();
		// Up is shown only when isParentReachable() is true, the same check onOptionsItemSelected
		// uses.
		getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The swatch is the theme's toolbar colour; -1 lets the screen take its text colour from
		// the toolbar theme.
		onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
		// Ads load once the first frame is under way.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(int titleId) {
		getSupportActionBar().setTitle(titleId);
	}

	// The screens inflate their own menu before calling this, and all pass false: the base adds nothing.
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// Index 0 needs a non-empty array; this relies on isParentReachable() being false for
			// an empty one.
			Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			// CLEAR_TOP returns to a parent instance already in the task and closes what is above
			// it; finish() closes this screen either way.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onDelayedAdLoad() {
	}

	public abstract String[] getParentClassNamesArray();

	protected abstract void setContentView();

	protected abstract boolean isParentReachable();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);
}
