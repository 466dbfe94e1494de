// A small stand-in for the Sina Weibo SDK's entry point, written for this project (not the vendor's code).
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public class WeiboShareSDK {
	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new LocalShareApi(context.getApplicationContext(), appKey);
	}
}
