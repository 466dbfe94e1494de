// A small stand-in for the Sina Weibo SDK's app sign-in data, written for this project (not the vendor's code).
// Sign-in is not rebuilt here, so the stand-in only carries what the app hands it.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
	}
}
