// A small stand-in for the Xiaomi MiPush SDK's receiver base class, written for this project
// (not the vendor's code). It decodes the broadcasts MiPushClient sends and calls the hooks below;
// pass-through and notification messages are dropped while push is paused.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public abstract class PushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || !MiPushClient.ACTION_RECEIVE.equals(intent.getAction())) {
			return;
		}
		String type = intent.getStringExtra(MiPushClient.EXTRA_TYPE);
		Serializable message = intent.getSerializableExtra(MiPushClient.EXTRA_MESSAGE);
		if (message instanceof MiPushCommandMessage) {
			onCommandResult(context, (MiPushCommandMessage) message);
			return;
		}
		if (!(message instanceof MiPushMessage) || MiPushClient.isPaused(context)) {
			return;
		}
		MiPushMessage msg = (MiPushMessage) message;
		if (MiPushClient.TYPE_PASS_THROUGH.equals(type)) {
			onReceivePassThroughMessage(context, msg);
		} else if (MiPushClient.TYPE_ARRIVED.equals(type)) {
			onNotificationMessageArrived(context, msg);
		} else if (MiPushClient.TYPE_CLICKED.equals(type)) {
			onNotificationMessageClicked(context, msg);
		}
	}

	public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
	}

	public void onNotificationMessageArrived(Context context, MiPushMessage message) {
	}

	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
	}

	public void onCommandResult(Context context, MiPushCommandMessage message) {
	}
}
