// A small stand-in for the WeChat open SDK's factory, written for this project (not the vendor's code).
// The API it makes reports whether the app id is set and the WeChat app is installed on the device.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;

public class WXAPIFactory {
	private static final String WECHAT_PACKAGE = "com.tencent.mm";

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new LocalApi(context.getApplicationContext());
	}

	private static class LocalApi implements IWXAPI {
		private final Context context;

		LocalApi(Context context) {
			this.context = context;
		}

		@Override
		public boolean registerApp(String appId) {
			if (appId == null || appId.length() == 0) {
				return false;
			}
			try {
				context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}
}
