/*
 * Walks the app from its launcher through up to eight screens against the replacement backend, the
 * way a device would. The test grants every permission the manifest requests and sets an
 * ANDROID_ID, then builds LoadingActivity. For each screen it runs the paused main looper, prints
 * the visible texts and saves a PNG through show, then builds whatever activity the screen
 * started. The server is stopped in the finally block even when a screen throws.
 */
package com.sybero.pbp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybero.pbp.ui.activities.LoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric, from its launcher, against the replacement
 * backend in stubs/server. It grants what a device would, lets the main looper run so the app moves
 * on by itself, launches each activity the app starts, and for each screen prints its visible texts
 * and writes target/screens/N-Name.png. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {

	@Test
	public void start() throws Exception {
		BackendServer server = BackendServer.start(18089);
		try {
			PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
					.getPackageInfo("com.sybero.pbp", PackageManager.GET_PERMISSIONS);
			// requestedPermissions comes from the GET_PERMISSIONS lookup just above.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.requestedPermissions);
			Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
					Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d3e46");
			Activity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
			// Stops after eight screens or as soon as a screen starts nothing.
			for (int screen = 1; activity != null && screen <= 8; screen++) {
				// Sixty 100 ms steps move the app's clock six seconds, while the 20 ms real sleeps
				// (about 1.2 s) give backend replies on other threads time to reach the looper.
				for (int i = 0; i < 60; i++) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
					Thread.sleep(20);
				}
				show(activity, screen);
				// Only the first intent a screen started is followed; any others are left unread.
				Intent next = shadowOf(activity).getNextStartedActivity();
				activity = next == null ? null : Robolectric.buildActivity(Class.forName(
						next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			}
		} finally {
			server.stop();
		}
	}

	private static void show(Activity activity, int screen) throws Exception {
		View root = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("== " + screen + " " + activity.getClass().getSimpleName() + ":" + texts);
		// createBitmap rejects a zero width or height, so an unmeasured view still gives a 1 by 1
		// bitmap.
		int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// For example the third screen, a MainActivity, is written as
		// target/screens/3-MainActivity.png, replacing any earlier file.
		try (FileOutputStream out = new FileOutputStream(new File(dir,
				screen + "-" + activity.getClass().getSimpleName() + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// isShown is false when the view or any ancestor is not visible, so a hidden subtree is
		// skipped whole.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
