package com.sybero.pbp.listeners;

/**
 * 类功能描述：某些页面收到即时通讯推送消息调用
 * 
 */
public interface NotificationListener{

	/**
	 * 有新消息接收
	 */
	public void onMessage();

}
