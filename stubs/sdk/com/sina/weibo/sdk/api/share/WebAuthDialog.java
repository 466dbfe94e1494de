// A small stand-in for the Sina Weibo SDK's web sign-in, written for this project (not the vendor's code).
// It shows the OAuth2 authorize page in a WebView dialog and, when the page redirects to the app's
// redirect URL, reads the parameters (query and fragment) into a Bundle for the listener.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

class WebAuthDialog {
	private static final String AUTHORIZE_URL = "https://open.weibo.cn/oauth2/authorize";
	/** The error code the authorize page gives when the user declines. */
	private static final String ACCESS_DENIED = "21330";

	static void show(Activity activity, final AuthInfo authInfo, final WeiboAuthListener listener) {
		final Dialog dialog = new Dialog(activity);
		final boolean[] finished = { false };
		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(authInfo.getRedirectUrl())) {
					return false;
				}
				finished[0] = true;
				dialog.dismiss();
				finish(Uri.parse(url), listener);
				return true;
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				if (!finished[0]) {
					listener.onCancel();
				}
			}
		});
		dialog.setContentView(webView);
		webView.loadUrl(Uri.parse(AUTHORIZE_URL).buildUpon()
				.appendQueryParameter("client_id", authInfo.getAppKey())
				.appendQueryParameter("redirect_uri", authInfo.getRedirectUrl())
				.appendQueryParameter("scope", authInfo.getScope())
				.appendQueryParameter("response_type", "token")
				.appendQueryParameter("display", "mobile")
				.build().toString());
		dialog.show();
	}

	private static void finish(Uri redirect, WeiboAuthListener listener) {
		Bundle values = new Bundle();
		put(values, redirect);
		if (redirect.getEncodedFragment() != null) {
			put(values, Uri.parse("?" + redirect.getEncodedFragment()));
		}
		String error = values.getString("error");
		if (error == null) {
			listener.onComplete(values);
		} else if (ACCESS_DENIED.equals(values.getString("error_code")) || "access_denied".equals(error)) {
			listener.onCancel();
		} else {
			String description = values.getString("error_description");
			listener.onWeiboException(new WeiboException(description == null ? error : error + ": " + description));
		}
	}

	private static void put(Bundle values, Uri uri) {
		for (String name : uri.getQueryParameterNames()) {
			values.putString(name, uri.getQueryParameter(name));
		}
	}
}
