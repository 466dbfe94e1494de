/*
 * Shows a promotion page in a WebView. The URL is the base_url resource plus a path taken from the
 * "url" extra, or from the cached "activityURL" when that extra is absent. Before loading, it
 * deletes the WebView cache databases and directories and copies the session cookie into
 * CookieManager. Page JavaScript calls the static JsInterface methods through the "appInterface"
 * bridge. Each call posts a Message to a static Handler, which shows alerts or confirm dialogs and
 * may finish the activity or call back into JavaScript functions named by the page. onCreate
 * creates the handler before loadUrl, so it exists before the page can call back.
 */
package com.sybero.pbp.ui.activities;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.pedant.SafeWebViewBridge.InjectedChromeClient;

import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 优惠活动
 * 
 */

public class AdvertiseActivity extends ActionBarActivity {

	public static final String TAG = LogUtils.makeLogTag(AdvertiseActivity.class);

	private static final String APP_CACAHE_DIRNAME = "/webcache";
	/**
	 * Static so that the static JsInterface methods can reach it. Each onCreate replaces it, so
	 * callbacks post to the handler of the most recently created instance.
	 */
	private static Handler handler;

	/**
	 * Values of Message.what that the handler switches on.
	 */
	private static final int CANCEL = 0;
	private static final int COMPLETED = 1;
	private static final int COMPLETED_NAME = 2;
	private static final int CONFIRM = 3;
	private String title;
	private String url;

	private WebView mWebView;
	private View mLoadingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity);

		setupActionBar();

		// For example, an extra of "act/1" gives base_url followed by "act/1". Without the extra,
		// the cached "activityURL" is appended instead.
		String dataUrl = getIntent().getStringExtra("url");
		if (dataUrl != null) {
			url = getString(R.string.base_url) + dataUrl;
		} else {
			url = getString(R.string.base_url) + CommonUtils.readStringFromCache("activityURL");
		}

		mLoadingView = findViewById(R.id.loading_circle);

		// 初始化webview
		initWebView();

		// The Handler is built on the thread running onCreate, so the dialogs requested by
		// JsInterface are shown on that thread.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case COMPLETED:
						// Plain completion: once the alert is acknowledged, the caller receives
						// RESULT_OK and the page closes.
						CommonUtils.showAlert(R.string.join_act_successfully, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								setResult(RESULT_OK);
								finish();
							}
						});
						break;
					case COMPLETED_NAME:
						final Bundle bundle = (Bundle)msg.obj;
						// Concatenating with "" turns a missing value into the text "null" rather
						// than passing null to the alert.
						CommonUtils.showAlert(bundle.get("value") + "", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The page closes only when isclose is exactly the string "1". Any
								// other value, including null, leaves it open.
								if ("1".equals(bundle.get("isclose"))) {
									finish();
								}

							}
						});
						break;
					case CONFIRM:
						final Bundle bundleConfirm = (Bundle)msg.obj;
						CommonUtils.showDialog(bundleConfirm.get("value") + "", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Runs the page function whose name arrived as "success". For
								// example, "doJoin" becomes "javascript: doJoin ()". The negative
								// button below does the same with the "close" name.
								mWebView.loadUrl("javascript: " + bundleConfirm.getString("success") + " ()");
								dialog.cancel();
							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								mWebView.loadUrl("javascript: " + bundleConfirm.getString("close") + " ()");
								dialog.cancel();
							}
						});
						break;
					default:
						break;
				}
			}

		};
		loadUrl();
	}

	@Override
	protected void onResume() {
		// Records this activity as MainApplication.currActivity each time it comes to the
		// foreground.
		MainApplication.currActivity = AdvertiseActivity.this;

		super.onResume();
	}

	/**
	 * 设置位于页面顶部的Toolbar
	 */
	private void setupActionBar() {
		// The "name" extra wins. Otherwise the cached "activityTitle" is used, defaulting to "".
		String name = getIntent().getStringExtra("name");
		if (name != null) {
			title = name;
		} else {
			title = CommonUtils.readStringFromCache("activityTitle", "");
		}

		Toolbar mActionBarToolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(mActionBarToolbar);

		// 显示标题
		getSupportActionBar().setTitle(title);

		// 设置返回按钮
		mActionBarToolbar.setNavigationIcon(R.drawable.ic_back);

		// 设置返回标题的点击事件
		mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaving through the back icon reports RESULT_CANCELED, unlike the RESULT_OK path
				// after completion.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private void loadUrl() {
		// Cookies are written before the load so that the first request already carries the
		// session. The auth-request path reuses this method so a reload also gets fresh cookies.
		synCookies(url);
		mWebView.loadUrl(url);
	}

	/**
	 * 初始化webview
	 */
	private void initWebView() {
		mWebView = (WebView)findViewById(R.id.web_view);
		// Both the on-disk cache and the WebView's own cache are wiped each time the page opens,
		// so content is fetched anew.
		clearWebViewCache();
		mWebView.clearCache(true);

		WebSettings webSettings = mWebView.getSettings();
		// 启用JavaScript
		webSettings.setJavaScriptEnabled(true);
		// 设置可以支持缩放
		webSettings.setSupportZoom(true);

		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// 使webview支持JS与原生Java方法交互
		mWebView.setWebChromeClient(new InjectedChromeClient("appInterface", JsInterface.class));

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link navigation is loaded inside this same WebView. Returning true marks
				// it as handled here.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The loading spinner is swapped for the WebView both when the page finishes and
				// when it errors, so the spinner never stays up after either event.
				mLoadingView.setVisibility(View.GONE);
				mWebView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				mLoadingView.setVisibility(View.GONE);
				mWebView.setVisibility(View.VISIBLE);
				CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.server_error);
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				// An HTTP auth challenge triggers a new login, then loadUrl re-syncs cookies and
				// reloads the activity's URL.
				RequestManager.reLogin();
				loadUrl();
			}
		});

		// 去除Webview自动添加的'searchBoxJavaBridge_'接口，避免可能出现的漏洞
		mWebView.removeJavascriptInterface("searchBoxJavaBridge_");

	}

	/**
	 * 清除webview缓存
	 */
	public void clearWebViewCache() {

		// 清理Webview缓存数据库
		try {
			// An exception here is only printed, so the directory cleanup below still runs.
			deleteDatabase("webview.db");
			deleteDatabase("webviewCache.db");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// WebView 缓存文件
		File appCacheDir = new File(getFilesDir().getAbsolutePath() + APP_CACAHE_DIRNAME);
		// The app cache lives under filesDir + "/webcache". The WebView cache lives under cacheDir
		// + "/webviewCache".
		Log.e(TAG, "appCacheDir path=" + appCacheDir.getAbsolutePath());

		File webviewCacheDir = new File(getCacheDir().getAbsolutePath() + "/webviewCache");
		Log.e(TAG, "webviewCacheDir path=" + webviewCacheDir.getAbsolutePath());

		// 删除webview 缓存目录
		if (webviewCacheDir.exists()) {
			deleteDir(webviewCacheDir);
		}
		// 删除webview 缓存 缓存目录
		if (appCacheDir.exists()) {
			deleteDir(appCacheDir);
		}
	}

	/**
	 * 递归删除文件或目录
	 */
	private void deleteDir(File dir) {
		// listFiles returns null for a plain file, which ends the recursion. Children are removed
		// first because File.delete does not remove a non-empty directory.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		dir.delete();
	}

	/**
	 * 同步session cookies
	 * 
	 * @param url
	 */
	private void synCookies(String url) {

		// createInstance has to run before getInstance().sync() is called below.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		Map<String, String> headers = new HashMap<String, String>();
		// RequestManager.addSessionCookie fills the map. A cookie is set only if it added a
		// "Cookie" entry.
		RequestManager.addSessionCookie(headers);
		if (headers.get("Cookie") != null) {
			cookieManager.setCookie(url, headers.get("Cookie"));
		}

		CookieSyncManager.getInstance().sync();
	}

	/**
	 * Bridge methods called from page JavaScript. Each one only packs its arguments into a Message
	 * for the static handler.
	 */
	static class JsInterface {

		/**
		 * Callback from webview
		 */
		public static void onFinish(WebView webView) {
			LogUtils.LOGD(TAG, "Callback from webview.");
			Message msg = new Message();
			msg.what = COMPLETED;
			// COMPLETED carries no data. The handler answers with a success alert.
			handler.sendMessage(msg);
		}

		/**
		 * Callback from webview has params
		 */
		public static void onFinish(WebView webView, String value, String isclose) {
			LogUtils.LOGD(TAG, "Callback from webview. has params");
			Message msg = new Message();
			msg.what = COMPLETED_NAME;
			Bundle bundle = new Bundle();
			bundle.putString("value", value);
			bundle.putString("isclose", isclose);
			msg.obj = bundle;
			handler.sendMessage(msg);
		}

		/**
		 * ask for confirm
		 * 
		 * @param webView
		 * @param value
		 * @param confirm
		 * @param cancel
		 */
		public static void onConfirm(WebView webView, String value, String confirm, String cancel) {

			Message msg = new Message();
			msg.what = CONFIRM;
			Bundle bundle = new Bundle();
			bundle.putString("value", value);
			bundle.putString("success", confirm);
			bundle.putString("close", cancel);
			msg.obj = bundle;
			handler.sendMessage(msg);
		}
	}
}
