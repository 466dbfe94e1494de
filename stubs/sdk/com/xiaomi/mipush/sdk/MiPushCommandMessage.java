// A small stand-in for the Xiaomi MiPush SDK's command result, written for this project (not the vendor's code).
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MiPushCommandMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String command;
	private final long resultCode;
	private final ArrayList<String> commandArguments;

	MiPushCommandMessage(String command, long resultCode, List<String> commandArguments) {
		this.command = command;
		this.resultCode = resultCode;
		this.commandArguments = new ArrayList<String>(commandArguments);
	}

	public String getCommand() {
		return command;
	}

	public long getResultCode() {
		return resultCode;
	}

	public List<String> getCommandArguments() {
		return commandArguments;
	}
}
