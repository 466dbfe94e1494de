/*
 * Callbacks a banner carousel uses to load each image from its URL and to report taps on an image.
 */
package com.sybero.pbp.listeners;

import android.view.View;
import android.widget.ImageView;

import com.sybero.pbp.widget.model.BannerEntities;

public interface ImageCycleViewListener {

	// 加载图片
	void displayImage(String imageURL, ImageView imageView); // 提供一个ImageLoader

	// 单击图片事件
	void onImageClick(BannerEntities info, int postion, View imageView);
}
