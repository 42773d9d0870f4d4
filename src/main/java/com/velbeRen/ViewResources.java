package com.velbeRen;

/**
 * Attribute arrays of the project's own views, as aapt generates them in R.styleable.
 */
public class ViewResources {
	/**
	 * Nested, so callers read ViewResources.Styleable.AspectRatioImageView the same way as R's.
	 */
	static class Styleable {
		// Index order: 0 match flags, 1 height ratio, 2 parent id, 3 width ratio.
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
