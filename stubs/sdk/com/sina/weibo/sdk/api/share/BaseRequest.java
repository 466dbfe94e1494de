// A small stand-in for the Sina Weibo SDK's share request base, written for this project (not the vendor's code).
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WebpageObject;

public abstract class BaseRequest {
	/** Identifies the request. */
	public String transaction;

	abstract WebpageObject page();
}
