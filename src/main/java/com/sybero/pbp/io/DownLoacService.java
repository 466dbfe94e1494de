/*
 * Started service that, on creation, posts two requests to the same location endpoint, one with
 * cityType "r" and one with "c". It writes each JSON array reply to a local file. The "r" reply
 * goes to register_city_code.json and also stores the version passed in the start intent's
 * "version" extra under "loc_version". The "c" reply goes to area.json. onCreate queues both
 * requests before onStartCommand sets versionCode, but the listener reads the field only when the
 * reply arrives.
 */
package com.sybero.pbp.io;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.io.RequestManager.ExtendListener;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownLoacService extends Service {
	public static final String TAG = LogUtils.makeLogTag(DownLoacService.class);
	/**
	 * Empty until onStartCommand supplies a value; a restart with a null intent keeps the previous
	 * value.
	 */
	public String versionCode = "";

	public DownLoacService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startDownLoad();
		startDownLoadDis();
	}

	/**
	 * 下载最新的区域信息
	 */
	private void startDownLoadDis() {
		String dataUrl = getString(R.string.base_url)
				+ getString(R.string.url_location_detail);

		Map<String, String> params = new HashMap<String, String>();
		params.put("cityType", "c");

		ExtendListener extListener = this.parseLocDisDataResponse();

		// Passing a params map makes DataRequest add a "token" entry to it. The error handler gets
		// MainApplication.currActivity as it stands at send time. Tagging with TAG groups every
		// request from this service in RequestManager.
		DataRequest jsonArrayRequest = new DataRequest(Method.POST, dataUrl,
				params,
				RequestManager.getJsonArrayResponseHandler(extListener,
						CommonUtils.ALERT_TYPE.TOAST),
				RequestManager.getDefaultErrorHandler(
						MainApplication.currActivity, extListener), false);

		RequestManager.addRequest(jsonArrayRequest, TAG);

	}

	/**
	 * 下载最新的城市信息列表
	 */
	private void startDownLoad() {
		String dataUrl = getString(R.string.base_url)
				+ getString(R.string.url_location_detail);

		Map<String, String> params = new HashMap<String, String>();
		params.put("cityType", "r");

		ExtendListener extListener = this.parseLocDataResponse();

		DataRequest jsonArrayRequest = new DataRequest(Method.POST, dataUrl,
				params,
				RequestManager.getJsonArrayResponseHandler(extListener,
						CommonUtils.ALERT_TYPE.TOAST),
				RequestManager.getDefaultErrorHandler(
						MainApplication.currActivity, extListener), false);

		RequestManager.addRequest(jsonArrayRequest, TAG);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is meant to be started, not bound.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	private ExtendListener parseLocDisDataResponse() {
		return new ExtendListener() {

			/**
			 * save the response to a local file
			 */
			@Override
			public boolean onJsonArrayResponse(JSONArray jArray) {
				boolean skip = false;
				// Returns true only when the array is null, and then writes no file.
				if (jArray == null) {
					skip = true;
					LogUtils.LOGD(TAG, "Skip update adapter data!");
				} else {
					CommonUtils.saveContents(jArray.toString(), "area.json");
				}
				return skip;
			}

			@Override
			public boolean onError(VolleyError error) {
				return false;
			}


			@Override
			public boolean onJsonResponse(JSONObject jObj) {
				return true;
			}
		};
	}

	private ExtendListener parseLocDataResponse() {
		return new ExtendListener() {

			/**
			 * save the response to a local file and cache its version
			 */
			@Override
			public boolean onJsonArrayResponse(JSONArray jArray) {
				boolean skip = false;
				if (jArray == null) {
					skip = true;
					LogUtils.LOGD(TAG, "Skip update adapter data!");
				} else {
					CommonUtils.saveContents(jArray.toString(),
							"register_city_code.json");
					// The version is cached only after the city file has been saved, so
					// "loc_version" does not advance for a null reply.
					CommonUtils.saveStringToCache("loc_version", versionCode);
				}
				return skip;
			}

			@Override
			public boolean onError(VolleyError error) {
				return false;
			}


			@Override
			public boolean onJsonResponse(JSONObject jObj) {
				// Both listeners return false from onError and true for a JSON object reply; only
				// array replies are saved.
				return true;
			}



		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// the intent is null when the system restarts the service
		if (intent != null) {
			// getStringExtra yields null when the extra is absent, so versionCode can become null
			// here.
			versionCode = intent.getStringExtra("version");
		}

		return super.onStartCommand(intent, flags, startId);

	}

}
