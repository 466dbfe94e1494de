/*
 * Drives each quote form end to end under Robolectric: the hall's apply button opens the form for
 * the selected page or refuses the user, each form is filled and confirmed, and the quote is then
 * looked for in tab 1 of the matching record screen. Record rows arrive asynchronously, so checks
 * wait with waitUntil before reading them. The city picker is tested on its own: search by name or
 * letters, section headers that follow the search, the side bar index, the located city and a city
 * without pinyin. The static helpers at the end are shared with SubmissionChecksTest for loading
 * cities, filling forms, picking a city, confirming a quote and finding a record list.
 */
package com.sybero.pbp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.sybero.pbp.io.DownLoacService;
import com.sybero.pbp.ui.activities.BillMainRecordActivity;
import com.sybero.pbp.ui.activities.BondMainActivity;
import com.sybero.pbp.ui.activities.CapitalMainActivity;
import com.sybero.pbp.ui.activities.DepositMainActivity;
import com.sybero.pbp.ui.activities.DiscountActivity;
import com.sybero.pbp.ui.activities.DiscountBondActivity;
import com.sybero.pbp.ui.activities.DiscountCapitalActivity;
import com.sybero.pbp.ui.activities.DiscountDepositActivity;
import com.sybero.pbp.ui.activities.DiscountFinancesActivity;
import com.sybero.pbp.ui.activities.FinancesMainActivity;
import com.sybero.pbp.ui.activities.MainActivity;
import com.sybero.pbp.ui.activities.RegisterActivity2;
import com.sybero.pbp.ui.activities.SearchDiscountActivity;
import com.sybero.pbp.ui.activities.SelectCityActivity;
import com.sybero.pbp.utils.LocationUtils;
import com.sybero.pbp.widget.CityListView;
import com.sybero.pbp.widget.SideBar;
import com.sybero.pbp.widget.WheelView;
import com.sybero.pbp.widget.adapters.CityListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SubmissionJobsTest extends AppTestBase {

	@Test
	public void applyButtonOpensTheHallPagesFormOnlyForAReviewedUserWithItsFlag() {
		logIn();
		MainActivity main = launch(MainActivity.class);
		Class<?>[] forms = {DiscountActivity.class, DiscountBondActivity.class, DiscountCapitalActivity.class,
			DiscountFinancesActivity.class, DiscountDepositActivity.class};
		// Each page index in the spinner's dropdown maps to the form class at the same index.
		for (int page = 0; page < forms.length; page++) {
			Object spinner = main.findViewById(R.id.sp_choose_hall);
			((View) spinner).performClick();
			((ListPopupWindow) ReflectionHelpers.getField(spinner, "popupWindow")).performItemClick(page);
			settle(100);
			click(main, R.id.discount_area);
			assertEquals(forms[page].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		// The last page chosen is the deposit page, so assetsApply false makes the button refuse
		// with the deposit message.
		cache().edit().putString("menu", "{\"assetsApply\":false}").commit();
		click(main, R.id.discount_area);
		assertEquals("您的存款业务暂未开通", ShadowToast.getTextOfLatestToast());
		// An empty enterpriseId shows the under-review dialog instead and starts no screen.
		cache().edit().putString("enterpriseId", "").commit();
		click(main, R.id.discount_area);
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("您的信息正在审核中"));
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		// With enterpriseId still empty, perfectType "0" sends the user to RegisterActivity2.
		cache().edit().putString("perfectType", "0").commit();
		click(main, R.id.discount_area);
		assertEquals(RegisterActivity2.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void billDiscountRequestWithAPlaceReachesTheBillRecordsAndThePlaceHistory() {
		logIn();
		loadCities();
		DiscountActivity form = billForm();
		// The end date starts as the nextWorkingDay value from the cache.
		assertEquals(cache().getString("nextWorkingDay", ""), text(form, R.id.deal_date_to));
		pickCity(form, R.id.deal_place_row, "成都");
		fillBill(form, "1.5", "90", "3.25");
		click(form, R.id.submit);
		assertEquals("报价提交成功", confirm());
		BillMainRecordActivity records = launch(BillMainRecordActivity.class);
		waitUntil(() -> texts(rows(records, 1)).contains("3.25%|1.5亿|90天|交易模式|直贴"));
		assertTrue(texts(rows(records, 1)).contains("交易地点|成都"));

		SelectCityActivity city = launch(SelectCityActivity.class);
		// Position 0 is the list's header view, so the first city is at 1; after the pick, 成都
		// leads the list under the 历史 index.
		CityListAdapter.CityWrapper first = (CityListAdapter.CityWrapper) cities(city).getAdapter().getItem(1);
		assertEquals("成都", first.getName());
		assertEquals("历史", ((SideBar) city.findViewById(R.id.side_bar)).getHeadName());
	}

	@Test
	public void bondQuoteForABondFoundBySearchReachesTheBondRecords() {
		logIn();
		DiscountBondActivity form = launch(DiscountBondActivity.class);
		assertFalse(form.findViewById(R.id.submit).isEnabled());
		click(form, R.id.coupon_line);
		Intent toSearch = shadowOf(form).getNextStartedActivity();
		// The search screen is launched with the exact intent the form started, so its result can
		// be routed back with receiveResult.
		SearchDiscountActivity search = launch(SearchDiscountActivity.class, toSearch);
		type(search, R.id.discount_search, "国开");
		((EditText) search.findViewById(R.id.discount_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		RecyclerView found = (RecyclerView) search.findViewById(R.id.discount_rec);
		// Results load asynchronously, so the test waits for the first row before clicking it.
		waitUntil(() -> found.getChildCount() > 0);
		found.getChildAt(0).performClick();
		shadowOf(form).receiveResult(toSearch, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		settle(100);
		assertEquals("15国开10", text(form, R.id.coupon_code));
		assertTrue(form.findViewById(R.id.submit).isEnabled());
		type(form, R.id.money, "100+50");
		// The amount field keeps an expression such as 100+50 as typed.
		assertEquals("100+50", text(form, R.id.money));
		type(form, R.id.price, "99.5");
		click(form, R.id.submit);
		assertTrue(confirm().startsWith("报价提交成功\n王经理"));
		BondMainActivity records = launch(BondMainActivity.class);
		waitUntil(() -> texts(rows(records, 1)).contains("99.5"));
		assertTrue(texts(rows(records, 1)).contains("15国开10"));
	}

	@Test
	public void bondSearchOpensWithTheKeyboardOnItsField() {
		SearchDiscountActivity search = launch(SearchDiscountActivity.class);
		// Real time passes and then the looper is run, before focus and the soft keyboard are
		// checked.
		sleep(300);
		settle(100);
		assertTrue(search.findViewById(R.id.discount_search).isFocused());
		assertTrue(shadowOf((InputMethodManager) search.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
	}

	@Test
	public void fundQuoteWithAWheelPriceTypeReachesTheCapitalRecords() {
		logIn();
		DiscountCapitalActivity form = launch(DiscountCapitalActivity.class);
		((Spinner) form.findViewById(R.id.type_two)).setSelection(1);
		((Spinner) form.findViewById(R.id.limit_company)).setSelection(2);
		settle(100);
		type(form, R.id.limit_text, "3");
		type(form, R.id.money, "2+0.5");
		assertTrue(form.findViewById(R.id.submit).isEnabled());
		click(form, R.id.price_rate);
		AlertDialog wheel = (AlertDialog) ShadowDialog.getLatestDialog();
		((WheelView) wheel.findViewById(R.id.wheel_view_wv)).setSeletion(1);
		wheel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(100);
		assertEquals("自定义", text(form, R.id.price_rate));
		assertEquals("%", text(form, R.id.price_rate_unit));
		type(form, R.id.price_rate_value, "2.35");
		click(form, R.id.submit);
		assertTrue(confirm().startsWith("报价提交成功"));
		CapitalMainActivity records = launch(CapitalMainActivity.class);
		waitUntil(() -> texts(rows(records, 1)).contains("2.35"));
		assertTrue(texts(rows(records, 1)).contains("同业拆借"));
	}

	@Test
	public void financeRequestReachesTheFinanceRecords() {
		logIn();
		DiscountFinancesActivity form = launch(DiscountFinancesActivity.class);
		fillFinance(form, "1.2", "4.1", "180");
		assertTrue(form.findViewById(R.id.submit).isEnabled());
		click(form, R.id.submit);
		assertEquals("您的业务已经申报成功，您的客户经理将会联系您", confirm());
		FinancesMainActivity records = launch(FinancesMainActivity.class);
		waitUntil(() -> texts(rows(records, 1)).contains("资管计划"));
		assertTrue(texts(rows(records, 1)).contains("4.1"));
	}

	@Test
	public void depositRequestWithARegionReachesTheDepositRecords() {
		logIn();
		loadCities();
		DiscountDepositActivity form = launch(DiscountDepositActivity.class);
		SelectCityActivity city = pickCity(form, R.id.local_area_line, "杭州");
		assertEquals(city.getString(R.string.choose_discount_place), city.getSupportActionBar().getTitle());
		fillDeposit(form, "3", "2.8", "90");
		assertTrue(form.findViewById(R.id.submit).isEnabled());
		click(form, R.id.submit);
		assertEquals("报价提交成功", confirm());
		DepositMainActivity records = launch(DepositMainActivity.class);
		waitUntil(() -> texts(rows(records, 1)).contains("2.8"));
	}

	@Test
	public void cityPickerSearchesByNameOrPinyinIndexesAndOffersTheGpsCity() {
		BDLocation here = new BDLocation();
		here.setCity("上海市");
		// The located city is put into LocationUtils.INSTANCE's userLoc by reflection before the
		// picker opens.
		ReflectionHelpers.setField(LocationUtils.INSTANCE, "userLoc", here);
		logIn();
		loadCities();
		DiscountDepositActivity form = launch(DiscountDepositActivity.class);
		click(form, R.id.local_area_line);
		SelectCityActivity city = launch(SelectCityActivity.class, shadowOf(form).getNextStartedActivity());
		CityListView list = cities(city);
		int all = list.getCount();
		// One character narrows the list to a single row.
		type(city, R.id.search_city, "广");
		assertEquals(1, list.getCount());
		// The letters sh match 上海 at position 0, so while a search is active no header row comes
		// before the cities.
		type(city, R.id.search_city, "sh");
		assertEquals("上海", ((CityListAdapter.CityWrapper) list.getAdapter().getItem(0)).getName());
		type(city, R.id.search_city, "");
		// Clearing the search brings back the full count, header rows included.
		assertEquals(all, list.getCount());
		SideBar side = (SideBar) city.findViewById(R.id.side_bar);
		// A touch at the bottom edge of the side bar picks its last index, which must scroll the
		// list away from the top.
		side.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, side.getHeight() - 1, 0));
		settle(100);
		assertTrue(list.getFirstVisiblePosition() > 0);
		View gps = list.findViewById(R.id.gps_zone);
		assertEquals("上海市", text(city, R.id.gps_located));
		// Tapping the located-city zone returns that city's code in the position extra.
		gps.performClick();
		assertEquals("310100", shadowOf(city).getResultIntent().getStringExtra("position"));
		// Resets the shared singleton field; if an assertion above fails, this line is not reached
		// and the field stays set.
		ReflectionHelpers.setField(LocationUtils.INSTANCE, "userLoc", null);
	}

	@Test
	public void cityPickerSectionHeadersFollowEachSearch() {
		loadCities();
		SelectCityActivity city = launch(SelectCityActivity.class);
		type(city, R.id.search_city, "z");
		// Headers are rebuilt from the filtered cities: z leaves only the G, H and S groups.
		assertEquals("G|H|S|", headers(city));
		type(city, R.id.search_city, "");
		assertEquals("B|C|G|H|N|Q|S|T|W|X|", headers(city));
	}

	@Test
	public void cityPickerListsACityWithoutPinyin() throws Exception {
		// Mode 0 is MODE_PRIVATE; the file holds one city with pinyin and one without.
		try (java.io.OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("area.json", 0)) {
			out.write("[{\"code\":\"510100\",\"name\":\"成都\",\"pinyin\":\"cd\"},{\"code\":\"510199\",\"name\":\"天府新区\"}]".getBytes("UTF-8"));
		}
		SelectCityActivity city = launch(SelectCityActivity.class);
		// Both cities are read, but only the C header shows.
		assertEquals("C|", headers(city));
	}

	/** The section headers the city list shows, in order, each followed by "|". */
	static String headers(SelectCityActivity city) {
		// The wrapped adapter is used so that header views are skipped and positions line up with
		// city rows.
		ListAdapter adapter = ((HeaderViewListAdapter) cities(city).getAdapter()).getWrappedAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// With a null convertView, a fresh row is built for each position.
			View row = adapter.getView(i, null, cities(city));
			// A row shows a section title only when the title's parent is visible, so rows inside
			// a section add nothing.
			if (((View) row.findViewById(R.id.city_title).getParent()).getVisibility() == View.VISIBLE) {
				sb.append(text(row, R.id.city_title)).append('|');
			}
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ helpers shared by the submission tests

	/** The city lists as the splash screen's download service saves them. */
	static void loadCities() {
		// Only create is run on the service; settle then gives its work a second to finish and
		// save the lists.
		Robolectric.buildService(DownLoacService.class).create();
		settle(1000);
	}

	/** The bill form, once it has asked the server for its first deal date. */
	static DiscountActivity billForm() {
		DiscountActivity form = launch(DiscountActivity.class);
		// deal_date_from is filled once the server answers, so a non-empty field marks the form as
		// ready.
		waitUntil(() -> ((EditText) form.findViewById(R.id.deal_date_from)).length() > 0);
		return form;
	}

	static CityListView cities(Activity city) {
		return (CityListView) city.findViewById(R.id.city_list);
	}

	/** Taps the form's place row, picks the named city in SelectCityActivity and hands it back. */
	static SelectCityActivity pickCity(Activity form, int row, String name) {
		click(form, row);
		Intent toCity = shadowOf(form).getNextStartedActivity();
		SelectCityActivity city = launch(SelectCityActivity.class, toCity);
		CityListView list = cities(city);
		// Header rows give null items and are skipped; the first city with the name is clicked,
		// and if no name matches, nothing is clicked.
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item != null && name.equals(((CityListAdapter.CityWrapper) item).getName())) {
				list.performItemClick(null, i, 0);
				break;
			}
		}
		// The picker's result is delivered to the form against the intent the form started.
		shadowOf(form).receiveResult(toCity, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
		return city;
	}

	static void fillBill(Activity form, String amount, String limit, String rate) {
		type(form, R.id.amt, amount);
		type(form, R.id.limit, limit);
		type(form, R.id.rate, rate);
	}

	static void fillFinance(Activity form, String amount, String rate, String limit) {
		((Spinner) form.findViewById(R.id.principal_categories)).setSelection(1);
		((Spinner) form.findViewById(R.id.product_type)).setSelection(2);
		((Spinner) form.findViewById(R.id.issuer)).setSelection(0);
		((Spinner) form.findViewById(R.id.financial_rating)).setSelection(0);
		// Runs any listeners the selections set off before the text fields are typed.
		settle(100);
		type(form, R.id.amount, amount);
		type(form, R.id.rate, rate);
		type(form, R.id.limit, limit);
	}

	static void fillDeposit(Activity form, String amount, String rate, String limit) {
		type(form, R.id.amount, amount);
		type(form, R.id.rate, rate);
		type(form, R.id.limit, limit);
		// Opponent amount and rate are fixed, so callers vary only the amount, rate and term.
		type(form, R.id.opponent_amount, "500");
		type(form, R.id.opponent_rate, "1.2");
	}

	/** Confirms the open confirm dialog and returns the text of the dialog the server's answer brings. */
	static String confirm() {
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.confirm).performClick();
		// Waits until another dialog has replaced the confirm dialog as the latest; its text is
		// read from the standard android.R.id.message view.
		waitUntil(() -> ShadowDialog.getLatestDialog() != confirm);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	/** The list of a record screen's status tab (0 all, 1 to deal, 2 dealing, 3 done, 4 undealt). */
	static RecyclerView rows(FragmentActivity a, int tab) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			// Fragments without arguments or without a view yet are skipped, and the first one
			// whose billStatus matches is used.
			if (f.getArguments() != null && f.getArguments().getInt("billStatus") == tab && f.getView() != null) {
				return (RecyclerView) f.getView().findViewById(R.id.recyle_view);
			}
		}
		// If no fragment for the tab has a view, the test fails at once.
		throw new AssertionError("no tab " + tab);
	}
}
