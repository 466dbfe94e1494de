/*
 * Configures the shared Universal-Image-Loader instance: by default images are cached in memory
 * and on disk. Disk files are named by an MD5 of the image URI and capped at 50 MB, and the most
 * recently queued request is loaded first. The application context must already be set when this
 * runs.
 */
package com.sybero.pbp.utils;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.sybero.pbp.app.MainApplication;

/**
 * Set-up of the Universal-Image-Loader singleton.
 */
public class ImageUtil {
	/**
	 * 50 * 1024 * 1024 = 52428800 bytes.
	 */
	private static final int DISK_CACHE_SIZE = 50 * 1024 * 1024;

	private ImageUtil() {
	}

	/**
	 * configures ImageLoader with memory and disk caching; needs the
	 * application context, so it is called after MainApplication.onCreate set it
	 */
	public static void initImageLoader() {
		Context context = MainApplication.getContext();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(DISK_CACHE_SIZE)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.defaultDisplayImageOptions(options)
				.build();
		// Every later ImageLoader.getInstance() call gets this configuration.
		ImageLoader.getInstance().init(config);
	}
}
