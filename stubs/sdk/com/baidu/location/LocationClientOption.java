// A small stand-in for the Baidu location SDK's options, written for this project (not the vendor's code).
package com.baidu.location;

public class LocationClientOption {
	boolean needAddress;
	int scanSpan;

	/** Whether city and district are looked up for each fix. */
	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	/** Milliseconds between fixes; below 1000 means a single fix per start(). */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
