package com.ralravel.zalo.zalosdk.common;

import android.content.Context;
import android.util.TypedValue;

public class DimensionHelper {
	/** The screen's density scale (1.0 at 160 dpi). */
	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/** One dp in pixels. */
	public static float getPixelPadding(Context context) {
		// The same number as getDensity, since one dip is scaled by the density; at density 1.5
		// this is 1.5.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				context.getResources().getDisplayMetrics());
	}
}
