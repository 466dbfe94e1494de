// A small stand-in for the Sina Weibo SDK's utilities, written for this project (not the vendor's code).
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {
	/** A new random identifier, 32 hex digits. */
	public static String generateGUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
