// A small stand-in for the Sina Weibo SDK's multi-message request, written for this project (not the vendor's code).
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest extends BaseRequest {
	public WeiboMultiMessage multiMessage;

	@Override
	WebpageObject page() {
		return multiMessage == null ? null : multiMessage.mediaObject;
	}
}
