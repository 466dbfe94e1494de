/*
 * Keeps process-wide static state for the app: the application context, a login flag, an in-memory
 * cache, a list of notification listeners and a notification counter. onCreate fills these in
 * order. It sets the context first, then the request manager, cache, counter and preferences,
 * deletes a previously downloaded package, and starts location, push and image loading. The
 * listener list comes last. The static accessors rely on onCreate having run, since memCache,
 * notiNum and notificationListeners stay null until then.
 */
package com.sybero.pbp.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.listeners.NotificationListener;
import com.sybero.pbp.utils.ImageUtil;
import com.sybero.pbp.utils.LocationUtils;
import com.sybero.pbp.utils.MiMessageReceiver;
import com.sybero.pbp.utils.PreferenceUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Application class for the entire application life cycle
 * 
 */
public class MainApplication extends Application {
	public static final String TAG = MainApplication.class.getSimpleName();
	private static Context context;
	private static boolean login;
	private static Map<Object, Object> memCache;
	private static List<NotificationListener> notificationListeners;

	public static final String APP_ID = "YOUR_MIPUSH_APP_ID";
	public static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";
	public static final String TAG_MI = "com.sybero.pbp";
	public static boolean hasNewVersion = false;

	public static Activity currActivity;
	/**
	 * Counts calls to notifyListeners since the process started; it is atomic so callers on any
	 * thread can read or bump it.
	 */
	public static AtomicInteger notiNum;
	public static String listCftProductType;

	private static MiMessageReceiver.NotificationHandler handler = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before deleteOldPkg, which reaches shared preferences through getContext().
		context = getApplicationContext();
		RequestManager.init(this);
		memCache = new HashMap<Object, Object>();
		notiNum = new AtomicInteger();
		/** initialize preference utility **/
		PreferenceUtil.init(this);
		/** delete old version of package **/
		deleteOldPkg();
		// 定位信息工具类初始化
		LocationUtils.INSTANCE.init(context);
		// 加载小米推送服务
		INIT_MIPHUSH();
		ImageUtil.initImageLoader();
		/** initialize listener list **/
		notificationListeners = new ArrayList<NotificationListener>();
	}

	/** 加载小米推送服务 **/
	private void INIT_MIPHUSH() {
		// 初始化push推送服务
		if (shouldInit()) {
			MiPushClient.registerPush(this, APP_ID, APP_KEY);
		}
		// The handler is built whether or not push was registered, and only once per process
		// because the field is static.
		if (handler == null) {
			handler = new MiMessageReceiver.NotificationHandler(
					getApplicationContext());
		}
	}

	/**
	 * Application.onCreate runs in every process the app starts. This returns true only when the
	 * current pid belongs to a process named exactly after the package, so push registration
	 * happens in the main process alone.
	 */
	private boolean shouldInit() {
		ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		String mainProcessName = getPackageName();
		int myPid = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo info : processInfos) {
			if (info.pid == myPid && mainProcessName.equals(info.processName)) {
				return true;
			}
		}
		return false;
	}

	public static MiMessageReceiver.NotificationHandler getHandler() {
		return handler;
	}

	/**
	 * delete previously downloaded package from the downloads folder
	 */
	private void deleteOldPkg() {
		SharedPreferences sharedPref = getContext().getSharedPreferences(
				"cache", Context.MODE_PRIVATE);
		// An empty default means no package name was stored, and nothing is deleted.
		String pkgName = sharedPref.getString("pkgName", "");
		if (pkgName.length() != 0) {
			File folder = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			if (folder.exists()) {
				File oldPkg = new File(folder, pkgName);
				// Only a regular file is removed; a directory with the same name is left in place.
				if (oldPkg != null && oldPkg.exists() && oldPkg.isFile()) {
					oldPkg.delete();
				}
			}
		}
	}

	/***** get Application's Context *****/
	public static Context getContext() {
		return context;
	}

	/***** get and set current login status ****/
	public static boolean isLogin() {
		return login;
	}

	public static void setLogin(boolean login) {
		MainApplication.login = login;
	}

	/***** get data from memory cache by given key ****/
	public static Object getFromMemCache(Object key) {
		return memCache.get(key);
	}

	/***** clear memory cache ****/
	public static void clearMemCache() {
		memCache.clear();
	}

	/***** add data to memory cache ****/
	public static void addToMemCache(Object key, Object value) {
		// Puts are dropped while logged out, for example addToMemCache("k", v) after
		// setLogin(false) leaves the cache unchanged. Reads and clearing still work.
		if (login) {
			memCache.put(key, value);
		}
	}

	/**
	 * Clears the login flag and removes seven stored user keys from the "cache" preferences,
	 * written with a synchronous commit. memCache is left as it is; clearMemCache empties it
	 * separately.
	 */
	public static void removeUserCache() {
		login = false;
		SharedPreferences sharedPref = getContext().getSharedPreferences(
				"cache", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove("mobile");
		editor.remove("userName");
		editor.remove("password");
		editor.remove("userRealName");
		editor.remove("bankPoint");
		editor.remove("accountStatus");
		editor.remove("enterpriseName");
		editor.commit();
	}

	/***** add notification listener to listener list ****/
	public static void addNotificationListener(NotificationListener listener) {
		notificationListeners.add(listener);
	}

	/***** remove notification listener from listener list ****/
	public static void removeNotificationListener(NotificationListener listener) {
		notificationListeners.remove(listener);
	}

	/***** invoke all listeners in listener list ****/
	public static void notifyListeners() {
		// Incremented once per call, even when no listener is registered.
		notiNum.incrementAndGet();
		// Listeners are called in the order they were added, on the caller's thread.
		for (NotificationListener each : notificationListeners) {
			each.onMessage();
		}
	}

}
