// A small stand-in for the Sina Weibo SDK's exception, written for this project (not the vendor's code).
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
