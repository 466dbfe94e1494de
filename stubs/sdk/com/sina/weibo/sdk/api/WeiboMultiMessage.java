// A small stand-in for the Sina Weibo SDK's multi-part message, written for this project (not the vendor's code).
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public WebpageObject mediaObject;
}
