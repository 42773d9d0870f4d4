/*
 * LinearLayout that, on its first draw, stores the canvas's maximum bitmap width and height in
 * BitmapLimits when the canvas is hardware accelerated, then turns off its own drawing.
 */
package com.velbeRen;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    ////////////// Constructor //////////////

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default; this flag lets onDraw run once to read the limits.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    ////////////// Drawing //////////////

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The maximum bitmap size queries on Canvas exist only from this API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Only a hardware canvas's limits are stored; on a software canvas nothing is
            // recorded, yet drawing still stops below.
            if (canvas.isHardwareAccelerated()) {
                BitmapLimits.maxWidth = canvas.getMaximumBitmapWidth();
                BitmapLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }
        // no need to keep drawing on every frame, only until we get the width
        setWillNotDraw(true);
    }

}
