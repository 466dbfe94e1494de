/*
 * Robolectric tests of the account flows: start-up auto-login, registration and the follow-up info
 * form, password reset and change, logout, and silent re-login after a lost session or a login on
 * another device. Tests act on real activities and pass each started intent on to the next screen
 * themselves. Results go back through launch(…, intent) and receiveResult. Server state is
 * prepared through post() and the server object. The private steps build shared states such as a
 * registered, logged-in user on the info form. The package-visible alert, myDialog and tap helpers
 * each wait for or close a dialog and then settle briefly.
 */
package com.sybero.pbp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.io.DownLoacService;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.ui.activities.FindPasswordActivity;
import com.sybero.pbp.ui.activities.IdValidateActivity;
import com.sybero.pbp.ui.activities.IntroductionActivity;
import com.sybero.pbp.ui.activities.LoadingActivity;
import com.sybero.pbp.ui.activities.LoginActivity;
import com.sybero.pbp.ui.activities.MainActivity;
import com.sybero.pbp.ui.activities.PolicyActivity;
import com.sybero.pbp.ui.activities.RegisterActivity;
import com.sybero.pbp.ui.activities.RegisterActivity2;
import com.sybero.pbp.ui.activities.RegisterActivity2OLD_2;
import com.sybero.pbp.ui.activities.RegisterActivityOLD_1;
import com.sybero.pbp.ui.activities.SelectCityActivity;
import com.sybero.pbp.ui.activities.UserInforActivity;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.MyDialog;
import com.sybero.pbp.utils.SecurityUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountJobsTest extends AppTestBase {

	@Test
	public void autoLoginAtStartOpensMain() {
		// Trusting this device first lets the cached login pass without device validation; the
		// cache holds the password's MD5, the same form the tests expect in intents.
		server.trustDevice(MOBILE, CommonUtils.getDeviceId());
		cache().edit().putString("mobile", MOBILE).putString("password", SecurityUtil.generateMD5(PASSWORD)).commit();
		LoadingActivity loading = launch(LoadingActivity.class);
		// Finishing marks the end of start-up; the login must have succeeded by then.
		waitUntil(loading::isFinishing);
		assertTrue(MainApplication.isLogin());
		// The intent LoadingActivity started is opened as IntroductionActivity, which must in turn
		// forward a logged-in user to MainActivity.
		IntroductionActivity intro = launch(IntroductionActivity.class, shadowOf(loading).getNextStartedActivity());
		assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registerWithCodeAndInviteThenGoOnToSetInfo() {
		String mobile = "13900000001";
		RegisterActivity reg = launch(RegisterActivity.class);
		click(reg, R.id.register_policy);
		PolicyActivity policy = launch(PolicyActivity.class, started(reg));
		// The policy page must load base_url followed by url_policy into its WebView.
		assertEquals(str(R.string.base_url) + str(R.string.url_policy),
				shadowOf((WebView) policy.findViewById(R.id.web_view)).getLastLoadedUrl());

		type(reg, R.id.register_mobile, mobile);
		type(reg, R.id.register_password, "secret12");
		type(reg, R.id.register_verification, smsCode(reg, R.id.register_verification_get, mobile, "register"));
		type(reg, R.id.register_recommend, "INV01");
		click(reg, R.id.register);
		// The left button of the success dialog goes on to RegisterActivity2 with the user logged
		// in. The right button, used in the next test, closes the screen with RESULT_OK and no
		// login.
		tap(myDialog(R.string.register_success_mydialog_title), R.id.my_dialog_left);
		assertEquals(RegisterActivity2.class.getName(), started(reg).getComponent().getClassName());
		assertTrue(reg.isFinishing());
		assertTrue(MainApplication.isLogin());
		assertEquals(mobile, cache().getString("mobile", ""));
	}

	@Test
	public void registerRefusesBadPhoneBadPasswordAndWrongCodeThenSkipsInfo() {
		String mobile = "13900000002";
		RegisterActivity reg = launch(RegisterActivity.class);
		type(reg, R.id.register_mobile, "12345");
		click(reg, R.id.register_verification_get);
		alert(R.string.invalid_mobile);
		type(reg, R.id.register_password, "12345");
		type(reg, R.id.register_verification, "123456");
		click(reg, R.id.register);
		alert(R.string.invalid_mobile);
		type(reg, R.id.register_mobile, mobile);
		// The mobile is checked before the password, so the 5-character password is reported only
		// once the number is valid.
		click(reg, R.id.register);
		alert(R.string.invalid_passward_lenght);

		// 16 characters is accepted where 5 was refused.
		type(reg, R.id.register_password, "1234567890123456");
		String code = smsCode(reg, R.id.register_verification_get, mobile, "register");
		// Any 6-digit code other than the real one; 111111 is used only when the server happened
		// to send 000000.
		type(reg, R.id.register_verification, code.equals("000000") ? "111111" : "000000");
		click(reg, R.id.register);
		alert(R.string.invalid_captcha);
		type(reg, R.id.register_verification, code);
		click(reg, R.id.register);
		tap(myDialog(R.string.register_success_mydialog_title), R.id.my_dialog_right);
		assertTrue(reg.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		// Skipping the info step finishes with RESULT_OK but leaves the user logged out.
		assertFalse(MainApplication.isLogin());
	}

	@Test
	public void oldRegisterFormsAskForACodeAgainAfterARefusalAndKeepTheCursor() {
		RegisterActivity2OLD_2 reg = launch(RegisterActivity2OLD_2.class);
		type(reg, R.id.applicant_phone, MOBILE);
		click(reg, R.id.get_captcha);
		// MOBILE is already registered, so asking a code for it is refused as a duplicate; a new
		// number then gets a code.
		alert(R.string.duplicate_user);
		type(reg, R.id.applicant_phone, "13900001601");
		smsCode(reg, R.id.get_captcha, "13900001601", "register");

		// Inserts 银 at index 2 of 东方行 in the enterprise name field of the older first form.
		insertMidText(launch(RegisterActivityOLD_1.class), R.id.enterprise_name, "东方行", 2, "银");
	}

	@Test
	public void completeInfoWithCityAndPhotoThenAwaitReview() throws IOException {
		String mobile = "13900000003";
		// Installs MediaScanner under the MediaStore authority before the photo step builds its
		// camera intent.
		mediaScanner();
		RegisterActivity2 info = infoFormOfNewUser(mobile);
		click(info, R.id.info_user_role);
		// Role item 2 and intermediary item 0 are picked from their list dialogs, and each choice
		// must appear in its field.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(info.getResources().getStringArray(R.array.applicant_role)[2], text(info, R.id.info_user_role));
		click(info, R.id.info_user_is_intermediary);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(info.getResources().getStringArray(R.array.intermediary)[0], text(info, R.id.info_user_is_intermediary));
		fillInfo(info, "010", "62345678");

		// Starting the download service must write register_city_code.json; the test waits for
		// that file before opening the city picker.
		Robolectric.setupService(DownLoacService.class);
		waitUntil(() -> info.getFileStreamPath("register_city_code.json").exists());
		click(info, R.id.info_user_city);
		Intent toCity = started(info);
		assertEquals(1, toCity.getIntExtra("type", 0));
		SelectCityActivity city = launch(SelectCityActivity.class, toCity);
		ListView list = (ListView) city.findViewById(R.id.city_list);
		// With one header view, list position 1 is the first row after the header.
		assertEquals(1, ((HeaderViewListAdapter) list.getAdapter()).getHeadersCount());
		list.performItemClick(null, 1, 0);
		assertTrue(city.isFinishing());
		String name = shadowOf(city).getResultIntent().getStringExtra("name");
		// The result the picker set is handed back by hand; the chosen name must then appear in
		// the city field.
		shadowOf(info).receiveResult(toCity, Activity.RESULT_OK, shadowOf(city).getResultIntent());
		assertEquals(name, text(info, R.id.info_user_city));

		click(info, R.id.info_user_image_upload);
		Intent camera = started(info);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		byte[] photo = "a JPEG photo".getBytes(StandardCharsets.UTF_8);
		// The camera intent names its output file through EXTRA_OUTPUT. The test writes the photo
		// bytes there itself, then reports RESULT_OK.
		File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(file.toPath(), photo);
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
		click(info, R.id.info_submit);
		tap(myDialog(R.string.wait_for_review), R.id.my_dialog_right);
		// The server must have received exactly those bytes.
		assertArrayEquals(photo, server.photo(mobile));
		assertTrue(info.isFinishing());
		assertEquals("1", cache().getString("perfectType", ""));

		// Logging in again before review shows the wait-for-review dialog, and closing it finishes
		// the login screen.
		LoginActivity login = tryLogIn(mobile, "secret12");
		tap(myDialog(R.string.wait_for_review), R.id.my_dialog_right);
		assertTrue(login.isFinishing());
	}

	@Test
	public void infoFormChecksPhonesRoleAndCityAndSendsNoPhotoAfterCancelledCamera() {
		String mobile = "13900000004";
		mediaScanner();
		RegisterActivity2 info = infoFormOfNewUser(mobile);
		click(info, R.id.info_user_role);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		fillInfo(info, "01", "62345678");
		assertTrue(info.findViewById(R.id.info_submit).isEnabled());
		click(info, R.id.info_submit);
		// Area code 01 is too short while 62345678 is accepted.
		alert(R.string.invalid_area_code);
		fillInfo(info, "010", "623456");
		click(info, R.id.info_submit);
		alert(R.string.invalid_fix_phone);
		// With both parts wrong, the area code is the error reported first.
		fillInfo(info, "01", "623456");
		click(info, R.id.info_submit);
		alert(R.string.invalid_area_code);
		fillInfo(info, "0101", "62345678");
		click(info, R.id.info_submit);
		// 0101 is accepted as a four-digit area code; with both phone parts valid, the missing
		// address is the next error.
		alert("请选择地址");
		pickPlace(info, R.id.info_user_city);

		click(info, R.id.info_user_image_upload);
		// A cancelled camera result must leave no photo to upload, as the null check on the server
		// shows.
		shadowOf(info).receiveResult(started(info), Activity.RESULT_CANCELED, null);
		click(info, R.id.info_submit);
		tap(myDialog(R.string.wait_for_review), R.id.my_dialog_right);
		assertNull(server.photo(mobile));
	}

	@Test
	public void infoFormEnablesSubmitWhenTheRoleIsPickedLast() {
		RegisterActivity2 info = infoFormOfNewUser("13900001602");
		fillInfo(info, "010", "62345678");
		// Submit stays disabled while only the role is missing.
		assertFalse(info.findViewById(R.id.info_submit).isEnabled());
		click(info, R.id.info_user_role);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(info.findViewById(R.id.info_submit).isEnabled());
	}

	@Test
	public void infoFormClosesOnceANewDeviceIsValidated() {
		String mobile = "13900000005";
		RegisterActivity2 info = infoFormOfNewUser(mobile);
		click(info, R.id.info_user_role);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		fillInfo(info, "010", "62345678");
		pickPlace(info, R.id.info_user_city);
		// Switching to an untrusted device id makes submission ask for device validation.
		useDevice("0a1b2c3d4e5f6789");
		click(info, R.id.info_submit);
		Intent validate = started(info);
		assertEquals(IdValidateActivity.class.getName(), validate.getComponent().getClassName());
		assertEquals(mobile, validate.getStringExtra("mobile"));
		// The password reaches the validation screen as its MD5.
		assertEquals(SecurityUtil.generateMD5("secret12"), validate.getStringExtra("password"));
		// Returning RESULT_OK from validation must close the info form.
		shadowOf(info).receiveResult(validate, Activity.RESULT_OK, null);
		assertTrue(info.isFinishing());
	}

	@Test
	public void resetPasswordFromLoginThenLogInWithIt() {
		String mobile = "13900000006";
		registerOnServer(mobile);
		LoginActivity login = launch(LoginActivity.class);
		click(login, R.id.find_password);
		FindPasswordActivity find = launch(FindPasswordActivity.class, started(login));
		type(find, R.id.phone, mobile);
		type(find, R.id.password, "newpass1");
		type(find, R.id.password_confirm, "newpass1");
		type(find, R.id.input_captcha, smsCode(find, R.id.get_captcha, mobile, "password"));
		click(find, R.id.submit);
		alert(R.string.reset_password_success);
		assertTrue(find.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(find).getResultCode());
		// Logging in with the new password must succeed.
		logInAs(mobile, "newpass1");
	}

	@Test
	public void changePasswordFromTheMeTabStartsAgainFromIntroduction() {
		String mobile = "13900000007";
		registerOnServer(mobile);
		logInAs(mobile, "secret12");
		MainActivity main = launch(MainActivity.class);
		click(main, R.id.menu_uc);
		click(main, R.id.change_pswd_row);
		Intent toChange = started(main);
		FindPasswordActivity change = launch(FindPasswordActivity.class, toChange);
		// Opened from the Me tab, the form arrives with the user's mobile filled in and not
		// editable.
		assertEquals(mobile, text(change, R.id.phone));
		assertFalse(change.findViewById(R.id.phone).isEnabled());
		type(change, R.id.password, "newpass2");
		type(change, R.id.password_confirm, "newpass2");
		type(change, R.id.input_captcha, smsCode(change, R.id.get_captcha, mobile, "password"));
		click(change, R.id.submit);
		alert(R.string.change_password_success);
		assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
		// Handing back RESULT_OK makes MainActivity start IntroductionActivity and finish.
		shadowOf(main).receiveResult(toChange, Activity.RESULT_OK, null);
		assertEquals(IntroductionActivity.class.getName(), started(main).getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void logoutEndsTheSession() throws IOException {
		logIn();
		Map<String, String> session = new HashMap<>();
		// Copies the app's session cookie so the test can call the server directly. It gets 200
		// before logout and 401 after, which shows the server session ended.
		RequestManager.addSessionCookie(session);
		assertEquals(200, post("get_user_infor", session.get("Cookie"), "").getResponseCode());
		UserInforActivity info = launch(UserInforActivity.class);
		assertEquals(MOBILE, text(info, R.id.telephone));
		click(info, R.id.logout);
		waitUntil(info::isFinishing);
		assertEquals(401, post("get_user_infor", session.get("Cookie"), "").getResponseCode());
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		assertFalse(MainApplication.isLogin());
		// The local login flag and the cached mobile are cleared as well.
		assertEquals("", cache().getString("mobile", ""));
	}

	@Test
	public void logoutWithoutNetworkStillLogsOutHere() throws IOException {
		logIn();
		UserInforActivity info = launch(UserInforActivity.class);
		// With the server stopped, logout must still clear local state; the finally block restarts
		// the server so later tests find it running.
		server.stop();
		try {
			click(info, R.id.logout);
			waitUntil(info::isFinishing);
		} finally {
			startServer();
		}
		assertFalse(MainApplication.isLogin());
		assertEquals("", cache().getString("password", ""));
	}

	@Test
	public void protectedRequestLogsInSilentlyWithoutSessionAndAfter401() throws IOException {
		server.trustDevice(MOBILE, CommonUtils.getDeviceId());
		// Cached credentials but no session: the Me tab's profile request must log in silently and
		// still show 120 points.
		cache().edit().putString("mobile", MOBILE).putString("password", SecurityUtil.generateMD5(PASSWORD)).commit();
		meTabShowsPointsFromTheServer();

		logIn();
		// The restart drops the session the app holds, so its next request must recover by logging
		// in again.
		restartServer();
		server.trustDevice(MOBILE, CommonUtils.getDeviceId());
		meTabShowsPointsFromTheServer();
	}

	private static void meTabShowsPointsFromTheServer() {
		View me = meTab(launch(MainActivity.class));
		// user_points is a format string; filling it with 120 gives the exact text the tab must
		// show.
		String points = String.format(str(R.string.user_points), "120");
		waitUntil(() -> points.equals(text(me, R.id.user_points)));
	}

	@Test
	public void silentReloginFromAnUnknownDeviceOpensValidationWithTheCachedLogin() {
		// Untrusted device with no session. The logout request triggers the silent login, which
		// must open IdValidateActivity with the cached mobile and MD5.
		useDevice("77aa88bb99cc00dd");
		String hash = SecurityUtil.generateMD5(PASSWORD);
		cache().edit().putString("mobile", MOBILE).putString("password", hash).commit();
		UserInforActivity info = launch(UserInforActivity.class);
		click(info, R.id.logout);
		Intent validate = started(info);
		assertEquals(IdValidateActivity.class.getName(), validate.getComponent().getClassName());
		assertEquals(MOBILE, validate.getStringExtra("mobile"));
		assertEquals(hash, validate.getStringExtra("password"));
	}

	@Test
	public void loginElsewhereOffersToLogInAgainEachTime() {
		for (int round = 0; round < 2; round++) {
			logIn();
			// A login from another device takes over the session, so the app's next request must
			// show the duplicate-login warning.
			server.trustDevice(MOBILE, "another-device");
			post("login", null, "mobile=" + MOBILE + "&password=" + SecurityUtil.generateMD5(PASSWORD) + "&token=another-device");
			UserInforActivity info = launch(UserInforActivity.class);
			click(info, R.id.logout);
			waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(str(R.string.duplicate_login_title), shadowOf(warning).getTitle().toString());
			// The positive button must open LoginActivity and log out locally while the current
			// screen stays open; the loop checks this twice in a row.
			warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			settle(100);
			assertEquals(LoginActivity.class.getName(), started(info).getComponent().getClassName());
			assertFalse(MainApplication.isLogin());
			assertFalse(info.isFinishing());
		}
	}

	@Test
	public void loginElsewhereWarningClosedWithBackIsShownAgain() {
		logIn();
		server.trustDevice(MOBILE, "another-device");
		post("login", null, "mobile=" + MOBILE + "&password=" + SecurityUtil.generateMD5(PASSWORD) + "&token=another-device");
		UserInforActivity info = launch(UserInforActivity.class);
		for (int round = 0; round < 2; round++) {
			click(info, R.id.logout);
			waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			// Back dismisses the warning; the next round must still get a fresh, showing warning
			// from the next request.
			ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
			settle(100);
		}
	}

	// ------------------------------------------------------------------ steps

	/** A user registered on the server from this device, logged in, on the info form. */
	private static RegisterActivity2 infoFormOfNewUser(String mobile) {
		registerOnServer(mobile);
		logInAs(mobile, "secret12");
		return launch(RegisterActivity2.class);
	}

	private static void registerOnServer(String mobile) {
		String token = CommonUtils.getDeviceId();
		// Registers directly on the server. It asks for a code with this device's id as token,
		// then registers with the code the server recorded and the MD5 of secret12.
		post("get_captchar", null, "mobile=" + mobile + "&token=" + token);
		post("register", null, "mobile=" + mobile + "&password=" + SecurityUtil.generateMD5("secret12") + "&token=" + token
				+ "&code=" + server.lastSmsCode(mobile, "register"));
	}

	private static void fillInfo(RegisterActivity2 info, String area, String number) {
		type(info, R.id.info_user_name, "李华");
		type(info, R.id.info_user_dept, "票据部");
		type(info, R.id.info_enterprise, "东方银行");
		type(info, R.id.fix_phone_1, area);
		type(info, R.id.fix_phone_2, number);
		type(info, R.id.info_user_address, "长安街1号");
	}

	private static void mediaScanner() {
		// Creating the provider under the MediaStore authority is what lets the camera-intent code
		// reach MediaScanner.
		Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
	}

	/**
	 * The device's media scanner, which the platform asks about an image-capture intent's file; it
	 * answers with the file's own uri, where the camera then writes.
	 */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Returns a file: uri for the path passed as arg, under EXTRA_STREAM; method and extras
		 * are not read.
		 */
		@Override public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override public boolean onCreate() { return true; }
		/**
		 * The remaining operations are not exercised: queries return null and writes change
		 * nothing.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	// ------------------------------------------------------------------ looking at the screen

	static void alert(int message) {
		alert(str(message));
	}

	/** Waits for an alert with this message, then closes it with its button. */
	static void alert(String message) {
		waitUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Matches only a showing alert with exactly this message, so an older alert does not
			// end the wait.
			return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
		});
		// Closes it with the positive button and settles, so the next step sees the screen after
		// the dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(100);
	}

	static MyDialog myDialog(int title) {
		waitUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Must be a MyDialog, showing, with exactly this title text.
			return d instanceof MyDialog && d.isShowing()
					&& str(title).equals(((TextView) d.findViewById(R.id.my_dialog_title)).getText().toString());
		});
		return (MyDialog) ShadowDialog.getLatestDialog();
	}

	static void tap(Dialog dialog, int button) {
		dialog.findViewById(button).performClick();
		// Settles after the tap so the button's action has run before the test goes on.
		settle(200);
	}
}
