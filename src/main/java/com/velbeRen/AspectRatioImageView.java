/*
 * Sizes an ImageView so its content keeps the drawable's aspect ratio, optionally capped by a
 * fraction of a chosen ancestor's size. onMeasure turns the incoming specs minus padding into a
 * content limit, narrows that limit by the ancestor cap, then picks a branch by the match flags
 * and hands exact specs to ImageView.
 */
package com.velbeRen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// attribute indices: 0 = match flags, 1 = height ratio, 2 = parent id, 3 = width ratio
		TypedArray typedArray = context.obtainStyledAttributes(attrs, ViewResources.Styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of the flags value selects matching width and bit 2 matching height, so a value of
		// 3 sets both.
		matchWidth = (typedArray.getInt(0, 0) & 1) == 1;
		matchHeight = (typedArray.getInt(0, 0) & 2) == 2;
		parentId = typedArray.getResourceId(2, -1);
		widthRatio = typedArray.getFloat(3, 1.0f);
		heightRatio = typedArray.getFloat(1, 1.0f);
		typedArray.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int viewPadding = getPaddingLeft() + getPaddingRight();
		int viewVertPadding = getPaddingTop() + getPaddingBottom();
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - viewPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - viewVertPadding;
		
		// The ancestor is looked up only when a ratio differs from 1.0. The walk climbs parents
		// until it finds a View with the id, and it stops at the first parent that is not a View.
		if ((parentId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			ViewParent parent = getParent();
			while (parent instanceof View) {
				View parentView = (View) parent;
				if (parentView.getId() == parentId) {
					ViewGroup.LayoutParams params = parentView.getLayoutParams();
					if (params != null) {
						double tmpWidth;
						// Only a positive layout width counts as a fixed pixel size. MATCH_PARENT
						// and WRAP_CONTENT are negative, so in those cases the ancestor's measured
						// width is used instead.
						if (params.width > 0)
							tmpWidth = params.width;
						else
							tmpWidth = parentView.getMeasuredWidth();
						tmpWidth = tmpWidth * widthRatio - (double)viewPadding;
						
						double tmpHeight;
						if (params.height > 0)
							tmpHeight = (double)params.height * heightRatio - (double)viewVertPadding;
						else
							tmpHeight = (double)parentView.getMeasuredHeight() * heightRatio - (double)viewVertPadding;
						
						// The cap can only shrink the limit, and a result of zero or less is
						// ignored. For example, an ancestor of 400 px with ratio 0.5 and padding
						// 20 gives 180, which replaces a maxWidth of 300.
						if (tmpWidth > 0 && maxWidth > tmpWidth)
							maxWidth = tmpWidth;
						if (tmpHeight > 0 && maxHeight > tmpHeight)
							maxHeight = tmpHeight;
					}
					break;
				}
				parent = parentView.getParent();
			}
		}
		
		Drawable d = getDrawable();
		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		if (matchWidth && matchHeight) {
			double dWidth = d.getIntrinsicWidth();
			double dHeight = d.getIntrinsicHeight();
			
			if ((dWidth <= 0d) || (dHeight <= 0d)) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			
			// The smaller scale is used so both sides fit. With maxWidth 300, maxHeight 400 and a
			// 100x50 drawable, min(3, 8) = 3 gives 300x150 of content plus padding. Adding 0.5
			// before the int cast rounds to the nearest pixel.
			double scale = Math.min(Math.abs(maxWidth / dWidth), Math.abs(maxHeight / dHeight));
			super.onMeasure(
				MeasureSpec.makeMeasureSpec(viewPadding + (int)(dWidth * scale + 0.5), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(viewVertPadding + (int)(dHeight * scale + 0.5), MeasureSpec.EXACTLY));
		}
		else if (matchWidth) {
			double dWidth = d.getIntrinsicWidth();
			if (dWidth <= 0d) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			
			double dHeight = d.getIntrinsicHeight();
			// The width spec passes through unchanged and the height follows the drawable's ratio.
			// For example, maxWidth 200 with a 400x300 drawable gives 150 plus vertical padding.
			super.onMeasure(
					widthMeasureSpec,
					MeasureSpec.makeMeasureSpec(
						viewVertPadding + (int)(maxWidth * dHeight / dWidth + 0.5),
						MeasureSpec.EXACTLY));
		}
		else if (matchHeight) {
			double dHeight = d.getIntrinsicHeight();
			if (dHeight <= 0d) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			
			double dWidth = d.getIntrinsicWidth();
			// This mirrors the width case: maxHeight 150 with a 400x300 drawable gives a width of
			// 200 plus horizontal padding.
			super.onMeasure(
				MeasureSpec.makeMeasureSpec(
					viewPadding + (int)(maxHeight * dWidth / dHeight + 0.5),
					MeasureSpec.EXACTLY),
				heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
