/*
 * Receives version-check and upgrade outcomes; returning true from onCheckVersionError suppresses
 * the default error dialog.
 */
package com.sybero.pbp.utils;

public interface VersionManagerListener {

	public void onVersionFound(boolean hasNewVersion, boolean forceUpdate);
	
	public void onAsyncDownloadStart();
	
	public boolean onCheckVersionError();
	
	public void onUpdateError();
	
	public void onCancelUpdate();
}
