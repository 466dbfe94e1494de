/*
 * Checks the rules the quote forms enforce before anything is sent: the bill form's amount, rate,
 * term, place and date order, the bond form's delivery date and crossed price, the fund form's
 * positive and summed amount, and the zero checks of the deposit and finance forms. Text entry
 * shared by the forms is checked too: notes keep the cursor, a leading point in a rate is kept, a
 * bond amount of only "+." is cleared, and the bill note drops a trailing surrogate pair but keeps
 * full-width punctuation. Filling and confirming come from SubmissionJobsTest's static helpers.
 * billCheck and alert read the bill form's AlertDialog and dismiss it, so each check starts with
 * no dialog left over.
 */
package com.sybero.pbp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sybero.pbp.ui.activities.BillMainRecordActivity;
import com.sybero.pbp.ui.activities.DiscountActivity;
import com.sybero.pbp.ui.activities.DiscountBondActivity;
import com.sybero.pbp.ui.activities.DiscountCapitalActivity;
import com.sybero.pbp.ui.activities.DiscountDepositActivity;
import com.sybero.pbp.ui.activities.DiscountFinancesActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Arrays;

import static com.sybero.pbp.SubmissionJobsTest.billForm;
import static com.sybero.pbp.SubmissionJobsTest.confirm;
import static com.sybero.pbp.SubmissionJobsTest.fillBill;
import static com.sybero.pbp.SubmissionJobsTest.fillDeposit;
import static com.sybero.pbp.SubmissionJobsTest.fillFinance;
import static com.sybero.pbp.SubmissionJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SubmissionChecksTest extends AppTestBase {

	@Test
	public void billFormRefusesMissingOrZeroAmountAndRateBadTermsNoPlaceAndDatesOutOfOrder() {
		logIn();
		DiscountActivity form = billForm();
		// Every check refills all three fields, so each case fails only on the field it varies.
		assertEquals(R.string.invalid_amt, billCheck(form, "", "90", "3"));
		assertEquals(R.string.invalid_amt, billCheck(form, "0", "90", "3"));
		assertEquals(R.string.invalid_rate, billCheck(form, "1", "90", ""));
		assertEquals(R.string.invalid_rate, billCheck(form, "1", "90", "0"));
		// Refused terms are empty, zero, 401 alone or as a range end, a range whose start exceeds
		// its end and a range with no end; the term is the assertion message, so a failing case
		// names itself.
		for (String term : new String[] {"", "0", "401", "90-30", "30-", "30-401"}) {
			assertEquals(term, R.string.invalid_limits, billCheck(form, "1", term, "3"));
		}
		// A valid range passes every field check, so the alert that follows is the missing-place
		// error, which billCheck maps to 0.
		billCheck(form, "1", "30-90", "3");
		assertEquals(String.format(form.getString(R.string.not_null_error), "交易地点"), alert());
		pickPlace(form, R.id.deal_place_row);
		String today = LocalDate.now().toString(), later = LocalDate.now().plusDays(5).toString();
		// A start date of yesterday is too early.
		type(form, R.id.deal_date_from, LocalDate.now().minusDays(1).toString());
		assertEquals(R.string.invalid_date_from_too_early, billCheck(form, "1", "90", "3"));
		type(form, R.id.deal_date_from, today);
		// With the start at today, an end date of yesterday is too early.
		type(form, R.id.deal_date_to, LocalDate.now().minusDays(1).toString());
		assertEquals(R.string.invalid_date_to_too_early, billCheck(form, "1", "90", "3"));
		// Both dates are today or later, but a start five days after the end is refused as an
		// invalid expiry.
		type(form, R.id.deal_date_from, later);
		type(form, R.id.deal_date_to, today);
		assertEquals(R.string.invalid_expire_date, billCheck(form, "1", "90", "3"));
	}

	@Test
	public void billFormSendsBankPaperCodesAnElectronicMacWithoutPlaceAndKeepsFullWidthPunctuation() {
		logIn();
		DiscountActivity form = billForm();
		// The surrogate pair at the end is dropped while the full-width comma and exclamation mark
		// stay.
		type(form, R.id.comment, "请尽快，谢谢！\uD83D\uDE00");
		assertEquals("请尽快，谢谢！", text(form, R.id.comment));
		pickPlace(form, R.id.deal_place_row);
		((Spinner) form.findViewById(R.id.bank_type_selector)).setSelection(7);
		fillBill(form, "2", "60", "3.1");
		click(form, R.id.submit);
		assertEquals("报价提交成功", confirm());

		DiscountActivity elec = billForm();
		pickPlace(elec, R.id.deal_place_row);
		((Spinner) elec.findViewById(R.id.bill_type_selector)).setSelection(1);
		// Lets listeners for the new bill type run before the fields are filled.
		settle(100);
		fillBill(elec, "0.6", "30", "2.9");
		click(elec, R.id.submit);
		assertEquals("报价提交成功", confirm());
		BillMainRecordActivity records = launch(BillMainRecordActivity.class);
		// Waits for the second quote's row, so both submissions are listed before the first row is
		// checked.
		waitUntil(() -> texts(rows(records, 1)).contains("2.9%|0.6亿|30天"));
		// The first quote's row shows the deal date read from its own form, with the fields in
		// this order.
		assertTrue(texts(rows(records, 1)).contains("3.1%|2亿|60天|交易模式|直贴|贴现日期|" + billDay(form) + "|承兑人|国股背书"));
		assertTrue(texts(rows(records, 1)).contains("清算方式|线上清算"));
	}

	/** A note is edited where its cursor is, on each form's note fields. */
	@Test
	public void notesKeepTheCursorWhereTheUserTypes() {
		logIn();
		// Each pair is a form class and the id of one of its note fields; DiscountFinancesActivity
		// appears twice, once per note field.
		Object[][] notes = {{DiscountActivity.class, R.id.comment}, {DiscountBondActivity.class, R.id.remarks},
			{DiscountCapitalActivity.class, R.id.remarks}, {DiscountDepositActivity.class, R.id.remarks},
			{DiscountFinancesActivity.class, R.id.opponent_requirements}, {DiscountFinancesActivity.class, R.id.transaction_notes}};
		for (Object[] note : notes) {
			// The unchecked cast holds because every first element is an Activity class.
			insertMidText(launch((Class<? extends Activity>) note[0]), (Integer) note[1], "请尽快", 1, "务必");
		}
	}

	@Test
	public void bondFormRefusesAPastDeliveryDateAndReportsACrossedPrice() {
		logIn();
		DiscountBondActivity form = launch(DiscountBondActivity.class);
		// Extras the form reads as its chosen bond when they come back with RESULT_OK.
		Intent bond = new Intent().putExtra("name", "15国开10").putExtra("code", "150210").putExtra("key", "B150210").putExtra("isRight", "0");
		click(form, R.id.coupon_line);
		// The result is delivered against the intent the coupon row started, which is how the form
		// matches it to its request.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, bond);
		settle(100);
		// Action 0 is ACTION_DOWN; a touch at (1,1) on the delivery field opens the date picker.
		form.findViewById(R.id.delivery_time).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 1, 1, 0));
		pickDate(LocalDate.now().minusDays(1));
		// A past date is refused with a toast, and the field stays empty.
		assertEquals("请选择合适日期", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(form, R.id.delivery_time));
		type(form, R.id.money, "100");
		type(form, R.id.price, "3.05");
		click(form, R.id.submit);
		// For this bond, a price of 3.05 is reported as a crossed price in the dialog that follows
		// confirmation.
		assertEquals(form.getString(R.string.price_upside_down), confirm());
	}

	@Test
	public void bondAmountOfOnlyAPlusAndAPointIsCleared() {
		logIn();
		DiscountBondActivity form = launch(DiscountBondActivity.class);
		type(form, R.id.money, "+.");
		assertEquals("", text(form, R.id.money));
	}

	@Test
	public void fundFormNeedsAPositiveAmountAndAfterResetSendsTheShownCollateralAndTheSummedAmount() {
		logIn();
		DiscountCapitalActivity form = launch(DiscountCapitalActivity.class);
		// Submit is off until an amount is typed and is on even for 0, which is refused only on
		// tap, with a toast.
		assertFalse(form.findViewById(R.id.submit).isEnabled());
		type(form, R.id.money, "0");
		assertTrue(form.findViewById(R.id.submit).isEnabled());
		click(form, R.id.submit);
		assertEquals("金额必须大于0", ShadowToast.getTextOfLatestToast());
		// The form is reset and settled, and submission must still succeed afterwards.
		click(form, R.id.reset);
		settle(100);
		// The amount is an expression: "2+1.5" is sent as typed in quantity and evaluated to 3.5
		// in calQuantity.
		type(form, R.id.money, "2+1.5");
		click(form, R.id.submit);
		// The confirm dialog shows the collateral the form holds after the reset.
		TextView shown = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.capital_collateral);
		assertEquals("利率债", shown.getText().toString());
		assertTrue(confirm().startsWith("报价提交成功"));
		String sent = sent("submit_Fund_discount");
		// The sent request is the assertion message, so a failure shows what actually went out.
		assertTrue(sent, sent.contains("pledge=利率债") && sent.contains("calQuantity=3.5") && sent.contains("quantity=2+1.5"));
	}

	@Test
	public void fundPriceTakesANegativeSpread() {
		logIn();
		DiscountCapitalActivity form = launch(DiscountCapitalActivity.class);
		// A lone "-" is typed first and "5" appended, so the field has to accept the minus sign by
		// itself along the way.
		type(form, R.id.price_rate_value, "-");
		((EditText) form.findViewById(R.id.price_rate_value)).append("5");
		assertEquals("-5", text(form, R.id.price_rate_value));
	}

	@Test
	public void depositAndFinanceFormsFollowTheRateFieldAndRefuseZeroValues() {
		logIn();
		DiscountDepositActivity deposit = launch(DiscountDepositActivity.class);
		fillDeposit(deposit, "0", "", "90");
		pickPlace(deposit, R.id.local_area_line);
		submitFollowingTheRate(deposit, "2.5");
		// The deposit form refuses a zero amount with one combined amount-or-rate message.
		assertEquals("金额或利率必须大于0", ShadowToast.getTextOfLatestToast());

		DiscountFinancesActivity finance = launch(DiscountFinancesActivity.class);
		fillFinance(finance, "0", "", "180");
		submitFollowingTheRate(finance, "4");
		assertEquals("金额不能为0", ShadowToast.getTextOfLatestToast());
		// Once the amount is valid, the finance form checks the rate on its own.
		type(finance, R.id.amount, "1");
		type(finance, R.id.rate, "0");
		click(finance, R.id.submit);
		assertEquals("利率不能为0", ShadowToast.getTextOfLatestToast());
	}

	/** Deleting the integer digit of a rate leaves ".5", which each form keeps as typed. */
	@Test
	public void rateFieldsKeepARateThatStartsWithItsPoint() {
		logIn();
		for (Class<? extends Activity> screen : Arrays.asList(DiscountActivity.class, DiscountDepositActivity.class, DiscountFinancesActivity.class)) {
			Activity form = launch(screen);
			type(form, R.id.rate, "3.5");
			((EditText) form.findViewById(R.id.rate)).getText().delete(0, 1);
			assertEquals(".5", text(form, R.id.rate));
		}
	}

	// ------------------------------------------------------------------ helpers

	/** Submit is on with a rate and off without one; then the form is submitted with the rate. */
	private static void submitFollowingTheRate(Activity form, String rate) {
		assertFalse(form.findViewById(R.id.submit).isEnabled());
		type(form, R.id.rate, rate);
		assertTrue(form.findViewById(R.id.submit).isEnabled());
		// Clearing the rate must turn Submit off again, so its state follows the rate field on
		// every change.
		type(form, R.id.rate, "");
		assertFalse(form.findViewById(R.id.submit).isEnabled());
		type(form, R.id.rate, rate);
		click(form, R.id.submit);
	}

	/** Fills amount, term and rate, taps Submit and returns the string the check shows (0 if none). */
	private static int billCheck(DiscountActivity form, String amount, String term, String rate) {
		fillBill(form, amount, term, rate);
		click(form, R.id.submit);
		// alert dismisses the dialog it reads, so the next call finds a fresh one.
		String shown = alert();
		// The shown text is compared with each known message; an alert matching none, such as the
		// missing-place error, gives 0.
		for (int id : new int[] {R.string.invalid_amt, R.string.invalid_rate, R.string.invalid_limits,
			R.string.invalid_date_from_too_early, R.string.invalid_date_to_too_early, R.string.invalid_expire_date}) {
			if (form.getString(id).equals(shown)) {
				return id;
			}
		}
		return 0;
	}

	private static String alert() {
		// The cast fails the test with a ClassCastException if the latest dialog is not an
		// AlertDialog.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		dialog.dismiss();
		return message;
	}

	private static String billDay(DiscountActivity form) {
		// This is the discount date that appears in the record row.
		return text(form, R.id.deal_date_from);
	}
}
