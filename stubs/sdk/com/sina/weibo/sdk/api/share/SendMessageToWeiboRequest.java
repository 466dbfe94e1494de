// A small stand-in for the Sina Weibo SDK's single-message request, written for this project (not the vendor's code).
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;

public class SendMessageToWeiboRequest extends BaseRequest {
	public WeiboMessage message;

	@Override
	WebpageObject page() {
		return message == null ? null : message.mediaObject;
	}
}
