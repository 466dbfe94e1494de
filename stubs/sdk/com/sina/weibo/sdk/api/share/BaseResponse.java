// A small stand-in for the Sina Weibo SDK's share response, written for this project (not the vendor's code).
// errCode: 0 shared, 1 cancelled, 2 failed (errMsg says why).
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
	public int errCode;
	public String errMsg;
}
