package com.sybero.pbp.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.listeners.OnAdvertiseClickListener;
import com.sybero.pbp.widget.AdvertiseDialog;

/**
 * Shows the advert pop-up over the current screen.
 */
public class AdsUtil {
	public static final String TAG = LogUtils.makeLogTag(AdsUtil.class);

	private AdsUtil() {
	}

	/**
	 * loads the image, then shows it in an AdvertiseDialog over the current
	 * activity; a tap on the image goes to the listener. Nothing is shown if the
	 * image cannot be loaded or the activity is gone by then.
	 */
	public static void showPop(String imageUrl, final OnAdvertiseClickListener listener) {
		ImageLoader.getInstance().loadImage(imageUrl, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				Activity activity = MainApplication.currActivity;
				if (loadedImage == null || activity == null || activity.isFinishing()) {
					return;
				}
				AdvertiseDialog dialog = new AdvertiseDialog(activity);
				dialog.setAdvertiseImg(loadedImage);
				dialog.setOnAdClickListener(listener);
				dialog.show();
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				LogUtils.LOGE(TAG, "Advert image not loaded: " + imageUri, failReason.getCause());
			}
		});
	}
}
