/*
 * Sends the app's Volley requests and keeps the server session they depend on. init must run
 * first: it builds the shared request queue, an image loader with a memory-sized bitmap cache, and
 * stores the context that later calls use for strings and toasts. The session id is read from
 * Set-Cookie headers, added back as a Cookie header, and cleared on network or timeout errors.
 * When it is missing and a DataRequest needs login, addRequest logs in again with credentials
 * cached in shared preferences and re-queues the request on success. Factory methods build
 * response listeners that parse JSON and a common error listener that shows toasts.
 */
package com.sybero.pbp.io;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.sybero.pbp.Constants;
import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.ui.activities.IdValidateActivity;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.utils.SecurityUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Central place to initialize and hold external resources needed for the
 * application, such as the request queue, session info management, etc.
 */
public class RequestManager {
    public static final String TAG = LogUtils.makeLogTag(RequestManager.class);

    /**
     * Set-Cookie is read from responses by getSessionCookies; Cookie is written into outgoing
     * headers by addSessionCookie.
     */
    public static final String SET_COOKIE_KEY = "Set-Cookie";
    public static final String COOKIE_KEY = "Cookie";

    /**
     * Only a Set-Cookie value starting with this name is taken as the session, and it is the name
     * written back in front of the id.
     */
    public static final String SESSION_COOKIE = "JSESSIONID";

    /**
     * Both are static and created once in init; getRequestQueue and getImageLoader throw until
     * then, while addRequest, reLogin and cancelAll use the queue field directly.
     */
    private static RequestQueue mRequestQueue;
    private static ImageLoader mImageLoader;

    /**
     * Null means no session, which makes addRequest log in before sending a login-required
     * DataRequest. It is set by getSessionCookies and cleared by resetSession, reLoginAndSend and
     * network or timeout errors.
     */
    private static String sessionId;

    /**
     * Stored by init and used for string resources and toasts in both reLogin methods.
     */
    private static Context context;

    /**
     * Callbacks that let a caller take over handling; a true return from onError stops the default
     * toast, while the JSON handlers here ignore the return values of the other two.
     */
    public static interface ExtendListener {

        public boolean onError(VolleyError error);

        /**
         * @param response
         * @return true if this event has been handled
         */
        public boolean onJsonResponse(JSONObject response);

        public boolean onJsonArrayResponse(JSONArray response);
    }

    // no need to instantialize this class
    private RequestManager() {
    };

    /**
     * Must be called before any other method, since all of them read the static queue, image
     * loader or context set here.
     */
    public static void init(Context context) {

        mRequestQueue = Volley.newRequestQueue(context);

        ActivityManager mgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memClass = mgr.getMemoryClass();

        // getMemoryClass is in megabytes, so a quarter of it goes to the bitmap cache: a memory
        // class of 64 gives 1024 * 1024 * 64 / 4 = 16777216, passed to BitmapLruCache as its size.
        int cacheSize = 1024 * 1024 * memClass / 4;
        mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache(cacheSize));

        RequestManager.context = context;
    }

    public static RequestQueue getRequestQueue() {
        if (mRequestQueue != null) {
            return mRequestQueue;
        } else {
            throw new IllegalStateException(
                    "RequestQueue not initialized");
        }
    }

    /**
     * A non-null tag is set on the request so cancelAll can later drop it by that tag.
     */
    public static void addRequest(Request<?> request, Object tag) {
        if (tag != null) {
            request.setTag(tag);
        }

        // check if there is an active session
        if (sessionId == null && request instanceof DataRequest && ((DataRequest) request).isLoginRequired()) {
            // The request is not queued here; the login response handler calls addRequest again
            // with the same request and tag after a successful login.
            reLogin(request, tag);
        } else {
            mRequestQueue.add(request);
            if (request instanceof DataRequest) {
                LogUtils.LOGD(TAG, "Request in queue - " + tag + " \r\n- url : " + request.getUrl() + " \r\n - params: "
                        + ((DataRequest) request).getParams());
            }
        }
    }

    /**
     * Builds a login POST from cached credentials and, on success, re-submits the held request
     * through addRequest; failures clear the user cache and either open identity validation or
     * show a toast.
     */
    private static void reLogin(final Request<?> request, final Object tag) {
        String loginUrl = context.getString(R.string.base_url) + context.getString(R.string.url_login);

        Map<String, String> params = new HashMap<String, String>();
        // Credentials come from the private "cache" preferences file; a missing password or token
        // falls back to the helper defaults given here.
        SharedPreferences pref = MainApplication.getContext().getSharedPreferences("cache", Context.MODE_PRIVATE);

        String userMobile = pref.getString("mobile", "");
        String password = pref.getString("password", SecurityUtil.generateMD5(""));
        String token = pref.getString("token", CommonUtils.getDeviceId());
        String regId = pref.getString("regId", "");

        // Throws rather than sending a login without a mobile number, so a caller with no cached
        // credentials gets IllegalStateException from addRequest.
        if (userMobile.length() == 0 || password.length() == 0) {
            throw new IllegalStateException("No user name and password provided for auto login");
        }

        params.put("mobile", userMobile);
        params.put("password", password);
        params.put("token", token);
        // The device token is sent only when a registration id is stored and not blank.
        if (CommonUtils.isNotBlank(regId)) {
            params.put("deviceToken", regId);
        }

        // The default error handler takes network-level failures, which may reset the session and
        // toast, while the held request is never re-submitted.
        mRequestQueue.add(new LoginRequest(Request.Method.POST, loginUrl, params,
                new Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtils.LOGD(TAG, response);

                        if (response == null) {
                            LogUtils.LOGE(TAG, "Communication error!");
                            Toast.makeText(context, R.string.server_error, Toast.LENGTH_LONG).show();
                        } else {
                            try {
                                JSONObject jObj = new JSONObject(response);

                                // Check the success flag in json
                                if (jObj.optBoolean("success")) {
                                    // Goes back through addRequest, so the request is queued
                                    // normally once sessionId is set.
                                    addRequest(request, tag);
                                } else if (jObj.has("responseCode")) {
                                    // Any failed login that carries a responseCode drops the
                                    // cached user data before deciding what to show.
                                    MainApplication.removeUserCache();
                                    // 18: the user has not passed identity validation yet
                                    if (jObj.getInt("responseCode") == Constants.ACCOUNT_LOGIN_OTHER_PLACE) {
                                        // Starts the validation screen from the activity held in
                                        // MainApplication.currActivity, passing on the same mobile
                                        // and password used for this login.
                                        Intent intent = new Intent(MainApplication.currActivity, IdValidateActivity.class);
                                        intent.putExtra("mobile", userMobile).putExtra("password", password);
                                        MainApplication.currActivity.startActivity(intent);
                                    } else {
                                        Toast.makeText(context, R.string.auth_fail, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    // A failed reply with neither success nor responseCode is
                                    // treated as unexpected.
                                    Toast.makeText(context, R.string.unexpect_response, Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                LogUtils.LOGE(TAG, "Failed to parse the login response.");
                                Toast.makeText(context, R.string.unexpect_response, Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                },
                getDefaultErrorHandler(context)));
    }

    /**
     * Same login as the private overload but with no request to resend: a successful reply does
     * nothing further, and only failures are handled.
     */
    public static void reLogin() {
        String loginUrl = context.getString(R.string.base_url) + context.getString(R.string.url_login);

        Map<String, String> params = new HashMap<String, String>();
        SharedPreferences pref = MainApplication.getContext().getSharedPreferences("cache", Context.MODE_PRIVATE);

        String userMobile = pref.getString("mobile", "");
        String password = pref.getString("password", SecurityUtil.generateMD5(""));
        String token = pref.getString("token", CommonUtils.getDeviceId());
        String regId = pref.getString("regId", "");

        if (userMobile.length() == 0 || password.length() == 0) {
            throw new IllegalStateException("No user name and password provided for auto login");
        }

        params.put("mobile", userMobile);
        params.put("password", password);
        params.put("token", token);
        if (CommonUtils.isNotBlank(regId)) {
            params.put("deviceToken", regId);
        }

        mRequestQueue.add(new LoginRequest(Request.Method.POST, loginUrl, params,
                new Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtils.LOGD(TAG, response);

                        if (response == null) {
                            LogUtils.LOGE(TAG, "Communication error!");
                            Toast.makeText(context, R.string.server_error, Toast.LENGTH_LONG).show();
                        } else {
                            try {
                                JSONObject jObj = new JSONObject(response);

                                // Check the success flag in json
                                if (!jObj.optBoolean("success")) {
                                    if (jObj.has("responseCode")) {
                                        MainApplication.removeUserCache();
                                        // 18: the user has not passed identity validation yet
                                        if (jObj.getInt("responseCode") == Constants.ACCOUNT_LOGIN_OTHER_PLACE) {
                                            Intent intent = new Intent(MainApplication.currActivity, IdValidateActivity.class);
                                            intent.putExtra("mobile", userMobile).putExtra("password", password);
                                            MainApplication.currActivity.startActivity(intent);
                                        } else {
                                            Toast.makeText(context, R.string.auth_fail, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(context, R.string.unexpect_response, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (JSONException e) {
                                LogUtils.LOGE(TAG, "Failed to parse the login response.");
                                Toast.makeText(context, R.string.unexpect_response, Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                },
                getDefaultErrorHandler(context)));
    }

    /**
     * Cancels every queued or running request whose tag equals the given one, as set by
     * addRequest.
     */
    public static void cancelAll(Object tag) {
        mRequestQueue.cancelAll(tag);
    }

    /**
     * Reads the session id from a response's headers; other Set-Cookie values are ignored and
     * leave sessionId unchanged.
     */
    public static void getSessionCookies(Map<String, String> headers) {
        if (headers.containsKey(SET_COOKIE_KEY)
                && headers.get(SET_COOKIE_KEY).startsWith(SESSION_COOKIE)) {
            String cookie = headers.get(SET_COOKIE_KEY);
            if (cookie.length() > 0) {
                // The id is the text after the first "=" in the first ";" segment:
                // "JSESSIONID=abc123; Path=/" gives "abc123".
                sessionId = cookie.split(";")[0].split("=")[1];
            }
        }
    }

    public static void resetSession() {
        sessionId = null;
    }

    /**
     * Adds the session cookie to outgoing headers only when a non-empty id is held; otherwise the
     * headers are left untouched.
     */
    public static void addSessionCookie(Map<String, String> headers) {
        if (sessionId != null && sessionId.length() > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append(SESSION_COOKIE);
            builder.append("=");
            builder.append(sessionId);
            // An existing Cookie header is kept, with the session cookie put in front: id "abc123"
            // and "lang=en" give "JSESSIONID=abc123; lang=en".
            if (headers.containsKey(COOKIE_KEY)) {
                builder.append("; ");
                builder.append(headers.get(COOKIE_KEY));
            }
            headers.put(COOKIE_KEY, builder.toString());
        }
    }

    public static ImageLoader getImageLoader() {
        if (mImageLoader != null) {
            return mImageLoader;
        } else {
            throw new IllegalStateException("ImageLoader not initialized");
        }
    }

    /**
     * Clearing the session first makes addRequest route a login-required DataRequest through
     * reLogin before it is resent, keeping the request's own tag.
     */
    public static void reLoginAndSend(final Request<?> request) {
        resetSession();
        LogUtils.LOGD(TAG, "Session expired, try to relogin and resend the data request.");
        addRequest(request, request.getTag());
    }

    /**
     * Parses the body as a JSONObject and hands it to onJsonResponse; a null or unparseable body
     * reaches the listener as null, after an alert for bad JSON.
     */
    public static Listener<String> getJsonResponseHandler(final ExtendListener exListener,
            final CommonUtils.ALERT_TYPE alertType) {

        return new Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jObj = null;
                if (response == null) {
                    exListener.onJsonResponse(jObj);
                } else {
                    try {
                        LogUtils.LOGD(TAG, "Response: " + response);
                        jObj = new JSONObject(response);
                    } catch (JSONException e) {
                        // JSON error
                        LogUtils.LOGE(TAG, "Invalid Json response.");
                        // The listener is still called below with a null object, so callers must
                        // handle null after this alert.
                        CommonUtils.showAlert(alertType, R.string.data_error);
                    }

                    exListener.onJsonResponse(jObj);
                }
            }
        };
    }

    /**
     * Same flow as getJsonResponseHandler but parses a JSONArray and calls onJsonArrayResponse,
     * passing null on a null body or parse failure.
     */
    public static Listener<String> getJsonArrayResponseHandler(final ExtendListener exListener,
            final CommonUtils.ALERT_TYPE alertType) {
        return new Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONArray jsonArray = null;
                if (response == null) {
                    exListener.onJsonArrayResponse(jsonArray);
                } else {
                    try {
                        LogUtils.LOGD(TAG, "Response: " + response);
                        jsonArray = new JSONArray(response);
                    } catch (JSONException e) {
                        // JSON error
                        LogUtils.LOGE(TAG, "Invalid Json response.");
                        CommonUtils.showAlert(alertType, R.string.data_error);
                    }

                    exListener.onJsonArrayResponse(jsonArray);
                }
            }
        };
    }

    /**
     * Shortcut with no extended listener, so every non-409 error ends in a toast.
     */
    public static ErrorListener getDefaultErrorHandler(Context context) {
        return getDefaultErrorHandler(context, null);
    }

    /**
     * Maps a Volley error to a message and shows it as a toast, unless the extended listener
     * handles it first.
     */
    public static ErrorListener getDefaultErrorHandler(final Context context, final ExtendListener exErrorListener) {
        return new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    // A 409 with a body is handled before anything else: the body, decoded with
                    // the platform default charset, goes to showDuplicateWarning and the method
                    // returns, so the extended listener and toast are skipped.
                    switch (response.statusCode) {
                    // 409 Conflict
                    case 409:
                        CommonUtils.showDuplicateWarning(new String(response.data));
                        return;
                    }
                }

                String msg = context.getString(R.string.unknown_error);
                // Network and timeout errors both show the network message and clear the session,
                // so the next login-required DataRequest logs in first.
                if (error instanceof NetworkError) {
                    msg = context.getString(R.string.network_error);
                    resetSession();
                } else if (error instanceof ServerError) {
                    msg = context.getString(R.string.server_error);
                } else if (error instanceof TimeoutError) {
                    msg = context.getString(R.string.network_error);
                    resetSession();
                } else if (error instanceof AuthFailureError) {
                    msg = context.getString(R.string.auth_fail);
                }

                // The toast is shown when there is no extended listener or its onError returns
                // false.
                if (exErrorListener == null || !exErrorListener.onError(error)) {
                    // Handle the common error
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }

            }

        };
    }
}
