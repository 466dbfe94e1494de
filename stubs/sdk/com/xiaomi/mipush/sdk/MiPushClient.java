// A small stand-in for the Xiaomi MiPush client SDK, written for this project (not the vendor's code).
// It registers the app locally: it makes and keeps a regId, and hands command results and messages
// to the app's PushMessageReceiver as explicit broadcasts within the app's own package.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MiPushClient {
	public static final String COMMAND_REGISTER = "register";

	static final String ACTION_RECEIVE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
	static final String EXTRA_TYPE = "mipush_type";
	static final String EXTRA_MESSAGE = "mipush_message";
	static final String TYPE_COMMAND = "command";
	static final String TYPE_PASS_THROUGH = "pass_through";
	static final String TYPE_ARRIVED = "notification_arrived";
	static final String TYPE_CLICKED = "notification_clicked";

	static final long RESULT_OK = 0;
	static final long RESULT_INVALID_APP = 1;

	private static final String PREFS = "mipush_standin";
	private static final String KEY_APP_ID = "app_id";
	private static final String KEY_REG_ID = "reg_id";
	private static final String KEY_PAUSED = "paused";

	/** Registers the app; the regId stays the same while the app id does. */
	public static void registerPush(Context context, String appId, String appKey) {
		MiPushCommandMessage result;
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
			result = new MiPushCommandMessage(COMMAND_REGISTER, RESULT_INVALID_APP, new ArrayList<String>());
		} else {
			SharedPreferences prefs = prefs(context);
			String regId = prefs.getString(KEY_REG_ID, null);
			if (regId == null || !appId.equals(prefs.getString(KEY_APP_ID, null))) {
				regId = UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString(KEY_APP_ID, appId).putString(KEY_REG_ID, regId).apply();
			}
			List<String> args = new ArrayList<String>();
			args.add(regId);
			result = new MiPushCommandMessage(COMMAND_REGISTER, RESULT_OK, args);
		}
		send(context, TYPE_COMMAND, result);
	}

	/** Lets messages through again (the category is not used here). */
	public static void resumePush(Context context, String category) {
		prefs(context).edit().putBoolean(KEY_PAUSED, false).apply();
	}

	/** Holds back messages until resumePush (the category is not used here). */
	public static void pausePush(Context context, String category) {
		prefs(context).edit().putBoolean(KEY_PAUSED, true).apply();
	}

	static boolean isPaused(Context context) {
		return prefs(context).getBoolean(KEY_PAUSED, false);
	}

	static void send(Context context, String type, Serializable message) {
		Intent intent = new Intent(ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_TYPE, type);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
