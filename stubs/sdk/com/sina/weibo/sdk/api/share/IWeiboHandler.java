// A small stand-in for the Sina Weibo SDK's handler interfaces, written for this project (not the vendor's code).
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {
	interface Response {
		void onResponse(BaseResponse response);
	}
}
