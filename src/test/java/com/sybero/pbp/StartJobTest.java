/*
 * Robolectric tests of the start path: the loading screen hands on to IntroductionActivity unaided
 * and has started nothing after it is left with Back, the main screen opens with its hall tab
 * selected and a fragment tagged MENU_HALL attached, and the guide dialog still writes isFirstUse
 * as "false" when closed after the main screen is recreated.
 */
package com.sybero.pbp;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;

import com.sybero.pbp.ui.activities.IntroductionActivity;
import com.sybero.pbp.ui.activities.LoadingActivity;
import com.sybero.pbp.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartJobTest extends AppTestBase {

	@Test
	public void splashHandsOnToIntroductionByItself() {
		LoadingActivity loading = launch(LoadingActivity.class);
		// Waits for the splash to finish so that the intent it starts has been recorded before it
		// is read.
		waitUntil(loading::isFinishing);
		Intent next = shadowOf(loading).getNextStartedActivity();
		assertEquals(IntroductionActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void splashLeftWithBackOpensNothingLater() {
		ActivityController<LoadingActivity> splash = Robolectric.buildActivity(LoadingActivity.class).setup();
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		// Runs posted work for five seconds after destroy, so a start still pending from the
		// splash would appear as a next started activity.
		settle(5000);
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	@Test
	public void mainOpensOnTheHallTab() {
		MainActivity main = launch(MainActivity.class);
		assertTrue(((ViewGroup) main.findViewById(R.id.menu_hall)).getChildAt(0).isSelected());
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("MENU_HALL"));
	}

	@Test
	public void guideClosesAfterTheScreenTurns() {
		Robolectric.buildActivity(MainActivity.class).setup().recreate();
		settle(200);
		// More than one guide dialog can be shown across the recreate; reduce keeps the last one
		// with an i_know button, which is the dialog of the recreated screen.
		Dialog guide = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.i_know) != null).reduce((a, b) -> b).get();
		guide.findViewById(R.id.i_know).performClick();
		assertEquals("false", cache().getString("isFirstUse", ""));
	}
}
