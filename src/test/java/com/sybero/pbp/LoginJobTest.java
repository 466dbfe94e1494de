/*
 * Drives the login flows through real activities under Robolectric: from the introduction pager to
 * the login screen and on to the main bill list, logins the server refuses, and a device the
 * server does not yet trust being sent to SMS validation before login completes. Each hop reads
 * the intent the previous activity started and launches the target with it. The result is then fed
 * back with receiveResult, because Robolectric records started activities but does not chain them
 * itself.
 */
package com.sybero.pbp;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.ui.activities.IdValidateActivity;
import com.sybero.pbp.ui.activities.IntroductionActivity;
import com.sybero.pbp.ui.activities.LoginActivity;
import com.sybero.pbp.ui.activities.MainActivity;

import org.junit.Test;

import static com.sybero.pbp.AccountJobsTest.alert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginJobTest extends AppTestBase {

	@Test
	public void loginReachesMainWithTheBillHallFromTheServer() {
		// The device id is trusted first so this login goes straight through, unlike the third
		// test, where an unknown device id is routed to IdValidateActivity.
		server.trustDevice(MOBILE, com.sybero.pbp.utils.CommonUtils.getDeviceId());
		IntroductionActivity intro = launch(IntroductionActivity.class);
		((ViewPager) intro.findViewById(R.id.view_pager)).setCurrentItem(3, false);
		// The login button is clicked only after the pager has moved to page 3 and the UI has had
		// time to settle.
		settle(100);
		intro.findViewById(R.id.login).performClick();
		Intent toLogin = shadowOf(intro).getNextStartedActivity();
		LoginActivity login = launch(LoginActivity.class, toLogin);
		type(login, R.id.phone, MOBILE);
		type(login, R.id.password, PASSWORD);
		click(login, R.id.login);
		waitUntil(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

		// The result is handed back by hand; only after RESULT_OK does the introduction screen
		// start MainActivity.
		shadowOf(intro).receiveResult(toLogin, Activity.RESULT_OK, null);
		Intent toMain = shadowOf(intro).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		MainActivity main = launch(MainActivity.class, toMain);
		waitUntil(() -> {
			RecyclerView list = (RecyclerView) main.findViewById(R.id.recyle_view);
			// The list or its adapter may not exist yet, so both are null-checked before counting;
			// more than one item means server rows have arrived.
			return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 1;
		});
	}

	@Test
	public void refusedLoginsShowTheirDialogs() {
		LoginActivity login = tryLogIn("13900009999", PASSWORD);
		alert(R.string.user_not_exist);
		type(login, R.id.phone, MOBILE);
		type(login, R.id.password, "wrong123");
		click(login, R.id.login);
		alert(R.string.invalid_password);
		assertFalse(login.isFinishing());
	}

	@Test
	public void newDeviceIsValidatedBySmsCodeThenLoggedIn() {
		useDevice("1f2e3d4c5b6a7980");
		LoginActivity login = tryLogIn(MOBILE, PASSWORD);
		Intent toValidate = started(login);
		IdValidateActivity validate = launch(IdValidateActivity.class, toValidate);
		assertEquals(MOBILE, text(validate, R.id.mobile));
		String code = smsCode(validate, R.id.get_captcha, MOBILE, "validate");
		// The wrong code is made to differ from the real one: if the sent code is "000000",
		// "111111" is typed, otherwise "000000", so the captcha error always shows.
		type(validate, R.id.input_captcha, code.equals("000000") ? "111111" : "000000");
		click(validate, R.id.login);
		alert(R.string.captchar_error);
		type(validate, R.id.input_captcha, code);
		click(validate, R.id.login);
		waitUntil(validate::isFinishing);
		assertTrue(MainApplication.isLogin());

		// validate's own result code is passed on, so the login screen finishing with RESULT_OK
		// depends on what validation returned.
		shadowOf(login).receiveResult(toValidate, shadowOf(validate).getResultCode(), null);
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}
}
