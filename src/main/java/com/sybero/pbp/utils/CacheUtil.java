/*
 * Copies string values from a JSONObject into a SharedPreferences editor, either for the named
 * keys or for every key. Neither method commits, so the caller must apply or commit the editor.
 */
package com.sybero.pbp.utils;

import android.content.SharedPreferences.Editor;

import java.util.Iterator;

import org.json.JSONObject;

public class CacheUtil {

	/**
	 * 将指定字段从Json值中取出并缓存
	 * @param jObj
	 * @param editor
	 * @param keys
	 */
	public static void addCache(JSONObject jObj, Editor editor, String... keys) {
		for (String key : keys) {
			// Named keys absent from the object are skipped rather than written as empty strings.
			if (jObj.has(key)) {
				editor.putString(key, jObj.optString(key));
			}
		}
	}

	/**
	 * 取出Json值中的所有字段值并缓存
	 * @param jObj
	 * @param editor
	 */
	public static void addCache(JSONObject jObj, Editor editor) {
		Iterator<String> keys = jObj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			editor.putString(key, jObj.optString(key));
		}
	}
}
