/*
 * Robolectric tests that drive the notification box, push receipt, the Me tab, the contact screen
 * and the feedback screen through their real views. They check what each screen shows, starts or
 * sends. Expected values such as 11 listed messages, 5 unread and 120 points depend on the server
 * being restarted before each test. Most steps wait for an expected screen state with waitUntil;
 * meTabAtOnce instead builds the Me tab without running it, so a test can act before the profile
 * reply lands.
 */
package com.sybero.pbp;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.ui.activities.BillMainRecordActivity;
import com.sybero.pbp.ui.activities.CalendarActivity;
import com.sybero.pbp.ui.activities.ContactUsActivity;
import com.sybero.pbp.ui.activities.FeedbackActivity;
import com.sybero.pbp.ui.activities.FindPasswordActivity;
import com.sybero.pbp.ui.activities.MainActivity;
import com.sybero.pbp.ui.activities.NotificationActivity;
import com.sybero.pbp.ui.activities.UserInforActivity;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.sybero.pbp.MarketNewsJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notifications and push, the Me tab, contact us and feedback, against the replacement server. */
public class AccountAreaJobsTest extends AppTestBase {

	/** These jobs change the user's points and messages, so each test starts from the seeded server. */
	@Before
	public void seededServer() throws Exception {
		restartServer();
	}

	/** The Me tab, opened without running the main looper, so that its profile reply waits. */
	static View meTabAtOnce(MainActivity main) {
		// Clicking the tab only queues a fragment transaction; executing it here attaches the
		// fragment synchronously, so its view exists for the lookup below.
		main.findViewById(R.id.menu_uc).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		// The fragment is found by the tag MENU_USER_CENTER; tests then find rows by id in its
		// root view.
		return main.getSupportFragmentManager().findFragmentByTag("MENU_USER_CENTER").getView();
	}

	@Test
	public void notificationsListPageAndClearAll() {
		logIn();
		NotificationActivity box = launch(NotificationActivity.class);
		View root = box.getWindow().getDecorView();
		waitUntil(() -> rows(root) == 11);
		loadMore(root);
		waitUntil(() -> rows(root) == 12); // all 12 seeded messages, and no footer
		// Clear-all must empty the list and show a dialog with the clear_ok text. A freshly opened
		// screen then shows no rows, so the clear reached the server and not only the adapter.
		shadowOf(box).clickMenuItem(R.id.clean_all);
		waitUntil(() -> rows(root) == 0);
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(box.getString(R.string.clear_ok)));
		NotificationActivity again = launch(NotificationActivity.class);
		// A fixed wait is used instead of waitUntil, because the expected count of 0 is also the
		// count before any reply arrives.
		settle(500);
		assertEquals(0, rows(again.getWindow().getDecorView()));
	}

	@Test
	public void clearAllClearsTheListedMessages() {
		logIn();
		NotificationActivity box = launch(NotificationActivity.class);
		View root = box.getWindow().getDecorView();
		waitUntil(() -> rows(root) == 11);
		// Clear-all runs here before the second page is loaded.
		shadowOf(box).clickMenuItem(R.id.clean_all);
		waitUntil(() -> rows(root) == 0);
		NotificationActivity again = launch(NotificationActivity.class);
		waitUntil(() -> rows(again.getWindow().getDecorView()) == 2); // the two not yet listed stay
	}

	@Test
	public void pushRegistersForTheLoginAndCountsOnTheMeBadge() {
		settle(100);
		// regId is read after a short settle; an empty value means push registration never stored
		// an id.
		String regId = cache().getString("regId", "");
		assertFalse(regId.isEmpty());
		logIn();
		// After login, the server must hold this same id as the user's device token.
		assertEquals(regId, server.deviceToken(MOBILE));

		MainActivity main = launch(MainActivity.class);
		View me = meTab(main);
		// The server gets the new message before the broadcast, and the badge is expected to go
		// from 5 to 6 once the push is handled.
		waitUntil(() -> text(me, R.id.msg_num).equals("5"));
		server.sendMessage(MOBILE, "新的报价已成交");
		// Builds the intent the push receiver listens for, limited to this app by setPackage,
		// carrying a notification_arrived message.
		Intent push = new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(main.getPackageName())
				.putExtra("mipush_type", "notification_arrived").putExtra("mipush_message", new MiPushMessage("", "新消息", "新的报价已成交"));
		main.sendBroadcast(push);
		settle(100);
		assertEquals("6", text(me, R.id.msg_num));
		assertEquals(View.VISIBLE, me.findViewById(R.id.msg_num).getVisibility());
	}

	@Test
	public void pushAfterTheMainScreenIsDestroyedLeavesItsMeTabAlone() {
		logIn();
		// Built through an ActivityController so the test can drive it to destroyed itself.
		ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
		View me = meTab(closed.get());
		waitUntil(() -> text(me, R.id.msg_num).equals("5"));
		closed.pause().stop().destroy();
		// Broadcast from the application context because the activity is gone; the detached Me tab
		// view must keep showing 5.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(me.getContext().getPackageName())
				.putExtra("mipush_type", "notification_arrived").putExtra("mipush_message", new MiPushMessage("", "新消息", "新的报价已成交")));
		settle(100);
		assertEquals("5", text(me, R.id.msg_num));
	}

	@Test
	public void meTabShowsTheUserSignsInAndOpensItsRows() {
		logIn();
		MainActivity main = launch(MainActivity.class);
		View me = meTab(main);
		// The sign tap is expected to add 10 points, from 120 to 130, and to change the button
		// text to 已签到.
		waitUntil(() -> text(me, R.id.user_points).equals("积分：120"));
		assertEquals(cache().getString("userRealName", ""), text(me, R.id.user_name));
		assertEquals("签到", text(me, R.id.sign));
		me.findViewById(R.id.sign).performClick();
		waitUntil(() -> text(me, R.id.user_points).equals("积分：130"));
		assertEquals("已签到", text(me, R.id.sign));

		int[] rowIds = {R.id.user_infor_row, R.id.record_row, R.id.calendar_row, R.id.change_pswd_row,
				R.id.contact_row, R.id.feedback_row, R.id.msg};
		Class<?>[] screens = {UserInforActivity.class, BillMainRecordActivity.class, CalendarActivity.class,
				FindPasswordActivity.class, ContactUsActivity.class, FeedbackActivity.class, NotificationActivity.class};
		// getNextStartedActivity takes intents off a queue, so each step of the loop sees only the
		// intent its own click started.
		for (int i = 0; i < rowIds.length; i++) {
			me.findViewById(rowIds[i]).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// Only the password row carries extras: type 1 and the logged-in mobile.
			if (rowIds[i] == R.id.change_pswd_row) {
				assertEquals(1, next.getIntExtra("type", 0));
				assertEquals(MOBILE, next.getStringExtra("mobile"));
			}
		}
		// After every row, including the messages row, has been opened, the application-wide
		// unread counter must be 0.
		assertEquals(0, MainApplication.notiNum.get());
	}

	@Test
	public void contactUsDialsOpensTheSiteAndSavesTheWeChatPicture() {
		ContactUsActivity contact = launch(ContactUsActivity.class);
		click(contact, R.id.hot_line_phone);
		Intent dial = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial intent carries the call_tel string as a tel: uri; ACTION_DIAL only fills in the
		// dialer and does not place the call.
		assertEquals("tel:" + contact.getString(R.string.call_tel), dial.getDataString());
		click(contact, R.id.official_web);
		Intent site = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://localhost:18089", site.getDataString());

		// A long press on the WeChat picture offers a save dialog; confirming it must end in the
		// success toast.
		contact.findViewById(R.id.weixin_code).performLongClick();
		Dialog save = ShadowDialog.getLatestDialog();
		save.findViewById(R.id.confirm).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(contact.getString(R.string.save_weixin_img_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackIsSentAndClosesTheScreen() {
		logIn();
		FeedbackActivity feedback = launch(FeedbackActivity.class);
		type(feedback, R.id.feed_back, "行情页希望增加历史走势");
		shadowOf(feedback).clickMenuItem(R.id.submit);
		// The screen finishing is the signal that the feedback was accepted; the toast is checked
		// afterwards.
		waitUntil(feedback::isFinishing);
		assertEquals(feedback.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
	}

	/** Empty feedback is not sent; the screen stays open. */
	@Test
	public void feedbackWithoutTextIsIgnored() {
		logIn();
		FeedbackActivity feedback = launch(FeedbackActivity.class);
		shadowOf(feedback).clickMenuItem(R.id.submit);
		// A fixed wait is used because nothing should happen, so there is no state to wait for;
		// afterwards the screen must still be open and no toast shown.
		settle(500);
		assertFalse(feedback.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Sign taps that come before the profile reply: the cached organisation decides, an empty one
	 * asks to wait for review, and a second sign-in the same day is refused by the server.
	 */
	@Test
	public void signBeforeTheProfileReplyUsesTheCachedOrganisation() {
		logIn();
		// Login must have cached an organisation id, since the first tap depends on it.
		assertFalse(cache().getString("enterpriseId", "").isEmpty());
		View me = meTabAtOnce(launch(MainActivity.class));
		me.findViewById(R.id.sign).performClick();
		waitUntil(() -> text(me, R.id.user_points).equals("积分：130"));

		// A second Me tab on a new screen, again before its profile reply arrives, used to sign a
		// second time on the same day.
		View again = meTabAtOnce(launch(MainActivity.class));
		again.findViewById(R.id.sign).performClick();
		String signedAlready = str(R.string.sign_error_2);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains(signedAlready)
				&& text(again, R.id.user_points).equals("积分：130")); // the profile reply has come too

		// With the cached id cleared, the third tap takes the no-organisation path; its dialog is
		// checked at once, without waiting.
		cache().edit().putString("enterpriseId", "").commit();
		meTabAtOnce(launch(MainActivity.class)).findViewById(R.id.sign).performClick();
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(str(R.string.wait_for_review)));
	}
}
