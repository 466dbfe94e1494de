package com.sybero.pbp.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Screen metric helpers.
 */
public class UIUtils {

	private UIUtils() {
	}

	/**
	 * @return the ratio of the long to the short side of the screen, e.g. 1920/1080 = 1.78
	 */
	public static float getScreenRate(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int longSide = Math.max(dm.widthPixels, dm.heightPixels);
		int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
		if (shortSide == 0) {
			return 0f;
		}
		return (float) longSide / shortSide;
	}

	/**
	 * Converts dp to pixels, rounding half up.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * @return the display size in pixels (x = width, y = height)
	 */
	public static Point getScreenMetrics(Activity activity) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}
}
