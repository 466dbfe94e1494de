package com.sybero.pbp;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.ui.activities.LoginActivity;
import com.sybero.pbp.ui.activities.MainActivity;
import com.sybero.pbp.utils.CommonUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a freshly seeded replacement backend on the port that base_url names,
 * with the app's own session cleared, and drives the main looper while the network answers.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
	public static final String MOBILE = "13800138000";
	public static final String PASSWORD = "test1234";

	protected static BackendServer server;

	@BeforeClass
	public static void startServer() throws IOException {
		server = BackendServer.start(18089);
	}

	/** A freshly seeded server, for tests that change its data or stop it. */
	protected static void restartServer() throws IOException {
		server.stop();
		startServer();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** A device has an ANDROID_ID, which the app sends as its token; Robolectric leaves it unset. */
	@Before
	public void prepareDevice() {
		useDevice("5e1f0c2a9b7d3e46");
		RequestManager.resetSession();
		MainApplication.setLogin(false);
	}

	static void useDevice(String androidId) {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
	}

	/** Runs the main looper, moving the clock on, until the condition holds (15 s of real time at most). */
	protected static void waitUntil(BooleanSupplier condition) {
		for (int i = 0; i < 750; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			sleep(20);
		}
		fail("condition not reached");
	}

	/** Runs the main looper for the given time of the app's clock, letting the network answer meanwhile. */
	protected static void settle(long millis) {
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep(10);
		}
	}

	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	protected static <T extends Activity> T launch(Class<T> type) {
		return launch(type, null);
	}

	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle(200);
		return activity;
	}

	/** Replaces the field's text the way a keyboard's input does, through the field's filters. */
	protected static void type(Activity activity, int id, String text) {
		EditText field = (EditText) activity.findViewById(id);
		field.getText().replace(0, field.length(), text);
	}

	/** Types text, inserts more at a cursor inside it, and checks that both the text and the cursor stay where the user typed. */
	protected static void insertMidText(Activity activity, int id, String text, int at, String insert) {
		type(activity, id, text);
		EditText field = (EditText) activity.findViewById(id);
		field.setSelection(at);
		field.getText().insert(at, insert);
		assertEquals(text.substring(0, at) + insert + text.substring(at), field.getText().toString());
		assertEquals(activity.getClass().getSimpleName(), at + insert.length(), field.getSelectionEnd());
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		settle(100);
	}

	/** Logs the seeded, approved user in through LoginActivity, from a device the server trusts. */
	protected static void logIn() {
		server.trustDevice(MOBILE, CommonUtils.getDeviceId());
		logInAs(MOBILE, PASSWORD);
	}

	protected static void logInAs(String mobile, String password) {
		tryLogIn(mobile, password);
		waitUntil(MainApplication::isLogin);
	}

	/** LoginActivity with the phone and password typed in and Login tapped. */
	protected static LoginActivity tryLogIn(String mobile, String password) {
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.phone, mobile);
		type(login, R.id.password, password);
		click(login, R.id.login);
		return login;
	}

	/** Taps the screen's get-code button and gives the SMS code the server then sent for the purpose. */
	protected static String smsCode(Activity screen, int button, String mobile, String purpose) {
		click(screen, button);
		waitUntil(() -> server.lastSmsCode(mobile, purpose) != null);
		return server.lastSmsCode(mobile, purpose);
	}

	/** Taps the form's place row and hands back the city SelectCityActivity gives. */
	protected static void pickPlace(Activity form, int row) {
		click(form, row);
		shadowOf(form).receiveResult(started(form), Activity.RESULT_OK, new Intent().putExtra("position", "510100").putExtra("name", "成都"));
	}

	/** Sets the open date picker to the day and confirms it. */
	protected static void pickDate(LocalDate day) {
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(100);
	}

	/** The Me tab of the main screen, opened. */
	protected static View meTab(MainActivity main) {
		click(main, R.id.menu_uc);
		return main.getSupportFragmentManager().findFragmentByTag("MENU_USER_CENTER").getView();
	}

	/** The page's list, whichever of the two ids its layout gives it. */
	static RecyclerView list(View page) {
		View list = page.findViewById(R.id.recyle_view);
		return (RecyclerView) (list != null ? list : page.findViewById(R.id.recycle_view));
	}

	/** Scrolls a paged list to its last row, where the next page is asked for. */
	static void loadMore(View page) {
		RecyclerView list = list(page);
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		settle(500);
	}

	// ------------------------------------------------------------------ looking at the app

	static SharedPreferences cache() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("cache", 0);
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The visible texts under a view, each followed by "|". */
	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			sb.append(((TextView) v).getText()).append('|');
		}
		if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** The next activity the given one starts, waiting for the network if need be. */
	static Intent started(Activity activity) {
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The parameters of the last request the app queued for the endpoint, as it logs them. */
	static String sent(String endpoint) {
		String found = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.startsWith("Request in queue") && item.msg.contains("/" + endpoint + " ")) {
				found = item.msg;
			}
		}
		return found;
	}

	// ------------------------------------------------------------------ the server's side

	/** A form POST straight to the server, as another device would send it; gives the answered connection. */
	static HttpURLConnection post(String path, String cookie, String form) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(str(R.string.base_url) + path).openConnection();
			c.setDoOutput(true);
			if (cookie != null) {
				c.setRequestProperty("Cookie", cookie);
			}
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
			c.getResponseCode();
			return c;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
