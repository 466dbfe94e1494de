package com.sybero.pbp.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.sybero.pbp.app.MainApplication;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

/**
 * Receives MiPush results and messages: keeps the registration id for the
 * logins and tells the app's NotificationListeners about new messages.
 */
public class MiMessageReceiver extends PushMessageReceiver {
	public static final String TAG = LogUtils.makeLogTag(MiMessageReceiver.class);

	private static final int MSG_NEW_MESSAGE = 1;

	/** MiPush result code of a successful command */
	private static final long RESULT_SUCCESS = 0;

	/**
	 * runs the listener notification on the main thread
	 */
	public static class NotificationHandler extends Handler {

		public NotificationHandler(Context context) {
			super(context.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_NEW_MESSAGE) {
				MainApplication.notifyListeners();
			}
		}
	}

	@Override
	public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
		LogUtils.LOGD(TAG, "Pass-through message: " + message.getContent());
		postNewMessage();
	}

	@Override
	public void onNotificationMessageArrived(Context context, MiPushMessage message) {
		LogUtils.LOGD(TAG, "Notification arrived: " + message.getTitle() + " - " + message.getDescription());
		postNewMessage();
	}

	/**
	 * a tap on the notification opens the app at its launcher screen
	 */
	@Override
	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
		LogUtils.LOGD(TAG, "Notification clicked: " + message.getTitle());
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * stores the registration id where the logins read it (pref "regId")
	 */
	@Override
	public void onCommandResult(Context context, MiPushCommandMessage message) {
		String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();
		LogUtils.LOGD(TAG, "Command result: " + command + " code " + message.getResultCode());
		if (MiPushClient.COMMAND_REGISTER.equals(command)
				&& message.getResultCode() == RESULT_SUCCESS
				&& arguments != null && !arguments.isEmpty()) {
			SharedPreferences pref = context.getSharedPreferences("cache", Context.MODE_PRIVATE);
			pref.edit().putString("regId", arguments.get(0)).commit();
		}
	}

	private static void postNewMessage() {
		Handler handler = MainApplication.getHandler();
		if (handler != null) {
			handler.sendEmptyMessage(MSG_NEW_MESSAGE);
		}
	}
}
