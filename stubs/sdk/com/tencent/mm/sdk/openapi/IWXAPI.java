// A small stand-in for the WeChat open SDK's API interface, written for this project (not the vendor's code).
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	/** Records the app id; true when the WeChat app is installed to register with. */
	boolean registerApp(String appId);
}
