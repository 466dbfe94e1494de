package com.sybero.pbp.utils;

import android.util.Log;

/**
 * Log wrappers and tag creation.
 */
public class LogUtils {
	private static final String LOG_PREFIX = "pbp_";
	private static final int MAX_LOG_TAG_LENGTH = 23;

	private LogUtils() {
	}

	/**
	 * Builds a log tag from the simple class name, cut to the length Android accepts.
	 */
	public static String makeLogTag(Class<?> cls) {
		String tag = LOG_PREFIX + cls.getSimpleName();
		if (tag.length() > MAX_LOG_TAG_LENGTH) {
			return tag.substring(0, MAX_LOG_TAG_LENGTH);
		}
		return tag;
	}

	public static void LOGD(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	public static void LOGD(String tag, String message, Throwable cause) {
		Log.d(tag, String.valueOf(message), cause);
	}

	public static void LOGE(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}

	public static void LOGE(String tag, String message, Throwable cause) {
		Log.e(tag, String.valueOf(message), cause);
	}
}
