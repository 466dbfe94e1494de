package com.sybero.pbp.io;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import java.util.Map;

/**
 * The login POST: like a DataRequest, but keeps the session id the server sets.
 */
public class LoginRequest extends DataRequest {

	public LoginRequest(int method, String url, Map<String, String> params,
			Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		super(method, url, params, listener, errorListener);
	}

	/**
	 * store the JSESSIONID of the Set-Cookie header, then parse the body as a string
	 */
	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		if (response.headers != null) {
			RequestManager.getSessionCookies(response.headers);
		}
		return super.parseNetworkResponse(response);
	}
}
