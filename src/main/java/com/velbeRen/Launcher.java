/*
 * Shows a plain list of screen titles and starts the matching activity on a tap. Two parallel
 * arrays are indexed by the same row position.
 */
package com.velbeRen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

// The app's start: lists the six audio screens by their titles and opens the one chosen.
public class Launcher extends AppCompatActivity implements AdapterView.OnItemClickListener {
	static final Class<?>[] SCREENS = { Audio474382.class, Audio474383.class, Audio474422.class,
			Audio474429.class, Audio474430.class, Audio555838.class };
	/**
	 * Parallel to SCREENS: entry i titles SCREENS[i]. Both arrays must keep the same length and
	 * order, or a tap opens the wrong screen or runs past SCREENS.
	 */
	static final int[] TITLES = { R.string.Audio474382_activity_title, R.string.Audio474383_activity_title,
			R.string.Audio474422_activity_title, R.string.Audio474429_activity_title,
			R.string.Audio474430_activity_title, R.string.Audio555838_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Titles are resolved from their resource ids once here, because ArrayAdapter shows the
		// strings it is given.
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++)
			titles[i] = getString(TITLES[i]);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position indexes TITLES and therefore SCREENS. For example, the third row
		// (position 2) opens Audio474422.
		startActivity(new Intent(this, SCREENS[position]));
	}
}
