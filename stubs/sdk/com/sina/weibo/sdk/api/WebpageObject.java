// A small stand-in for the Sina Weibo SDK's web page object, written for this project (not the vendor's code).
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WebpageObject {
	public String identify;
	public String title;
	public String description;
	public String actionUrl;
	public byte[] thumbData;

	/** Keeps the bitmap as JPEG bytes. */
	public void setThumbImage(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		thumbData = out.toByteArray();
	}
}
