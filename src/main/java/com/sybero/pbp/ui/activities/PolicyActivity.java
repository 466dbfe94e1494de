/*
 * Shows a page from the server inside a web view under a toolbar whose back icon closes the
 * screen. onCreate builds the address from two string resources and passes it to the static
 * loadURL. loadURL configures the web view, copies the session cookie from RequestManager into the
 * WebView cookie store, and loads the page with the same headers. A progress dialog is shown when
 * each page starts and is closed by the page-finished or error callbacks.
 * MainApplication.currActivity points at this activity after create and resume.
 */
package com.sybero.pbp.ui.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.widget.CustomProgressDialog;

import java.util.HashMap;
import java.util.Map;

public class PolicyActivity extends ActionBarActivity {

	private CustomProgressDialog cpDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_policy);

		MainApplication.currActivity = this;

		setupActionBar();

		cpDialog = new CustomProgressDialog(this);
		// Touching outside cannot close the dialog, so only onPageFinished or onReceivedError hide
		// it.
		cpDialog.setCanceledOnTouchOutside(false);

		String url = getString(R.string.base_url)
				+ getString(R.string.url_policy);

		// This must come after setContentView, because loadURL looks up R.id.web_view in this
		// activity's layout.
		loadURL(this, url, cpDialog);
	}

	@Override
	protected void onResume() {
		MainApplication.currActivity = this;
		super.onResume();
	}

	private void setupActionBar() {
		// find the toolbar, which is then used as the action bar
		Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mActionBarToolbar); // set this toolbar as the
												// ActionBar

		getSupportActionBar().setTitle(R.string.policy_title);
		mActionBarToolbar.setNavigationIcon(R.drawable.ic_back);
		mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PolicyActivity.this.finish();
			}

		});
	}

	/** Loads a page of the server in the activity's web_view with the session cookie, showing the dialog while it loads. */
	static void loadURL(Activity activity, String url, final CustomProgressDialog cpDialog) {

		WebView webView = (WebView) activity.findViewById(R.id.web_view);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);

		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps navigation inside this web view.
				// These follow-up loads do not get the header map passed at the bottom of loadURL.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// This fires for each page start, including followed links, so the dialog
				// reappears on every navigation.
				cpDialog.show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				cpDialog.dismiss();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);

				cpDialog.dismiss();

				CommonUtils.showAlert(CommonUtils.ALERT_TYPE.TOAST, R.string.server_error);

			}
		});

		Map<String, String> headers = new HashMap<String, String>();
		// The same map is later sent as request headers, and its "Cookie" entry, if any, is also
		// copied into the cookie store.
		RequestManager.addSessionCookie(headers);

		// Make sure the cookie is ready by the webview.
		CookieSyncManager.createInstance(activity);
		// CookieSyncManager.createInstance must run before CookieSyncManager.getInstance below,
		// which throws IllegalStateException otherwise.
		CookieManager cm = CookieManager.getInstance();
		String cookie = headers.get("Cookie");
		if (cookie != null) {
			// Old session cookies are cleared before the current one is set. When no cookie was
			// added, the store is left untouched.
			cm.removeSessionCookie();
			cm.setCookie(url, cookie);
			CookieSyncManager.getInstance().sync();
		}

		// Remove the built-in JS interface
		webView.removeJavascriptInterface("searchBoxJavaBridge_");

		// Passing the headers sends the cookie on the first request as well, not only through the
		// cookie store.
		webView.loadUrl(url, headers);

	}

}
