package com.sybero.pbp;

import android.app.Activity;
import android.content.Intent;
import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.sybero.pbp.ui.activities.BillMainRecordActivity;
import android.widget.Spinner;

import com.sybero.pbp.io.DownLoacService;
import com.sybero.pbp.ui.activities.DiscountActivity;
import com.sybero.pbp.ui.activities.SelectCityActivity;
import com.sybero.pbp.widget.CityListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SubmissionJobsTest extends AppTestBase {

	@Test
	public void billDiscountRequestReachesTheBillRecords() {
		logIn();
		Robolectric.buildService(DownLoacService.class).create();
		settle(1000);
		DiscountActivity form = launch(DiscountActivity.class);
		waitUntil(() -> ((EditText) form.findViewById(R.id.deal_date_from)).length() > 0);
		click(form, R.id.deal_place_row);
		Intent toCity = shadowOf(form).getNextStartedActivity();
		SelectCityActivity city = launch(SelectCityActivity.class, toCity);
		CityListView list = (CityListView) city.findViewById(R.id.city_list);
		System.out.println("cities " + list.getCount());
		list.performItemClick(null, 2, 0);
		shadowOf(form).receiveResult(toCity, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
		type(form, R.id.amt, "1.5");
		type(form, R.id.limit, "90");
		type(form, R.id.rate, "3.25");
		type(form, R.id.comment, "急");
		click(form, R.id.submit);
		Dialog confirm = ShadowDialog.getLatestDialog();
		System.out.println("dialog " + confirm);
		confirm.findViewById(R.id.confirm).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != confirm);
		System.out.println(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		BillMainRecordActivity records = launch(BillMainRecordActivity.class);
		waitUntil(() -> rows(records, 0).getAdapter().getItemCount() > 1);
		System.out.println(texts(rows(records, 0)));
	}

	static RecyclerView rows(FragmentActivity a, int tab) {
		return (RecyclerView) a.getSupportFragmentManager().getFragments().get(tab).getView().findViewById(R.id.recyle_view);
	}

	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			sb.append(((TextView) v).getText()).append('|');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
