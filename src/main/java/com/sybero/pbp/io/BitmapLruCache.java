/*
 * Keeps decoded bitmaps for Volley's ImageLoader in an LruCache that weighs each entry by its
 * pixel bytes.
 */
package com.sybero.pbp.io;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * Memory cache of decoded bitmaps behind Volley's ImageLoader, sized in bytes.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageCache {

	public BitmapLruCache(int maxBytes) {
		super(maxBytes);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// Counts the pixel memory, so maxBytes is a byte budget: a 100x50 ARGB_8888 bitmap has
		// 400-byte rows and counts 20000.
		return value.getRowBytes() * value.getHeight();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
