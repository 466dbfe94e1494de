/*
 * Sends a POST with no parameters to the base URL joined with the activity-index path, wrapped in
 * a LoginRequest and queued through RequestManager under this class's TAG. Responses come back
 * through the listener from getActivityListern, and none of its callbacks read their data. The
 * JSON handler is built with ALERT_TYPE.TOAST. The context given to the constructor supplies both
 * URL strings and the default error handler.
 */
package com.sybero.pbp.utils;

import android.content.Context;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.sybero.pbp.R;
import com.sybero.pbp.io.LoginRequest;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.io.RequestManager.ExtendListener;
import com.sybero.pbp.utils.CommonUtils.ALERT_TYPE;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告页
 */
public class AdvertisementManager {
	public static final String TAG = AdvertisementManager.class.getSimpleName();
	
	private Context context;
	
	public AdvertisementManager(Context context) {
		this.context = context;
	}
	
	/**
	 * 获取广告页信息
	 */
	public void checkAdvertisement(){
		Map<String, String> params = new HashMap<String,String>();
		String url = this.context.getString(R.string.base_url) + this.context.getString(R.string.url_activityIndex);
		ExtendListener stateListener = getActivityListern();
		LoginRequest request = new LoginRequest(Method.POST, url, params, RequestManager.getJsonResponseHandler(stateListener, ALERT_TYPE.TOAST), RequestManager
				.getDefaultErrorHandler(context, stateListener));

		RequestManager.addRequest(request, TAG);
	}
	
	/**
	 * Returns true for a JSON object and false for an array or an error. What those booleans
	 * trigger is decided by the RequestManager handlers that receive this listener.
	 */
	private ExtendListener getActivityListern() {
		return new ExtendListener() {
			
			@Override
			public boolean onJsonResponse(JSONObject jObj) {
				return true;
			}
			
			@Override
			public boolean onJsonArrayResponse(JSONArray jArray) {
				return false;
			}
			
			@Override
			public boolean onError(VolleyError error) {
				return false;
			}
		};
	}
}
