/*
 * Checks the market tab (price trends, Shibor by date, paged repo prices), the news tab with its
 * detail page and Weibo share, and the calendar with its file cache. Small static helpers read
 * list sizes, build dates relative to today, find child fragments and check tab colours. Several
 * tests tap a control twice while a load is still running to prove that the last tap's data is
 * shown. The calendar tests rewrite "calendar.json" between launches to steer which year the
 * screen fetches.
 */
package com.sybero.pbp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sybero.pbp.ui.activities.CalendarActivity;
import com.sybero.pbp.ui.activities.MainActivity;
import com.sybero.pbp.ui.activities.NewsDetailActivity;
import com.sybero.pbp.ui.fragments.NewsMainFragment;
import com.sybero.pbp.ui.fragments.PriceTendencyFragment;
import com.sybero.pbp.ui.fragments.RepoPriceFragment;
import com.sybero.pbp.ui.fragments.ShiborFragment;
import com.sybero.pbp.utils.CommonUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Market data, news with its detail page and sharing, and the calendar, against the replacement server. */
public class MarketNewsJobsTest extends AppTestBase {

	/**
	 * The count includes any footer row: the news list holds 12 items plus a footer, giving 13.
	 */
	static int rows(View root) {
		return list(root).getAdapter().getItemCount();
	}

	/**
	 * LocalDate.toString gives ISO yyyy-MM-dd, so day(1) is yesterday in the same form the date
	 * labels are compared against.
	 */
	static String day(int daysAgo) {
		return LocalDate.now().minusDays(daysAgo).toString();
	}

	static <T extends Fragment> T child(Fragment parent, Class<T> type) {
		for (Fragment f : parent.getChildFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		// An AssertionError carrying the type's name fails the test plainly, instead of returning
		// null and causing a later NullPointerException.
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** Each tab label's colour stands apart from its tab's background, and the selected tab's background from the others'. */
	static void assertTabsReadable(Activity activity, int selected, int other) {
		TextView on = (TextView) activity.findViewById(selected);
		TextView off = (TextView) activity.findViewById(other);
		// getCurrent() picks the drawable for the view's present state, so the selected tab's
		// state colour is read; the cast assumes a shape background.
		int onBackground = ((GradientDrawable) on.getBackground().getCurrent()).getColor().getDefaultColor();
		int offBackground = ((GradientDrawable) off.getBackground().getCurrent()).getColor().getDefaultColor();
		assertNotEquals(onBackground, on.getCurrentTextColor());
		assertNotEquals(offBackground, off.getCurrentTextColor());
		assertNotEquals(onBackground, offBackground);
	}

	static MainActivity mainOnTab(int tab) {
		// Logging in comes first; the market and news tabs are opened on an already logged-in
		// MainActivity.
		logIn();
		MainActivity main = launch(MainActivity.class);
		click(main, tab);
		return main;
	}

	@Test
	public void marketShowsPricesShiborByDateAndPagedRepoPrices() {
		MainActivity main = mainOnTab(R.id.menu_market);
		Fragment market = main.getSupportFragmentManager().findFragmentByTag("MENU_MARKET");
		View prices = child(market, PriceTendencyFragment.class).getView();
		waitUntil(() -> rows(prices) > 0);
		assertEquals(day(0), text(prices, R.id.price_date));
		((RadioButton) prices.findViewById(R.id.elec)).setChecked(true);
		// Both conditions are needed: the column title changes to "T+0" first, and rows are
		// checked so the assertion does not read the list before the reload finishes.
		waitUntil(() -> text(prices, R.id.title_0).equals("T+0") && rows(prices) > 0);

		View shibor = child(market, ShiborFragment.class).getView();
		// Shibor opens on yesterday with 8 rows; stepping right to today gives 0 rows, and
		// stepping left returns to yesterday's 8.
		waitUntil(() -> rows(shibor) == 8);
		assertEquals(day(1), text(shibor, R.id.chosen_date));
		shibor.findViewById(R.id.go_right).performClick();
		waitUntil(() -> rows(shibor) == 0);
		assertEquals(day(0), text(shibor, R.id.chosen_date));
		shibor.findViewById(R.id.go_left).performClick();
		waitUntil(() -> rows(shibor) == 8);
		assertEquals(day(1), text(shibor, R.id.chosen_date));
		shibor.findViewById(R.id.chosen_date).performClick();
		// Tapping the date label leads to a date choice; five days back must again yield 8 rows
		// and the matching label.
		pickDate(LocalDate.now().minusDays(5));
		waitUntil(() -> rows(shibor) == 8 && text(shibor, R.id.chosen_date).equals(day(5)));

		click(main, R.id.tab_repo_price);
		assertTabsReadable(main, R.id.tab_repo_price, R.id.tab_shibor);
		waitUntil(() -> child(market, RepoPriceFragment.class).getView() != null);
		View repo = child(market, RepoPriceFragment.class).getView();
		// A page here is 10 rows plus a footer: 11 at first, and 21 after one more page.
		waitUntil(() -> rows(repo) == 11);
		loadMore(repo);
		waitUntil(() -> rows(repo) == 21);
	}

	@Test
	public void shiborShowsTheDayOfTheLastArrowTappedWhileALoadRuns() {
		MainActivity main = mainOnTab(R.id.menu_market);
		View shibor = child(main.getSupportFragmentManager().findFragmentByTag("MENU_MARKET"), ShiborFragment.class).getView();
		waitUntil(() -> rows(shibor) == 8);
		shibor.findViewById(R.id.go_right).performClick();
		shibor.findViewById(R.id.go_left).performClick();
		settle(1000);
		assertEquals(day(1), text(shibor, R.id.chosen_date));
		assertEquals(8, rows(shibor));
	}

	@Test
	public void newsPagesAndOpensTheItemWithItsPageAndWeiboShare() {
		// A Weibo app that takes shared text, so the share goes to it rather than to the web
		PackageInfo weibo = new PackageInfo();
		weibo.packageName = "com.sina.weibo";
		weibo.versionCode = 10351;
		weibo.applicationInfo = new ApplicationInfo();
		weibo.applicationInfo.packageName = weibo.packageName;
		// Installing the package and a matching ACTION_SEND resolve entry makes a text share aimed
		// at com.sina.weibo resolve to its composer activity.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weibo);
		ResolveInfo share = new ResolveInfo();
		share.activityInfo = new ActivityInfo();
		share.activityInfo.packageName = weibo.packageName;
		share.activityInfo.name = "com.sina.weibo.ComposerDispatchActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setPackage(weibo.packageName).setType("text/plain"), share);

		MainActivity main = mainOnTab(R.id.menu_news);
		Fragment newsTab = main.getSupportFragmentManager().findFragmentByTag("MENU_NEWS");
		assertTrue(newsTab instanceof NewsMainFragment);
		assertTabsReadable(main, R.id.tab_news, R.id.tab_comment_news);
		View news = newsTab.getChildFragmentManager().getFragments().get(0).getView();
		waitUntil(() -> rows(news) == 11);
		loadMore(news);
		waitUntil(() -> rows(news) == 13); // all 12 news items and the footer

		// findViewByPosition returns null for positions with no laid-out view, so the list is
		// scrolled to the top and allowed to settle first.
		list(news).scrollToPosition(0);
		settle(100);
		View first = list(news).getLayoutManager().findViewByPosition(0);
		String title = text(first, R.id.news_title);
		first.performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), open.getComponent().getClassName());
		// The controller is kept so that newIntent can later deliver Weibo's reply to this same
		// activity.
		ActivityController<NewsDetailActivity> shown = Robolectric.buildActivity(NewsDetailActivity.class, open).setup();
		NewsDetailActivity detail = shown.get();
		assertEquals(title, text(detail, R.id.news_detail_title));
		assertFalse(text(detail, R.id.news_detail_summary).isEmpty());
		String page = shadowOf((WebView) detail.findViewById(R.id.web_view)).getLastLoadedUrl();
		// The expected page is base_url plus "page/news_detail.html?id=" plus the id extra the
		// list passed in.
		assertEquals(detail.getString(R.string.base_url) + "page/news_detail.html?id=" + open.getStringExtra("id"), page);

		// The item with id Menu.FIRST is taken to be the share action; the shared text must start
		// with the title and end with the page URL.
		detail.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));
		Intent sent = shadowOf(detail).getNextStartedActivity();
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(title));
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(page));
		// An intent carrying errCode 0 plays Weibo's reply after a share, which must raise the
		// success toast.
		shown.newIntent(new Intent().putExtra("errCode", 0));
		assertEquals(detail.getString(R.string.weibosdk_demo_toast_share_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void calendarShowsThisYearAndTheNextFromTheServerAndScrollsToToday() {
		logIn();
		CalendarActivity calendar = launch(CalendarActivity.class);
		View root = calendar.getWindow().getDecorView();
		// 24 rows are the 12 months of this year followed by the 12 of next year.
		waitUntil(() -> rows(root) == 24);
		list(root).scrollToPosition(23);
		settle(100);
		click(calendar, R.id.today);
		// Calendar.MONTH is zero-based, matching the row index of this year's months. The list was
		// first scrolled to row 23, so a view for this month exists only if the today button
		// scrolled back.
		int month = Calendar.getInstance().get(Calendar.MONTH);
		assertNotNull(list(root).getLayoutManager().findViewByPosition(month));
	}

	/**
	 * The calendar a closed screen held is what the next one shows at once, before any reply comes;
	 * the year check adds next year only to a cache that does not hold it yet.
	 */
	@Test
	public void calendarReopensFromItsCache() throws Exception {
		logIn();
		ActivityController<CalendarActivity> first = Robolectric.buildActivity(CalendarActivity.class).setup();
		waitUntil(() -> rows(first.get().getWindow().getDecorView()) == 24);
		first.pause().stop().destroy();
		ActivityController<CalendarActivity> again = Robolectric.buildActivity(CalendarActivity.class).setup();
		// This is checked straight after setup, before any settle, so the 24 rows must come from
		// the cache; after 3000 ms there are still 24, so the reply added no duplicate year.
		assertEquals(24, rows(again.get().getWindow().getDecorView()));
		settle(3000);
		assertEquals(24, rows(again.get().getWindow().getDecorView()));
		again.pause().stop().destroy();

		// Only the first 12 entries, this year, are kept; the next screen must fetch next year
		// again to reach 24.
		JSONArray cached = new JSONArray(CommonUtils.readContents("calendar.json"));
		JSONArray thisYear = new JSONArray();
		for (int i = 0; i < 12; i++) {
			thisYear.put(cached.get(i));
		}
		CommonUtils.saveContents(thisYear.toString(), "calendar.json");
		CalendarActivity third = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		waitUntil(() -> rows(third.getWindow().getDecorView()) == 24);
	}

	/** A cache saved last year is loaded afresh; one that already reaches two years ahead gets no year again. */
	@Test
	public void calendarCacheOfLastYearIsReloadedAndOneReachingFurtherIsNotExtended() throws Exception {
		logIn();
		ActivityController<CalendarActivity> first = Robolectric.buildActivity(CalendarActivity.class).setup();
		waitUntil(() -> rows(first.get().getWindow().getDecorView()) == 24);
		first.pause().stop().destroy();
		String cached = CommonUtils.readContents("calendar.json");
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// With current year Y, "Y年" becomes "Y-1年" first, then "Y+1年" becomes "Y年". The cache then
		// looks saved a year ago. In the reverse order, both years would collapse into Y-1.
		CommonUtils.saveContents(cached.replace(year + "年", (year - 1) + "年").replace((year + 1) + "年", year + "年"), "calendar.json");
		View lastYear = Robolectric.buildActivity(CalendarActivity.class).setup().get().getWindow().getDecorView();
		// The first month must read "<year>年1月": the old cache was replaced by a fresh load
		// starting this January.
		waitUntil(() -> rows(lastYear) == 24 && HallJobsTest.rows(lastYear).optJSONObject(0).optString("monthName").equals(year + "年1月"));

		// ahead starts as the original 24 entries; twoAhead renames next year to the year after.
		// Appending its entries 12 to 23 gives 36 entries reaching two years ahead.
		JSONArray ahead = new JSONArray(cached), twoAhead = new JSONArray(cached.replace((year + 1) + "年", (year + 2) + "年"));
		for (int i = 12; i < 24; i++) {
			ahead.put(twoAhead.get(i));
		}
		CommonUtils.saveContents(ahead.toString(), "calendar.json");
		View further = Robolectric.buildActivity(CalendarActivity.class).setup().get().getWindow().getDecorView();
		settle(3000);
		// After 3000 ms there are still 36 rows, so no further year was fetched or appended.
		assertEquals(36, rows(further));
	}
}
