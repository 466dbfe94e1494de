package com.sybero.pbp;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.sybero.pbp.ui.activities.IntroductionActivity;
import com.sybero.pbp.ui.activities.LoginActivity;
import com.sybero.pbp.ui.activities.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LoginJobTest extends AppTestBase {

	@Test
	public void loginReachesMainWithTheBillHallFromTheServer() {
		server.trustDevice(MOBILE, com.sybero.pbp.utils.CommonUtils.getDeviceId());
		IntroductionActivity intro = launch(IntroductionActivity.class);
		((ViewPager) intro.findViewById(R.id.view_pager)).setCurrentItem(3, false);
		settle(100);
		intro.findViewById(R.id.login).performClick();
		Intent toLogin = shadowOf(intro).getNextStartedActivity();
		LoginActivity login = launch(LoginActivity.class, toLogin);
		type(login, R.id.phone, MOBILE);
		type(login, R.id.password, PASSWORD);
		click(login, R.id.login);
		waitUntil(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

		shadowOf(intro).receiveResult(toLogin, Activity.RESULT_OK, null);
		Intent toMain = shadowOf(intro).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		MainActivity main = launch(MainActivity.class, toMain);
		waitUntil(() -> {
			RecyclerView list = (RecyclerView) main.findViewById(R.id.recyle_view);
			return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 1;
		});
	}
}
