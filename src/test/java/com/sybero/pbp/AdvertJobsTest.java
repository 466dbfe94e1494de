/*
 * Exercises the app's advert surfaces against the seeded backend: the loading screen's advert
 * image, the main screen's pop-up dialog, the banner dialog behind the flexible icon, and the
 * promotion web page with its prompt bridge. Each test launches an activity, runs the main looper
 * until the server's reply shows, taps a view, and reads the intent the activity started from its
 * Robolectric shadow. Where the app waits for a result, the test feeds one back with receiveResult
 * and checks what starts next.
 */
package com.sybero.pbp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.sybero.pbp.ui.activities.AdvertiseActivity;
import com.sybero.pbp.ui.activities.IntroductionActivity;
import com.sybero.pbp.ui.activities.LoadingActivity;
import com.sybero.pbp.ui.activities.LoginActivity;
import com.sybero.pbp.ui.activities.MainActivity;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.widget.ActivityShowDialog;
import com.sybero.pbp.widget.AdvertiseDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash advert (J1), the main pop-up, the hall's banner dialog and the promotion page (J30). */
public class AdvertJobsTest extends AppTestBase {
	/**
	 * The port matches the one AppTestBase starts the backend on; loaded URLs are this base plus
	 * the relative path the server hands out.
	 */
	private static final String BASE = "http://localhost:18089/";

	/**
	 * Assumes an explicit intent: an implicit one has no component and this would throw.
	 */
	private static String target(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void splashAdvertOpensItsPageThenGoesOn() {
		LoadingActivity loading = launch(LoadingActivity.class);
		View ad = loading.findViewById(R.id.loading_img);
		waitUntil(() -> ad.getVisibility() == View.VISIBLE);
		assertEquals("page/activity.html", CommonUtils.readStringFromCache("activityURL"));
		ad.performClick();
		// getNextStartedActivity removes the intent it returns, so the read at the end of the test
		// sees only what starts after the result.
		Intent page = shadowOf(loading).getNextStartedActivity();
		assertEquals(AdvertiseActivity.class.getName(), target(page));
		AdvertiseActivity shown = launch(AdvertiseActivity.class, page);
		assertEquals(BASE + "page/activity.html", shadowOf((WebView) shown.findViewById(R.id.web_view)).getLastLoadedUrl());
		// Cancelling the advert page must still let the loading screen move on to the
		// introduction.
		shadowOf(loading).receiveResult(page, Activity.RESULT_CANCELED, null);
		assertEquals(IntroductionActivity.class.getName(), target(shadowOf(loading).getNextStartedActivity()));
	}

	@Test
	public void mainPopUpAsksForLoginThenOpensThePromotion() {
		MainActivity main = launch(MainActivity.class);
		// Polls every 50 ms step of the looper until the newest dialog is the advert dialog,
		// failing after 750 tries.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AdvertiseDialog);
		Dialog pop = ShadowDialog.getLatestDialog();
		pop.findViewById(R.id.dialog_activity_mian).performClick();
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), target(login));
		// With prepareDevice having set the user logged out, the pop-up first asks for login; an
		// OK result from it then leads to the promotion page.
		shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
		assertEquals(AdvertiseActivity.class.getName(), target(shadowOf(main).getNextStartedActivity()));
	}

	@Test
	public void bannerDialogOpensTheTappedBannersPage() {
		MainActivity main = launch(MainActivity.class);
		// A fixed second of app time lets the banner reply arrive before the icon is tapped.
		settle(1000);
		main.findViewById(R.id.iv_flexible).performClick();
		settle(300);
		Dialog banners = ShadowDialog.getLatestDialog();
		assertTrue(banners instanceof ActivityShowDialog);
		// The pager is the first child of the ad_view container; the seeded server supplies three
		// banners.
		ViewPager pager = (ViewPager) ((ViewGroup) banners.findViewById(R.id.ad_view)).getChildAt(0);
		assertEquals(3, pager.getAdapter().getCount());
		pager.getChildAt(0).performClick();
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals("page/banner1.html", page.getStringExtra("url"));
		assertEquals("电票专区上线", page.getStringExtra("name"));
		banners.findViewById(R.id.iv_close).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_flexible).getVisibility());
	}

	@Test
	public void advertIconBeforeTheBannersArriveShowsThePlaceholder() {
		Dialog banners;
		// The activity is built and the icon tapped while the test holds the server object's
		// monitor, and without launch's settle, so the dialog opens with the banners not yet there
		// and holds a single placeholder page.
		synchronized (server) {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			main.findViewById(R.id.iv_flexible).performClick();
			banners = ShadowDialog.getLatestDialog();
		}
		assertTrue(banners instanceof ActivityShowDialog && banners.isShowing());
		ViewPager pager = (ViewPager) ((ViewGroup) banners.findViewById(R.id.ad_view)).getChildAt(0);
		assertEquals(1, pager.getAdapter().getCount());
	}

	@Test
	public void promotionPageLoadsWithTheSessionAndAnswersItsBridge() {
		logIn();
		Intent intent = new Intent().putExtra("url", "page/banner3.html").putExtra("name", "会员积分活动");
		AdvertiseActivity page = launch(AdvertiseActivity.class, intent);
		WebView web = (WebView) page.findViewById(R.id.web_view);
		assertEquals(BASE + "page/banner3.html", shadowOf(web).getLastLoadedUrl());
		// logIn ran first, so the session cookie is expected on the page's URL.
		assertTrue(CookieManager.getInstance().getCookie(BASE + "page/banner3.html").contains("JSESSIONID="));
		assertEquals("会员积分活动", page.getSupportActionBar().getTitle());

		// The prompt text is the bridge's JSON call: object appInterface, method onFinish, no
		// args; returning true means the client handled it instead of the WebView.
		JsPromptResult result = new JsPromptResult(r -> { });
		assertTrue(shadowOf(web).getWebChromeClient().onJsPrompt(web, BASE, "{\"object\":\"appInterface\",\"method\":\"onFinish\",\"args\":[]}", "", result));
		settle(100);
		// Confirming the alert the call raised finishes the page with RESULT_OK.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		settle(100);
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
	}
}
