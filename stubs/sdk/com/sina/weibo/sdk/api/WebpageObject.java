// A small stand-in for the Sina Weibo SDK's web page object, written for this project (not the vendor's code).
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WebpageObject {
	/** Largest thumbnail the share request carries, in bytes. */
	private static final int MAX_THUMB_BYTES = 32 * 1024;

	public String identify;
	public String title;
	public String description;
	public String actionUrl;
	public byte[] thumbData;

	/** Keeps the bitmap as JPEG bytes, lowering the quality until it fits the size limit. */
	public void setThumbImage(Bitmap bitmap) {
		thumbData = null;
		if (bitmap == null) {
			return;
		}
		for (int quality = 85; quality > 0; quality -= 20) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			if (out.size() <= MAX_THUMB_BYTES) {
				thumbData = out.toByteArray();
				return;
			}
		}
	}
}
