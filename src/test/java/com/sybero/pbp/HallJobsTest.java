/*
 * Tests the hall's page spinner and the bill deals page against the seeded backend: which pages
 * the cached menu allows, filters, sorting, paging and row state. The static helpers find a page's
 * fragment by its tag, read the rows its adapter holds through a getData method found by
 * reflection, and tap filter headers found by integer tag. Most assertions compare the adapter's
 * JSON rows, joined by col, with the values the seeded server returns.
 */
package com.sybero.pbp;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.sybero.pbp.ui.activities.MainActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hall page spinner and the bill deals page (J11), with the faults of its rows and filter bar. */
public class HallJobsTest extends AppTestBase {

	/**
	 * Logs in first, so the hall loads with a session, and waits until the bill page's list holds
	 * rows.
	 */
	static MainActivity openHall() {
		logIn();
		MainActivity main = launch(MainActivity.class);
		waitUntil(() -> rows(page(main, 0)).length() > 0);
		return main;
	}

	static View page(MainActivity main, int index) {
		// Index 0 to 4 follows this order; the fragment must already exist, as a missing tag
		// leaves nothing to call getView on.
		String[] tags = {"MENU_BILL", "MENU_BOND", "MENU_CAPITAL", "MENU_FINANCE", "MENU_DEPOSIT"};
		return main.getSupportFragmentManager().findFragmentByTag(tags[index]).getView();
	}

	/** The rows the page's adapter holds, as the server sent them. */
	static JSONArray rows(View page) {
		try {
			Object adapter = list(page).getAdapter();
			// Works with any adapter class that has a public no-argument getData returning a
			// JSONArray; a missing method surfaces as an AssertionError.
			return (JSONArray) adapter.getClass().getMethod("getData").invoke(adapter);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void choosePage(MainActivity main, int index) {
		main.findViewById(R.id.sp_choose_hall).performClick();
		// The index is a position in the spinner's pop-up list, in the same order as the tags in
		// page.
		ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(index);
		settle(300);
	}

	/** Taps a header of the page's filter bar and returns the pop-up it opens. */
	static View openFilter(View page, int header) {
		// findViewWithTag compares with equals, so the boxed int matches a header tagged with the
		// same Integer.
		page.findViewById(R.id.filter_bar).findViewWithTag(header).performClick();
		settle(100);
		// Takes the newest pop-up the whole application shows, which is the one the tap just
		// opened.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	static void pickFilter(View page, int header, int item) {
		((ListView) openFilter(page, header).findViewById(R.id.content_list)).performItemClick(null, item, item);
		settle(300);
	}

	/** Confirms the complex filter with its first acceptor checked. */
	static void filterFirstAcceptor(View page) {
		// Header 2 is the complex filter; confirming triggers the reload without waiting for it.
		View complex = openFilter(page, 2);
		((GridView) complex.findViewById(R.id.accp_grid)).setItemChecked(0, true);
		complex.findViewById(R.id.confirm).performClick();
	}

	/** Resets the complex filter, confirms it and waits for the unfiltered first page. */
	static void resetComplexFilter(View page) {
		View complex = openFilter(page, 2);
		complex.findViewById(R.id.reset).performClick();
		complex.findViewById(R.id.confirm).performClick();
		// Ten rows is the unfiltered first page the seeded server returns.
		waitUntil(() -> rows(page).length() == 10);
	}

	static String col(JSONArray rows, String key) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.length(); i++) {
			// optString gives "" for a missing key, so rows with tradeRate 3.72 and 3.65 join to
			// "3.72,3.65", and an empty array to "".
			sb.append(i > 0 ? "," : "").append(rows.optJSONObject(i).optString(key));
		}
		return sb.toString();
	}

	@Test
	public void spinnerShowsTheFivePagesTheMenuAllows() {
		// The menu is written to the cache before launch so that the spinner builds from it.
		cache().edit().putString("menu", "{\"bondCenter\":false}").commit();
		MainActivity main = launch(MainActivity.class);
		main.findViewById(R.id.sp_choose_hall).performClick();
		ListPopupWindow pop = ShadowListPopupWindow.getLatestListPopupWindow();
		assertEquals(5, pop.getListView().getAdapter().getCount());
		ViewGroup parent = new android.widget.FrameLayout(main);
		// With bondCenter false, entry 1 hides its text while the list still counts five entries.
		assertEquals(View.GONE, pop.getListView().getAdapter().getView(1, null, parent).findViewById(R.id.text1).getVisibility());
		assertEquals(View.VISIBLE, pop.getListView().getAdapter().getView(2, null, parent).findViewById(R.id.text1).getVisibility());
		pop.performItemClick(2);
		waitUntil(() -> page(main, 2) != null && rows(page(main, 2)).length() > 0);
		// The search icon is hidden on page 2 and shown again once page 0 is chosen.
		assertEquals(View.GONE, main.findViewById(R.id.iv_data).getVisibility());
		choosePage(main, 0);
		assertTrue(page(main, 0).isShown());
		assertFalse(page(main, 2).isShown());
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_data).getVisibility());
	}

	@Test
	public void hallStartsOnTheFirstPageTheMenuAllowsAndSearchesBondsAfterARestart() {
		logIn();
		// With billCenter false the hall must start on the bond page and never create the bill
		// fragment.
		cache().edit().putString("menu", "{\"billCenter\":false}").commit();
		ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class).setup();
		shown.recreate(); // before the banner reply comes
		MainActivity main = shown.get();
		// The fragment is checked for existence before page is called on it.
		waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("MENU_BOND") != null && rows(page(main, 1)).length() == 3);
		assertNull(main.getSupportFragmentManager().findFragmentByTag("MENU_BILL"));
		assertEquals(str(R.string.name_bond), text(main.findViewById(R.id.sp_choose_hall), R.id.tv_data));
		main.findViewById(R.id.iv_data).performClick();
		EditText search = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.discount_search);
		search.setText("国开");
		// Simulates the keyboard's search key; the search narrows the bond rows to the single
		// matching F45 value.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitUntil(() -> col(rows(page(main, 1)), "F45").equals("15国开10"));
	}

	@Test
	public void billDealsFollowFiltersSortAndLoadMore() {
		MainActivity main = openHall();
		View bill = page(main, 0);
		// Item 3 of header 1 leaves a single deal at 3.84; item 0 brings back the full list before
		// the acceptor filter.
		pickFilter(bill, 1, 3);
		waitUntil(() -> col(rows(bill), "tradeRate").equals("3.84"));
		pickFilter(bill, 1, 0);
		filterFirstAcceptor(bill);
		waitUntil(() -> col(rows(bill), "acceptingBank").equals("国股,国股,国股"));
		resetComplexFilter(bill);

		// The first tap sorts rates high to low; the second reverses the order, so the lowest
		// seeded rate, 2.95, comes first.
		bill.findViewById(R.id.header_rate).performClick();
		waitUntil(() -> col(rows(bill), "tradeRate").startsWith("3.72,3.65,3.58,"));
		bill.findViewById(R.id.header_rate).performClick();
		waitUntil(() -> rows(bill).optJSONObject(0).optString("tradeRate").equals("2.95"));
		// Scrolling to the last of ten rows asks for page two, which adds two rows; in ascending
		// order the last is the highest rate, 3.72.
		loadMore(bill);
		waitUntil(() -> rows(bill).length() == 12);
		assertEquals("3.72", rows(bill).optJSONObject(11).optString("tradeRate"));
		// Sorting by term puts the 180-day deal first.
		bill.findViewById(R.id.header_limit).performClick();
		waitUntil(() -> rows(bill).optJSONObject(0).optString("days").equals("180"));
	}

	@Test
	public void billRowsFilterBarAndLaterPagesKeepTheirState() {
		MainActivity main = openHall();
		View bill = page(main, 0);
		RecyclerView list = list(bill);
		// A tap on a row shows its expand area and a second tap hides it.
		View row = list.findViewHolderForAdapterPosition(0).itemView;
		row.performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.expand).getVisibility());
		row.performClick();
		// Rebinding every row checks that the collapsed state survives the adapter redrawing it.
		list.getAdapter().notifyDataSetChanged();
		settle(100);
		assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.expand).getVisibility());

		// a header with a confirmed complex filter stays highlighted when another header is tapped
		filterFirstAcceptor(bill);
		settle(300);
		openFilter(bill, 2);
		openFilter(bill, 0);
		// Header 2 keeps its first child selected although header 0 was opened after it.
		ViewGroup header = (ViewGroup) bill.findViewById(R.id.filter_bar).findViewWithTag(2);
		assertTrue(header.getChildAt(0).isSelected());

		// later pages of paper bills are limited to deals from tomorrow, as the first page is
		resetComplexFilter(bill);
		// Clearing the log keeps any earlier list request from matching in sent.
		ShadowLog.clear();
		loadMore(bill);
		waitUntil(() -> rows(bill).length() == 12);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		// The expected start date is tomorrow on the test machine's clock, in the yyyy-MM-dd form
		// the request uses.
		String from = "dealDateFrom=" + new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime());
		String sent = sent("list_deal_record");
		// The logged request is the failure message; it is empty when no matching request was
		// queued.
		assertTrue(sent, sent.contains("pageIndex=2") && sent.contains(from));
	}
}
