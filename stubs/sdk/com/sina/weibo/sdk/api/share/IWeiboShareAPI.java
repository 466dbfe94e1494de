// A small stand-in for the Sina Weibo SDK's share API, written for this project (not the vendor's code).
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public interface IWeiboShareAPI {
	boolean isWeiboAppInstalled();

	/** True when the Weibo app takes shared text. */
	boolean isWeiboAppSupportAPI();

	/** The Weibo app's version code, or -1 when it is not installed. */
	int getWeiboAppSupportAPI();

	boolean registerApp();

	/** Hands a response (extras "errCode", "errMsg") to the handler; false when the intent carries none. */
	boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);

	/** Shares through the Weibo app. */
	boolean sendRequest(Activity activity, BaseRequest request);

	/** Shares through the Weibo app, or else through the web share page, signing in first when there is no token. */
	boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo, String token,
			WeiboAuthListener listener);
}
