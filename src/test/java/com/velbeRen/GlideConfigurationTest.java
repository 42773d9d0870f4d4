/*
 * Writes a 4x4 JPEG to the cache directory, loads it through Glide as a bitmap, and checks the
 * decoded config, so the test fails when the app's GlideModule is not applied.
 */
package com.velbeRen;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// The manifest's GlideModule reaches the Glide that Glide.get builds: an opaque JPEG, which Glide
// would otherwise decode as RGB_565, decodes as ARGB_8888.
@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
	@Test
	public void glideDecodesArgb8888() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File jpeg = new File(app.getCacheDir(), "a.jpg");
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		final Bitmap[] decoded = new Bitmap[1];
		// Builds the Glide singleton before the load, with the manifest's module in place.
		Glide.get(app);
		Glide.with(app).load(jpeg).asBitmap().into(new SimpleTarget<Bitmap>(4, 4) {
			@Override
			public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
				decoded[0] = bitmap;
			}
		});
		// Idles the main looper every 10 ms for up to 10 s, because the result is delivered there;
		// on timeout decoded[0] stays null and the assertion below fails.
		for (long end = System.currentTimeMillis() + 10000; decoded[0] == null && System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Bitmap.Config.ARGB_8888, decoded[0].getConfig());
	}
}
