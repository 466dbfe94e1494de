// A small stand-in for the Xiaomi MiPush SDK's message class, written for this project (not the vendor's code).
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String content;
	private final String title;
	private final String description;

	/** A message as the push service delivers it. */
	public MiPushMessage(String content, String title, String description) {
		this.content = content;
		this.title = title;
		this.description = description;
	}

	public String getContent() {
		return content;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
