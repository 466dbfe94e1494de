package com.sybero.pbp.io;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.utils.CommonUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * custom request extends from Volley String Request with specified extended
 * session when 401 response is returned
 * 
 */
public class DataRequest extends StringRequest {
	/****** the response listener ****/
	protected Response.Listener<String> listener;

	/****** the parameter map ******/
	protected final Map<String, String> params;

	protected boolean loginRequired;

	protected LoadTask task;

	protected int sentTimes = 0;
	protected static final int MAX_SENT_TIMES = 3;

	/******
	 * constructor of DataRequest, set retry policy with 15000 ms socket timeout
	 * 
	 * @param method
	 * @param url
	 * @param params
	 * @param listener
	 * @param errorListener
	 * @param loginRequired
	 */
	public DataRequest(int method, String url, Map<String, String> params,
			Response.Listener<String> listener,
			Response.ErrorListener errorListener, boolean loginRequired) {
		super(method, url, listener, errorListener);
		this.params = params;
		if(this.params!=null){
			this.params.put("token", CommonUtils.getDeviceId());
		}
		this.loginRequired = loginRequired;
		this.listener = listener;
		setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1.0f));
	}

	/******
	 * constructor of DataRequest when login is not required
	 * 
	 * @param url
	 * @param listener
	 * @param errorListener
	 */
	public DataRequest(String url, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		this(url, listener, errorListener, false);
	}

	/******
	 * constructor of DataRequest when login is not required
	 * 
	 * @param method
	 * @param url
	 * @param listener
	 * @param errorListener
	 */
	public DataRequest(int method, String url,
			Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		this(method, url, listener, errorListener, false);
	}

	/******
	 * constructor of DataRequest when HTTP method is HTTP GET
	 * 
	 * @param url
	 * @param listener
	 * @param errorListener
	 * @param loginRequired
	 */
	public DataRequest(String url, Response.Listener<String> listener,
			Response.ErrorListener errorListener, boolean loginRequired) {
		this(Method.GET, url, listener, errorListener, loginRequired);
	}

	/******
	 * constructor of DataRequest
	 * 
	 * @param method
	 * @param url
	 * @param listener
	 * @param errorListener
	 * @param loginRequired
	 */
	public DataRequest(int method, String url,
			Response.Listener<String> listener,
			Response.ErrorListener errorListener, boolean loginRequired) {
		this(method, url, null, listener, errorListener, loginRequired);
	}

	/******
	 * constructor of DataRequest when login is not required
	 * 
	 * @param method
	 * @param url
	 * @param params
	 * @param listener
	 * @param errorListener
	 */
	public DataRequest(int method, String url, Map<String, String> params,
			Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		this(method, url, params, listener, errorListener, false);
	}

	/****** override to return params map ***/
	@Override
	protected Map<String, String> getParams() {
		return params;
	}

	/****** return loginRequired flag ****/
	public boolean isLoginRequired() {
		return loginRequired;
	}

	/***
	 * add sessionId as cookie to header if it is not null
	 */
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = super.getHeaders();
		if (headers == null
				|| headers.equals(Collections.emptyMap())) {
			headers = new HashMap<String, String>();
		}
		// add sessionId to cookie if it is not null
		RequestManager.addSessionCookie(headers);
		return headers;
	}

	public LoadTask getTask() {
		return task;
	}

	public void setTask(LoadTask task) {
		this.task = task;
	}

	/***
	 * return a response to listener
	 */
	@Override
	protected void deliverResponse(String response) {
		// count down synchrolock only when timeout does not occur
		if (task != null && !task.isCancelled()) {
			task.countDown();
		}
		if (listener != null) {
			listener.onResponse(response);
		}
	}

	@Override
	public void deliverError(VolleyError error) {
		if (error instanceof AuthFailureError && MainApplication.isLogin()
				&& sentTimes < MAX_SENT_TIMES) {
			sentTimes++;
			RequestManager.reLoginAndSend(this);
		} else {
			super.deliverError(error);
		}
	}
}
