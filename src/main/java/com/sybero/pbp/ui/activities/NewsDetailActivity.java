/*
 * Shows one news item from the intent extras id, title and summary, and shares its article page to
 * Weibo from the toolbar. onCreate reads the extras, builds the page url from base_url and the
 * encoded id, fills the views and creates the WeiBoHelper. It then hands the url to
 * PolicyActivity.loadURL together with the progress dialog. The same title, summary and url are
 * passed to the share. The activity registers itself as MainApplication.currActivity on creation
 * and on each resume.
 */
package com.sybero.pbp.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.sns.WeiBoHelper;
import com.sybero.pbp.widget.CustomProgressDialog;

/**
 * Shows one news item: its title and summary, and the article page served at
 * base_url + "page/news_detail.html?id=" + id. The share action sends the page to Weibo.
 */
public class NewsDetailActivity extends ActionBarActivity {

	/** Page of one article, relative to base_url; the news id is appended. */
	private static final String NEWS_DETAIL_PATH = "page/news_detail.html?id=";
	/**
	 * Id of the share item, matched again in onOptionsItemSelected.
	 */
	private static final int MENU_SHARE = Menu.FIRST;

	private String title;
	private String summary;
	private String url;
	private CustomProgressDialog cpDialog;
	private WeiBoHelper weiBoHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_detail);

		// Set here and again in onResume, so code that shows pop-ups over the current screen, such
		// as AdsUtil.showPop, targets this activity.
		MainApplication.currActivity = this;

		Intent intent = getIntent();
		String id = intent.getStringExtra("id");
		CharSequence titleText = intent.getCharSequenceExtra("title");
		title = titleText == null ? "" : titleText.toString();
		summary = intent.getStringExtra("summary");
		// A missing id gives an empty query value, and Uri.encode escapes reserved characters,
		// e.g. id "12&a" becomes "12%26a".
		url = getString(R.string.base_url) + NEWS_DETAIL_PATH + Uri.encode(id == null ? "" : id);

		setupActionBar();

		((TextView) findViewById(R.id.news_detail_title)).setText(title);
		TextView vSummary = (TextView) findViewById(R.id.news_detail_summary);
		// A blank summary only hides its view; the share still receives the summary as it came in
		// the intent.
		if (CommonUtils.isBlank(summary)) {
			vSummary.setVisibility(View.GONE);
		} else {
			vSummary.setText(summary);
		}

		cpDialog = new CustomProgressDialog(this);
		// A touch outside the spinner does not close the loading dialog.
		cpDialog.setCanceledOnTouchOutside(false);

		// Sharing: Weibo through its helper.
		weiBoHelper = new WeiBoHelper(this);
		// The helper is created before any menu or new-intent callback can reach it, since
		// onNewIntent and the share item both call it.
		weiBoHelper.handleResponse(savedInstanceState);

		PolicyActivity.loadURL(this, url, cpDialog);
	}

	@Override
	protected void onResume() {
		MainApplication.currActivity = this;
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Weibo returns the share result to this activity through a new intent.
		weiBoHelper.handleResponse(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem share = menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, "分享");
		MenuItemCompat.setShowAsAction(share, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SHARE) {
			weiBoHelper.sendMsg(title, summary, url);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setupActionBar() {
		Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mActionBarToolbar);

		// Needs setSupportActionBar first, so the support action bar is this toolbar.
		getSupportActionBar().setTitle(title);
		mActionBarToolbar.setNavigationIcon(R.drawable.ic_back);
		mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Dismissed here so the progress dialog is not left attached to the destroyed activity's
		// window.
		cpDialog.dismiss();
		super.onDestroy();
	}
}
