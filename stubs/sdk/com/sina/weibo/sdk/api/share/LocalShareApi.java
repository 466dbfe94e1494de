// A small stand-in for the Sina Weibo SDK's share API implementation, written for this project
// (not the vendor's code). With the Weibo app installed it hands the page to the app's share screen;
// without it the web sign-in and web share, which are not rebuilt here, are cancelled.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

class LocalShareApi implements IWeiboShareAPI {
	private static final String WEIBO_PACKAGE = "com.sina.weibo";

	private final Context context;
	private final String appKey;
	private boolean registered;

	LocalShareApi(Context context, String appKey) {
		this.context = context;
		this.appKey = appKey;
	}

	@Override
	public boolean isWeiboAppInstalled() {
		return weiboPackage() != null;
	}

	@Override
	public boolean isWeiboAppSupportAPI() {
		return isWeiboAppInstalled() && !context.getPackageManager().queryIntentActivities(shareIntent(null), 0).isEmpty();
	}

	@SuppressWarnings("deprecation")
	@Override
	public int getWeiboAppSupportAPI() {
		PackageInfo info = weiboPackage();
		return info == null ? -1 : info.versionCode;
	}

	@Override
	public boolean registerApp() {
		registered = !TextUtils.isEmpty(appKey) && isWeiboAppInstalled();
		return registered;
	}

	@Override
	public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
		if (intent == null || handler == null || !intent.hasExtra("errCode")) {
			return false;
		}
		BaseResponse response = new BaseResponse();
		response.errCode = intent.getIntExtra("errCode", 2);
		response.errMsg = intent.getStringExtra("errMsg");
		handler.onResponse(response);
		return true;
	}

	@Override
	public boolean sendRequest(Activity activity, BaseRequest request) {
		if (!registered || request.page() == null) {
			return false;
		}
		Intent intent = shareIntent(request.page());
		return start(activity, intent);
	}

	@Override
	public boolean sendRequest(final Activity activity, final BaseRequest request, AuthInfo authInfo, String token,
			final WeiboAuthListener listener) {
		if (isWeiboAppInstalled()) {
			return sendRequest(activity, request);
		}
		// Without the app the share needs Weibo's web sign-in, a service this stand-in does not rebuild:
		// the sign-in is cancelled.
		listener.onCancel();
		return false;
	}

	private Intent shareIntent(WebpageObject page) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage(WEIBO_PACKAGE);
		intent.setType("text/plain");
		if (page != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, page.title);
			intent.putExtra(Intent.EXTRA_TEXT, page.actionUrl == null ? text(page) : text(page) + " " + page.actionUrl);
			intent.putExtra("thumbData", page.thumbData);
		}
		return intent;
	}

	private static String text(WebpageObject page) {
		StringBuilder text = new StringBuilder();
		if (page.title != null) {
			text.append(page.title);
		}
		if (!TextUtils.isEmpty(page.description)) {
			text.append(text.length() > 0 ? " " : "").append(page.description);
		}
		return text.toString();
	}

	private static boolean start(Activity activity, Intent intent) {
		try {
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	private PackageInfo weiboPackage() {
		try {
			return context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
