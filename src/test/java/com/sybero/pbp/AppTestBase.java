package com.sybero.pbp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.io.RequestManager;
import com.sybero.pbp.ui.activities.LoginActivity;
import com.sybero.pbp.utils.CommonUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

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
	public static void startServer() throws Exception {
		server = BackendServer.start(18089);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** A device has an ANDROID_ID, which the app sends as its token; Robolectric leaves it unset. */
	@Before
	public void prepareDevice() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d3e46");
		RequestManager.resetSession();
		MainApplication.setLogin(false);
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

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		settle(100);
	}

	/** Logs the seeded, approved user in through LoginActivity, from a device the server trusts. */
	protected static void logIn() {
		server.trustDevice(MOBILE, CommonUtils.getDeviceId());
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.phone, MOBILE);
		type(login, R.id.password, PASSWORD);
		click(login, R.id.login);
		waitUntil(MainApplication::isLogin);
	}
}
