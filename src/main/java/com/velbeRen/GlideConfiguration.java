package com.velbeRen;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Sets global decode options for the image loader.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 options) {
        // Asks for 32-bit ARGB bitmaps, trading memory for full colour and alpha.
        options.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
