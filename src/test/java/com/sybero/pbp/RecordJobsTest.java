/*
 * Checks the user's record screens for bills, bonds, capital, deposits and finance products: rows
 * sorted into status tabs, paging of the "all" tab, the bill filter dialog, revoking a bond quote
 * and editing quotes from their rows. Each flow launches the screens itself, reads the started
 * intents and returns results by hand with receiveResult or callOnActivityResult. edit and
 * saveEdit share the static editIntent, so saveEdit must follow the edit call for the same screen.
 */
package com.sybero.pbp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.sybero.pbp.ui.activities.BillMainRecordActivity;
import com.sybero.pbp.ui.activities.BondMainActivity;
import com.sybero.pbp.ui.activities.CapitalMainActivity;
import com.sybero.pbp.ui.activities.DepositMainActivity;
import com.sybero.pbp.ui.activities.DiscountBondActivity;
import com.sybero.pbp.ui.activities.DiscountCapitalActivity;
import com.sybero.pbp.ui.activities.FinancesMainActivity;
import com.sybero.pbp.ui.activities.RevokeBillActivity;
import com.sybero.pbp.ui.fragments.BillMainViewPagerFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static com.sybero.pbp.SubmissionJobsTest.confirm;
import static com.sybero.pbp.SubmissionJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordJobsTest extends AppTestBase {
	/**
	 * The text a tab shows when it has no rows; it is expected where a tab should be empty.
	 */
	private static final String NONE = "暂无记录";

	@Test
	public void fiveRecordScreensSortTheUsersRowsIntoTheirStatusTabs() {
		logIn();
		// Status changes on the server move these rows into other tabs before any screen opens.
		server.setStatus("bill", "B1036", 2);
		server.setStatus("deposit", "D1075", 2);
		server.setStatus("finance", "F1090", 4);
		// The arguments name one entry expected in each of tabs 1 to 4; NONE means that tab should
		// be empty.
		assertTabs(BillMainRecordActivity.class, NONE, "B1036", "B1034", "B1035");
		assertTabs(BondMainActivity.class, "15国开10", NONE, "15附息国债05", "15农发01");
		assertTabs(CapitalMainActivity.class, "质押式回购", NONE, "同业存放", "同业拆借");
		assertTabs(DepositMainActivity.class, NONE, "D1075", "D1076", NONE);
		assertTabs(FinancesMainActivity.class, NONE, "F1091", "F1090", "F1092");
	}

	@Test
	public void laterPagesOfTheAllTabAskForEveryStatusAsTheFirstDoes() throws Exception {
		logIn();
		QuoteJobsTest.submit("submit_deposit_discount", "direction=0&amount=2&rate=3.1&limitDay=60&depositType=1", 10);
		QuoteJobsTest.submit("submit_finances_discount", "direction=0&interestType=1&amount=1&rate=3.5&limitDay=30&level=1&issueType=1&productType=x", 10);
		for (Class<? extends FragmentActivity> screen : java.util.Arrays.asList(DepositMainActivity.class, FinancesMainActivity.class)) {
			FragmentActivity records = launch(screen);
			// More than 10 items means the first page is full. Scrolling to the end asks for the
			// next page, which must send pageIndex and no status filter.
			waitUntil(() -> rows(records, 0).getAdapter().getItemCount() > 10);
			ShadowLog.clear();
			RecyclerView all = rows(records, 0);
			all.scrollToPosition(all.getAdapter().getItemCount() - 1);
			settle(500);
			String sent = sent(screen == DepositMainActivity.class ? "list_deposit_record" : "lsit_finances_record");
			assertTrue(sent, sent.contains("pageIndex=") && !sent.contains("status="));
		}
		// The server is restarted so the 20 requests posted here do not carry over to other tests.
		restartServer();
	}

	@Test
	public void billFilterDialogNarrowsEveryTab() {
		logIn();
		BillMainRecordActivity records = launch(BillMainRecordActivity.class);
		waitUntil(() -> texts(rows(records, 0)).contains("B1036"));
		shadowOf(records).clickMenuItem(R.id.filter);
		Dialog filter = ShadowDialog.getLatestDialog();
		((BillMainViewPagerFragment) records.getSupportFragmentManager().getFragments().get(0)).onRefresh(); // pulled
		((ViewGroup) filter.findViewById(R.id.mode_grid)).getChildAt(1).performClick();
		filter.findViewById(R.id.confirm).performClick();
		waitUntil(() -> !texts(rows(records, 0)).contains("B1036")
			&& texts(rows(records, 0)).contains("B1035|未成交|3.32%|1.5亿|270天|交易模式|转贴卖出"));
		waitUntil(() -> texts(rows(records, 1)).contains(NONE));
	}

	@Test
	public void revokingABondQuoteThroughRevokeBillMovesItToUndealt() {
		logIn();
		BondMainActivity records = launch(BondMainActivity.class);
		waitUntil(() -> texts(rows(records, 1)).contains("15国开10"));
		rows(records, 1).getChildAt(0).findViewById(R.id.out_order).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(texts(ask.getWindow().getDecorView()).contains("确定撤销此订单"));
		ask.findViewById(R.id.check).performClick();
		Intent toRevoke = shadowOf(records).getNextStartedActivity();
		RevokeBillActivity revoke = launch(RevokeBillActivity.class, toRevoke);
		type(revoke, R.id.revoke_editor, "报错价格");
		click(revoke, R.id.complete);
		// Completing the revoke raises a new dialog; it is not cancelable, so only its positive
		// button closes it.
		waitUntil(() -> ShadowDialog.getLatestDialog() != ask);
		AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
		assertFalse(shadowOf(done).isCancelable());
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(100);
		assertEquals(Activity.RESULT_OK, shadowOf(revoke).getResultCode());
		shadowOf(records).receiveResult(toRevoke, Activity.RESULT_OK, null);
		// Once the result is returned, the revoked quote must appear in tab 4 and leave tab 1
		// empty.
		waitUntil(() -> texts(rows(records, 4)).contains("15国开10"));
		waitUntil(() -> texts(rows(records, 1)).contains(NONE));
	}

	/** The record screen was recreated while RevokeBill was open, so it holds no confirm dialog. */
	@Test
	public void revokeResultReachingARecreatedRecordScreenRefreshesItsTabs() {
		logIn();
		BondMainActivity bonds = launch(BondMainActivity.class);
		// Request code 3 is delivered without an earlier startActivityForResult; the screen must
		// still reload its tabs.
		shadowOf(bonds).callOnActivityResult(3, Activity.RESULT_OK, null);
		waitUntil(() -> texts(rows(bonds, 1)).contains("15国开10"));
		CapitalMainActivity funds = launch(CapitalMainActivity.class);
		shadowOf(funds).callOnActivityResult(3, Activity.RESULT_OK, null);
		waitUntil(() -> texts(rows(funds, 1)).contains("质押式回购"));
	}

	@Test
	public void revokeReasonKeepsTheCursorWhereTheUserTypes() {
		// "错" is inserted at index 1 of "报价格"; the cursor must stay after the typed text, giving
		// "报错价格".
		insertMidText(launch(RevokeBillActivity.class), R.id.revoke_editor, "报价格", 1, "错");
	}

	@Test
	public void editingABondQuoteFromItsRowUpdatesTheLists() {
		logIn();
		BondMainActivity records = launch(BondMainActivity.class);
		waitUntil(() -> texts(rows(records, 1)).contains("3.0900"));
		DiscountBondActivity form = edit(records, DiscountBondActivity.class);
		assertEquals("15国开10", text(form, R.id.coupon_code));
		assertEquals("3.0900", text(form, R.id.price));
		type(form, R.id.price, "3.08");
		saveEdit(records, form);
		waitUntil(() -> texts(rows(records, 0)).contains("3.08|"));
	}

	@Test
	public void editingAPledgedRepoQuoteKeepsItsTypeAndUpdatesTheLists() {
		logIn();
		CapitalMainActivity records = launch(CapitalMainActivity.class);
		waitUntil(() -> texts(rows(records, 1)).contains("质押式回购"));
		DiscountCapitalActivity form = edit(records, DiscountCapitalActivity.class);
		assertEquals("5", text(form, R.id.money));
		assertEquals("自定义", text(form, R.id.price_rate));
		assertEquals("2.30", text(form, R.id.price_rate_value));
		type(form, R.id.money, "6");
		saveEdit(records, form);
		waitUntil(() -> texts(rows(records, 1)).contains("7D|6|2.30|%|"));
		assertTrue(texts(rows(records, 1)).contains("质押式回购"));
	}

	// ------------------------------------------------------------------ helpers

	private static void assertTabs(Class<? extends FragmentActivity> screen, String... tabs) {
		FragmentActivity records = launch(screen);
		// Tabs 1 to 4 are checked; tab 0 is not. The loop variable is copied to an effectively
		// final tab for the lambda.
		for (int t = 1; t <= 4; t++) {
			final int tab = t;
			waitUntil(() -> texts(rows(records, tab)).contains(tabs[tab - 1]));
			for (int other = 0; other < 4; other++) {
				if (other != t - 1) {
					// Another tab's expected entry must not appear in this tab, except NONE, which
					// several tabs can share.
					assertFalse(screen.getSimpleName() + " tab " + t, texts(rows(records, t)).contains(tabs[other]) && !tabs[other].equals(NONE));
				}
			}
		}
	}

	/** Taps the first to-deal row's edit button and opens the form it asks for. */
	private static <T extends Activity> T edit(FragmentActivity records, Class<T> form) {
		RecyclerView list = rows(records, 1);
		list.getChildAt(0).findViewById(R.id.editor).performClick();
		Intent toForm = shadowOf(records).getNextStartedActivity();
		assertEquals(form.getName(), toForm.getComponent().getClassName());
		T activity = launch(form, toForm);
		// The form is given time to fill its fields before the test reads them.
		settle(400);
		// The intent is kept so saveEdit can return the result against the same request.
		editIntent = toForm;
		return activity;
	}

	/**
	 * Written by edit and read by saveEdit; it is static, so it only holds the last form opened.
	 */
	private static Intent editIntent;

	/** Submits the edit form, acknowledges the result and hands RESULT_OK back to the record screen. */
	private static void saveEdit(FragmentActivity records, Activity form) {
		click(form, R.id.submit);
		assertEquals("修改成功", confirm());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(100);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// The record screen gets RESULT_OK for the edit intent and must reload its tabs.
		shadowOf(records).receiveResult(editIntent, Activity.RESULT_OK, null);
	}
}
