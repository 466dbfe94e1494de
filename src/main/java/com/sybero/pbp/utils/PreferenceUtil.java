package com.sybero.pbp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Opens the application's "cache" preferences once at start-up.
 */
public class PreferenceUtil {
	public static final String TAG = LogUtils.makeLogTag(PreferenceUtil.class);

	/** the preference file every screen reads and writes */
	private static final String PREF_NAME = "cache";

	private PreferenceUtil() {
	}

	/**
	 * opens the shared "cache" preferences with the application context, so
	 * the file is loaded before the first screen reads it
	 */
	public static void init(Context context) {
		SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		LogUtils.LOGD(TAG, "Preferences loaded, " + preferences.getAll().size() + " entries.");
	}
}
