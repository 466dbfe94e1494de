package com.sybero.pbp;

import android.content.Intent;
import android.view.ViewGroup;

import com.sybero.pbp.ui.activities.IntroductionActivity;
import com.sybero.pbp.ui.activities.LoadingActivity;
import com.sybero.pbp.ui.activities.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartJobTest extends AppTestBase {

	@Test
	public void splashHandsOnToIntroductionByItself() {
		LoadingActivity loading = launch(LoadingActivity.class);
		waitUntil(loading::isFinishing);
		Intent next = shadowOf(loading).getNextStartedActivity();
		assertEquals(IntroductionActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void mainOpensOnTheHallTab() {
		MainActivity main = launch(MainActivity.class);
		assertTrue(((ViewGroup) main.findViewById(R.id.menu_hall)).getChildAt(0).isSelected());
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("MENU_HALL"));
	}
}
