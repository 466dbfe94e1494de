/*
 * Checks a server-published version list against the installed version code and runs the upgrade
 * flow. checkVersion queues the request, and the response handler caches the newest entry's URL,
 * version name, file name and force flag in fields before telling the listener. The dialogs, or
 * silent mode, then start a download through either the system DownloadManager with a completion
 * broadcast or FileDownloadTask. Both routes end in onDownloadComplete, which opens the file in
 * the public Downloads folder for install. The static MainApplication.hasNewVersion flag is shared
 * across instances, and the download methods read the upgradeUrl and apkName set by the response
 * handler.
 */
package com.sybero.pbp.utils;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.io.DataRequest;
import com.sybero.pbp.io.FileDownloadTask;
import com.sybero.pbp.io.RequestManager;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionManager implements FileDownloadTask.OnDownloadCompleteListener {
	
	public static final String TAG = VersionManager.class.getSimpleName();
	
	/**
	 * Id of the last enqueued DownloadManager job; it is null until the first async download and
	 * is used to skip a second enqueue while that job has not failed.
	 */
	private Long downloadId = null;
	
	private Context context;
	private String apkName;
	private String newVersionName;
	private String upgradeUrl;
	/**
	 * Set once a request has been queued; together with the cached fields it lets checkVersion
	 * answer from memory instead of requesting again.
	 */
	private boolean isSent;
	
	/**
	 * When true, a newer version found by the response handler starts a download at once without
	 * asking.
	 */
	private boolean silent;
	/**
	 * Chooses DownloadManager (true) or FileDownloadTask (false) in startDownload; the force
	 * dialog ignores it and always uses FileDownloadTask.
	 */
	private boolean asyncDownload;
	private VersionManagerListener listener;
	/**
	 * True when the server's force flag is set or the installed version code is below
	 * minSupportedVersion; the value is kept across checks.
	 */
	private boolean forceUpdate;
	
	public VersionManager(Context context, boolean silent, VersionManagerListener listener, boolean asyncDownload) {
		this.context = context;
		this.isSent = false;
		this.silent = silent;
		this.listener = listener;
		this.asyncDownload = asyncDownload;
	}
	
	/**
	 * A new request goes out unless a previous one was sent and the flag, apkName, upgradeUrl,
	 * newVersionName and a listener are all present; in that case the cached result is replayed to
	 * the listener with no network call. isSent becomes true when the request is queued, not when
	 * it answers.
	 */
	public void checkVersion() {
		if (!isSent || !MainApplication.hasNewVersion || !CommonUtils.isNotBlank(apkName) || !CommonUtils.isNotBlank(upgradeUrl) 
				|| !CommonUtils.isNotBlank(newVersionName) || listener == null) {
			DataRequest request = new DataRequest(context.getString(R.string.url_check_latest_version), onVersionResponse(), onVersionError());
			RequestManager.addRequest(request, TAG);
			isSent = true;
		} else {
			listener.onVersionFound(true, forceUpdate);
		}
	}
	
	/**
	 * Can be closed only through its buttons: Update starts a download in the mode chosen by
	 * asyncDownload, and Cancel calls onCancelUpdate.
	 */
	public void displayConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.app_update_title));
		builder.setCancelable(false);
		builder.setMessage(String.format(context.getString(R.string.new_version_available), newVersionName));
		builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				VersionManager.this.startDownload();
			}
		});
		builder.setNegativeButton(R.string.cancel_update, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				listener.onCancelUpdate();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Offers a single button and cannot be dismissed otherwise, so the only way out is the
	 * synchronous FileDownloadTask; it is built on MainApplication.currActivity rather than the
	 * stored context.
	 */
	public void displayForceUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.currActivity);
		builder.setTitle(context.getString(R.string.app_update_title));
		builder.setCancelable(false);
		builder.setMessage(String.format(context.getString(R.string.new_version_available), newVersionName));
		builder.setNeutralButton(R.string.update, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// start sync task
				VersionManager.this.startSyncDownloadTask();
			}
		});
		builder.create().show();
	}
	
	private void startDownload() {
		if (asyncDownload) {
			startAsyncDownloadTask();
		} else {
			startSyncDownloadTask();
		}
	}
	
	public void startAsyncDownloadTask() {
		
		DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		// If the previous job's row exists and its status is anything but failed (pending,
		// running, paused or successful), the method returns without enqueuing, registering a
		// receiver or showing a toast.
		if(downloadId != null){
		    DownloadManager.Query q = new DownloadManager.Query();
		    q.setFilterById(downloadId);
		    Cursor c = downloadManager.query(q);
		    // a previous download that has not failed is still in use
		    if(c.moveToFirst() && c.getCount() > 0){
		        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
		        if (status != DownloadManager.STATUS_FAILED) {
		            return;
		        }
		    }
		} 
		// The file lands in the public Downloads folder under apkName, the same path
		// onDownloadComplete later opens for install.
		DownloadManager.Request dRequest = new DownloadManager.Request(Uri.parse(upgradeUrl));
		dRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName)
		.setTitle(context.getString(R.string.app_name))
		.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
		.setVisibleInDownloadsUi(true);
		
		downloadId = downloadManager.enqueue(dRequest);

		// 添加download complete监听
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// The completion broadcast carries a download id, so the comparison with downloadId keeps
		// other jobs from triggering install. On its first match the receiver unregisters itself
		// and rereads the job status, so only a successful job leads to install and any other
		// status shows a failure toast.
		BroadcastReceiver receiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	long dId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);        
		        if (dId == downloadId) {
		        	MainApplication.getContext().unregisterReceiver(this);
		        	Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(dId));
		        	if (c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
		        		onDownloadComplete(FileDownloadTask.DOWNLOAD_OK);
		        	} else {
		        		Toast.makeText(MainApplication.getContext(), R.string.upgrade_fail, Toast.LENGTH_SHORT).show();
		        	}
		        	c.close();
		        } 
		    }
		};
		// Registered on the application context rather than an activity.
		MainApplication.getContext().registerReceiver(receiver, filter);

		// prompt the user, downloading task is running in background.
		Toast.makeText(MainApplication.currActivity, R.string.start_download, Toast.LENGTH_SHORT).show();

		// set notify of downloading status.
		if (listener != null) {
			listener.onAsyncDownloadStart();
		}
	}
	
	/**
	 * Runs FileDownloadTask with the URL and file name; the task reports back through
	 * onDownloadComplete on this object.
	 */
	public void startSyncDownloadTask() {
		FileDownloadTask task = new FileDownloadTask(MainApplication.currActivity, this);
		task.execute(upgradeUrl, apkName);
	}
	
	/**
	 * On a network failure the listener can claim the error by returning true; with no listener or
	 * a false return, a plain dialog reports that the check failed.
	 */
	private Response.ErrorListener onVersionError() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtils.LOGE(TAG, error.toString());
				if (listener == null || !listener.onCheckVersionError()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(VersionManager.this.context, R.style.CustomDialog);
					builder.setMessage(VersionManager.this.context.getString(R.string.check_version_fail));
					builder.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		};
	}
	
	private Response.Listener<String> onVersionResponse() {
		return new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				LogUtils.LOGD(TAG, response);
				try {
					// The server returns a JSON array and only its last element is read, so the
					// newest entry must come last. An empty array, or a missing or negative
					// versionCode, returns without calling the listener at all.
					JSONArray jArr = new JSONArray(response);
					if (jArr.length() == 0) {
						return;
					}
					// only get the latest version
					JSONObject jObj = jArr.getJSONObject(jArr.length() - 1);
					int newVersion = jObj.optInt("versionCode", -1);
					int minSupportedVersion = jObj.optInt("minSupportedVersion", -1);
					if(newVersion < 0){
						return;
					}
					PackageInfo pkgInfor = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					// Example: installed 5, server 8 and minSupportedVersion 6 with force false
					// gives forceUpdate true; with minSupportedVersion 4 it stays false. An
					// installed version equal to or above the server's falls through to
					// onVersionFound(false, ...).
					if (pkgInfor.versionCode < newVersion) {
						MainApplication.hasNewVersion = true;
						upgradeUrl = jObj.optString("path");
						newVersionName = jObj.optString("versionName");
						// fileNameOf drops any directory part of the server-given name, so the
						// download stays directly in Downloads.
						apkName = fileNameOf(jObj.optString("fileName"));
						forceUpdate = jObj.optBoolean("force", false);
						if (!forceUpdate && minSupportedVersion > 0) {
							if(pkgInfor.versionCode < minSupportedVersion) {
								forceUpdate = true;
							}
						}
						writePkgInfor();
						if (listener != null) {
							listener.onVersionFound(true, forceUpdate);
						}
						// Silent mode downloads right after notifying the listener, in the
						// asyncDownload mode.
						if (silent) {
							startDownload();
						}
						return;
					}
				} catch (JSONException e) {
					LogUtils.LOGE(TAG, e.toString());
				} catch (PackageManager.NameNotFoundException e) {
					LogUtils.LOGE(TAG, e.toString());
				}
				// Reached when no newer version exists or parsing failed; forceUpdate still holds
				// its earlier value here.
				if (listener != null) {
					listener.onVersionFound(false, forceUpdate);
				}
			}
		};
	}
	
	/**
	 * Keeps only the last path segment, so "a/b/app.apk" becomes "app.apk"; "." and ".." become an
	 * empty string.
	 */
	private static String fileNameOf(String name) {
		String fileName = new File(name).getName();
		if (".".equals(fileName) || "..".equals(fileName)) {
			return "";
		}
		return fileName;
	}
	
	/**
	 * Stores apkName under the key pkgName in the private "cache" preferences; commit writes
	 * synchronously on the calling thread.
	 */
	protected void writePkgInfor() {
        SharedPreferences pref = MainApplication.getContext().getSharedPreferences("cache", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("pkgName", apkName);
        editor.commit();
    }

	/**
	 * Shared end point of both download modes. Success opens the downloaded file with the
	 * package-archive MIME type, which hands it to the system installer. Each failure code maps to
	 * a message in a dialog whose button calls onUpdateError.
	 */
	@Override
	public void onDownloadComplete(int result) {
		int errorId = -1;
		switch (result) {
		case FileDownloadTask.DOWNLOAD_OK:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS), apkName)), 
					"application/vnd.android.package-archive");
			context.startActivity(intent);
			return;
		case FileDownloadTask.CONNECTION_FAIL:
			errorId = R.string.network_error;
			break;
		case FileDownloadTask.STORAGE_UNMOUNTED:
			errorId = R.string.no_sd_card;
			break;
		// Any code other than the three named ones is reported as an unexpected response.
		default:
			errorId = R.string.unexpect_response;
			break;
		}
		if (errorId != -1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialog);
			builder.setTitle(R.string.upgrade_fail);
			builder.setMessage(errorId);
			builder.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (listener != null) {
						listener.onUpdateError();
					}
				}
			});
			builder.create().show();
		}
	}
}
