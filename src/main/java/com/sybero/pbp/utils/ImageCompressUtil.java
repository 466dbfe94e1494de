package com.sybero.pbp.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

/**
 * Saves what a view shows as a picture in the gallery.
 */
public class ImageCompressUtil {
	public static final String TAG = LogUtils.makeLogTag(ImageCompressUtil.class);

	/**
	 * told on the main thread whether the picture was saved
	 */
	public interface OnSaveImgBackListener {
		void onMessageBack(Boolean ok);
	}

	private ImageCompressUtil() {
	}

	/**
	 * draws the view into a bitmap on the calling (main) thread, then inserts it
	 * into the gallery on a worker thread and reports the outcome
	 */
	public static void savePicture(View view, final OnSaveImgBackListener listener, Context context) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			listener.onMessageBack(Boolean.FALSE);
			return;
		}
		final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// the gallery stores JPEG, which has no transparency
		canvas.drawColor(Color.WHITE);
		view.draw(canvas);

		final ContentResolver resolver = context.getContentResolver();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String uri = null;
				try {
					String title = "IMG_" + System.currentTimeMillis();
					uri = MediaStore.Images.Media.insertImage(resolver, bitmap, title, title);
				} catch (Exception e) {
					LogUtils.LOGE(TAG, "Failed to save the picture.", e);
				}
				final boolean ok = uri != null;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onMessageBack(ok);
					}
				});
			}
		}).start();
	}
}
