/*
 * Runs the quote pages of the hall (bond, fund, finance and deposit) through filtering, sorting,
 * search, paging and opening a bond's detail. It relies on HallJobsTest helpers to choose a page
 * and read its rows as JSON. submit posts extra requests with the logged-in session's cookie so
 * that lists grow past one page. Several tests start a pulled refresh and then change the search,
 * filter or sort before it ends, and check that the final rows follow the user's last choice.
 */
package com.sybero.pbp;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.ui.activities.BondActivity;
import com.sybero.pbp.ui.activities.MainActivity;
import com.sybero.pbp.ui.fragments.BondFragment;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static com.sybero.pbp.HallJobsTest.choosePage;
import static com.sybero.pbp.HallJobsTest.col;
import static com.sybero.pbp.HallJobsTest.openFilter;
import static com.sybero.pbp.HallJobsTest.openHall;
import static com.sybero.pbp.HallJobsTest.page;
import static com.sybero.pbp.HallJobsTest.pickFilter;
import static com.sybero.pbp.HallJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bond quotes and detail (J12, J13), fund quotes (J14), finance products and deposits (J15). */
public class QuoteJobsTest extends AppTestBase {

	/** Another member of the session's organisation puts requests on the market, as the app's forms would. */
	static void submit(String endpoint, String form, int times) throws Exception {
		// addSessionCookie fills the map, and only its "Cookie" entry goes to post. Each of the
		// times posts must answer with "success":true, or the test stops there.
		Map<String, String> headers = new HashMap<>();
		RequestManager.addSessionCookie(headers);
		for (int i = 0; i < times; i++) {
			HttpURLConnection c = post(endpoint, headers.get("Cookie"), form);
			assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"success\":true"));
		}
	}

	@Test
	public void bondQuotesFilterSortSearchAndOpenOneBond() {
		MainActivity main = openHall();
		choosePage(main, 1);
		View bond = page(main, 1);
		// Column F45 joins the shown bond names with commas in list order; the first load shows
		// these three.
		waitUntil(() -> col(rows(bond), "F45").equals("15附息国债05,15国开10,15农发01"));
		pickFilter(bond, 0, 1);
		waitUntil(() -> !col(rows(bond), "F45").contains("15国开10") && rows(bond).length() > 0);
		pickFilter(bond, 0, 0);
		waitUntil(() -> rows(bond).length() == 3);
		bond.findViewById(R.id.tv_bid).performClick();
		// The first tap on the bid header sorts 3.1000 before 2.9500 and puts the row with no bid
		// last; the second tap reverses this, with the empty bid first.
		assertEquals("3.1000,2.9500,", col(rows(bond), "F11"));
		bond.findViewById(R.id.tv_bid).performClick();
		assertEquals(",2.9500,3.1000", col(rows(bond), "F11"));

		main.findViewById(R.id.iv_data).performClick();
		Dialog find = ShadowDialog.getLatestDialog();
		EditText search = (EditText) find.findViewById(R.id.discount_search);
		search.setText("国开");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The search action in the dialog narrows the list to the single matching bond.
		waitUntil(() -> col(rows(bond), "F45").equals("15国开10"));

		RecyclerView list = list(bond);
		// findViewHolderForAdapterPosition returns a holder only for a laid-out row, so this is
		// the bond shown at position 0.
		list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_check).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(BondActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("B150210", open.getStringExtra("id"));

		BondActivity detail = launch(BondActivity.class, open);
		waitUntil(() -> ((ViewPager) detail.findViewById(R.id.view_pager)).getAdapter() != null);
		assertEquals(3, ((ViewPager) detail.findViewById(R.id.view_pager)).getAdapter().getCount());
		assertEquals(open.getStringExtra("name"), ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
	}

	@Test
	public void bondRowReusedForAQuoteWithoutTimesShowsItsOwnVolumes() {
		MainActivity main = openHall();
		choosePage(main, 1);
		View bond = page(main, 1);
		waitUntil(() -> rows(bond).length() == 3);
		pickFilter(bond, 0, 1);
		waitUntil(() -> col(rows(bond), "F45").contains("15华能MTN001") && rows(bond).length() > 1);
		// k is that bond's position. The holder is taken from a different position, so binding
		// reuses a row that showed another quote, and both prices must reset to "--".
		int k = java.util.Arrays.asList(col(rows(bond), "F45").split(",")).indexOf("15华能MTN001");
		RecyclerView list = list(bond);
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(k == 0 ? 1 : 0);
		((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(holder, k);
		assertEquals("--|--", text(holder.itemView, R.id.tv_buy_price) + "|" + text(holder.itemView, R.id.tv_sell_price));
	}

	@Test
	public void bondQuotesFollowTheSearchAndFilterChosenWhileALoadRuns() {
		MainActivity main = openHall();
		choosePage(main, 1);
		View bond = page(main, 1);
		BondFragment quotes = (BondFragment) main.getSupportFragmentManager().findFragmentByTag("MENU_BOND");
		waitUntil(() -> rows(bond).length() == 3);
		quotes.onRefresh(); // pulled
		main.findViewById(R.id.iv_data).performClick();
		EditText search = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.discount_search);
		search.setText("国开");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle(1000);
		// The search entered while the pulled refresh ran decides the rows; the refresh's reply
		// must not bring the unfiltered list back.
		assertEquals("15国开10", col(rows(bond), "F45"));
		ListView choices = (ListView) openFilter(bond, 0).findViewById(R.id.content_list);
		quotes.onRefresh();
		choices.performItemClick(null, 1, 1);
		settle(1000);
		assertTrue(rows(bond).length() > 0 && !col(rows(bond), "F45").contains("15国开10"));
	}

	@Test
	public void fundQuotesFilterSortAndPageOnceEach() throws Exception {
		MainActivity main = openHall();
		// With the six requests posted here, the fund list holds 12 rows: 10 on the first page and
		// 2 after loading more.
		submit("submit_Fund_discount", "fundType=4&methodType=1&frequency=1M&direction=1&type=2&price=S%2B10&quantity=3", 6);
		choosePage(main, 2);
		View fund = page(main, 2);
		waitUntil(() -> rows(fund).length() == 10);
		loadMore(fund);
		waitUntil(() -> rows(fund).length() > 10);
		settle(300);
		JSONArray all = rows(fund);
		assertEquals(12, all.length());
		// 12 distinct F1 values show that no page was loaded or appended twice.
		assertEquals(12, new java.util.HashSet<>(java.util.Arrays.asList(col(all, "F1").split(","))).size());

		fund.findViewById(R.id.ll_amount_title).performClick();
		// Sorting by amount brings the row with F13 "20" to the top.
		waitUntil(() -> rows(fund).optJSONObject(0).optString("F13").equals("20"));
		pickFilter(fund, 1, 2);
		// "3(,3)*" matches only when every row's F7 is 3, so the filter left no other rows.
		waitUntil(() -> col(rows(fund), "F7").matches("3(,3)*"));
	}

	@Test
	public void fundQuotesFollowTheLastSortTappedWhileALoadRuns() {
		MainActivity main = openHall();
		choosePage(main, 2);
		View fund = page(main, 2);
		waitUntil(() -> rows(fund).length() > 0);
		fund.findViewById(R.id.ll_amount_title).performClick();
		fund.findViewById(R.id.ll_amount_title).performClick();
		settle(1000);
		// The second tap reverses the first one's order; a top F13 of "3" shows that the later
		// sort won over the earlier load.
		assertEquals("3", rows(fund).optJSONObject(0).optString("F13"));
	}

	@Test
	public void financeAndDepositRequestsFilterAndPage() throws Exception {
		MainActivity main = openHall();
		submit("submit_finances_discount", "direction=0&interestType=1&amount=1&rate=3.5&limitDay=30&level=1&issueType=1&productType=%E9%93%B6%E8%A1%8C%E7%90%86%E8%B4%A2", 5);
		submit("submit_deposit_discount", "direction=0&amount=2&rate=3.1&limitDay=60&depositType=1", 4);
		choosePage(main, 3);
		View finance = page(main, 3);
		waitUntil(() -> rows(finance).length() == 10);
		loadMore(finance);
		waitUntil(() -> rows(finance).length() == 11);
		pickFilter(finance, 0, 1);
		waitUntil(() -> rows(finance).length() > 0 && col(rows(finance), "F4").matches("1(,1)*"));

		choosePage(main, 4);
		View deposit = page(main, 4);
		waitUntil(() -> rows(deposit).length() == 10);
		loadMore(deposit);
		waitUntil(() -> rows(deposit).length() == 11);
		pickFilter(deposit, 0, 1);
		waitUntil(() -> rows(deposit).length() > 0 && col(rows(deposit), "F4").matches("1(,1)*"));
	}

	/** A filter picked while a pulled refresh runs is loaded once that refresh ends, on the bill, finance and deposit pages. */
	@Test
	public void hallListsFollowAFilterPickedWhileALoadRuns() {
		MainActivity main = openHall();
		// Each entry gives page index, fragment tag, filter index, choice position, column and
		// regex. For the bill page, every tradeRate must match "3.84".
		String[][] pages = {{"0", "MENU_BILL", "1", "3", "tradeRate", "3.84"}, {"3", "MENU_FINANCE", "0", "1", "F4", "1(,1)*"},
			{"4", "MENU_DEPOSIT", "0", "1", "F4", "1(,1)*"}};
		for (String[] p : pages) {
			choosePage(main, Integer.parseInt(p[0]));
			View page = page(main, Integer.parseInt(p[0]));
			waitUntil(() -> rows(page).length() > 0);
			ListView choices = (ListView) openFilter(page, Integer.parseInt(p[2])).findViewById(R.id.content_list);
			((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentByTag(p[1])).onRefresh(); // pulled
			choices.performItemClick(null, Integer.parseInt(p[3]), Integer.parseInt(p[3]));
			waitUntil(() -> rows(page).length() > 0 && col(rows(page), p[4]).matches(p[5]));
		}
	}

	@Test
	public void depositTermRangeWithOneFieldEmptyIsNamedAndNotSent() {
		MainActivity main = openHall();
		choosePage(main, 4);
		View deposit = page(main, 4);
		waitUntil(() -> rows(deposit).length() == 10);
		View filter = HallJobsTest.openFilter(deposit, 1);
		GridView terms = (GridView) filter.findViewById(R.id.item_grid);
		// The last term cell is taken from the adapter; only the "from" field is then filled,
		// leaving the upper bound empty.
		terms.getAdapter().getView(terms.getAdapter().getCount() - 1, null, terms).performClick();
		((EditText) filter.findViewById(R.id.discnt_date_from)).setText("30");
		// ShadowLog is cleared right before confirming, as in the other tests that inspect
		// sent(...), so older requests do not count.
		ShadowLog.clear();
		filter.findViewById(R.id.confirm).performClick();
		AccountJobsTest.alert("最长天数不能为空");
		waitUntil(() -> !sent("list_deposit").isEmpty());
		// The range error is named, yet the list request still goes out, without any limitStart.
		assertFalse(sent("list_deposit"), sent("list_deposit").contains("limitStart"));
	}
}
