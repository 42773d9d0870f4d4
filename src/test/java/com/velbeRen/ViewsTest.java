package com.velbeRen;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// The project's own views.
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	final Activity activity = Robolectric.setupActivity(Activity.class);

	/** An image view as inflated from XML with the given fit, ancestor and ratios, showing a 40x20 drawable. */
	AspectRatioImageView view(String fit, boolean withDrawable) {
		// Attribute values are given as strings, as in XML, and parsed by the view.
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fitDimension, fit).addAttribute(R.attr.parentId, "@android:id/content")
				.addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.25").build());
		ShapeDrawable drawable = new ShapeDrawable();
		// 40x20 gives the 2:1 ratio behind the first four expected sizes below.
		drawable.setIntrinsicWidth(40);
		drawable.setIntrinsicHeight(20);
		if (withDrawable)
			view.setImageDrawable(drawable);
		return view;
	}

	static String measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
		view.measure(widthSpec, heightSpec);
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void aspectRatioImageViewSizesFromItsDrawable() {
		int exactly200 = MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY);
		int atMost300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
		int any = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		// No ancestor with the named id: width keeps its spec, height keeps its spec, both fit the space.
		assertEquals("200x100", measure(view("width", true), exactly200, any));
		// Height is exactly 200, so width is 200 x 40 / 20 = 400.
		assertEquals("400x200", measure(view("height", true), any, exactly200));
		// Both sides at most 300: width binds first, giving 300 and 150.
		assertEquals("300x150", measure(view("width|height", true), atMost300, atMost300));
		// Without a drawable there is no ratio, and both sides come out 0.
		assertEquals("0x0", measure(view("width|height", false), atMost300, atMost300));
		// Inside a 400x400 ancestor, half its width and a quarter of its height, less 20px padding:
		// 180x80 is the space, and the 40x20 drawable fits it at 160x80.
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		AspectRatioImageView capped = view("width|height", true);
		capped.setPadding(10, 10, 10, 10);
		ancestor.addView(capped);
		assertEquals("180x100", measure(capped, atMost300, atMost300));
		// In a window where no view carries the named id, the search ends at the window's root.
		AspectRatioImageView unmatched = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fitDimension, "width").addAttribute(R.attr.parentId, "@android:id/list")
				.addAttribute(R.attr.widthRatio, "0.5").build());
		// Only a width ratio is given for this view.
		activity.setContentView(unmatched);
		assertEquals("200x0", measure(unmatched, exactly200, any));
	}

	@Test
	public void screenListLetsItsAdapterGoWhenDetached() throws Exception {
		Phone phone = new Phone();
		ActivityController<Audio474383> controller = phone.open(Audio474383.class);
		RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
		for (int i = 0; i < 100 && list.getAdapter() == null; i++)
			phone.settle();
		assertTrue(list.getAdapter() != null);
		// Destroying the screen detaches the list, which must then have dropped its adapter.
		controller.pause().stop().destroy();
		assertNull(list.getAdapter());
	}
}
