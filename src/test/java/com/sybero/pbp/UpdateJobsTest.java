/*
 * Runs LoadingActivity under Robolectric against the local test server on port 18089 to check the
 * two update paths and the city data fetch. Each test publishes a release with releaseVersion,
 * waits for the version dialog and clicks one of its buttons. It then checks the outcome through
 * the DownloadManager shadow, toasts, dialogs and the started activities and services. Tests that
 * stop the shared server start it again in a finally block, so later tests still reach it.
 * nextOtherThanIntroduction reads the started activities while skipping IntroductionActivity.
 */
package com.sybero.pbp;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.sybero.pbp.io.DownLoacService;
import com.sybero.pbp.ui.activities.IntroductionActivity;
import com.sybero.pbp.ui.activities.LoadingActivity;
import com.sybero.pbp.ui.activities.SelectCityActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The version check at start with its two ways to update, and the city data download. */
public class UpdateJobsTest extends AppTestBase {
	/**
	 * MIME type the installer intent must carry; both update paths compare install.getType() with
	 * it.
	 */
	static final String APK = "application/vnd.android.package-archive";

	/** Releases change the server's versions, so each test starts from the seeded server. */
	@Before
	public void seededServer() throws Exception {
		restartServer();
	}

	/** The splash, waiting for the version dialog that names the given version. */
	static LoadingActivity splashOffering(String versionName) {
		LoadingActivity loading = launch(LoadingActivity.class);
		// The dialog only appears once the version check has answered, so the test polls for it
		// instead of reading it at once.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Matching the version name proves this dialog is the offer for the release just
		// published, not some other dialog.
		assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains(versionName));
		return loading;
	}

	/** The next started activity of the app that is not the introduction. */
	static Intent nextOtherThanIntroduction() {
		Application app = RuntimeEnvironment.getApplication();
		Intent next;
		// Drains the started-activity queue, discarding IntroductionActivity intents; an intent
		// with no component, such as the VIEW install intent, ends the loop and is returned, and
		// an empty queue gives null.
		do {
			next = shadowOf(app).getNextStartedActivity();
		} while (next != null && next.getComponent() != null
				&& next.getComponent().getClassName().equals(IntroductionActivity.class.getName()));
		return next;
	}

	static File downloads(String name) {
		// The downloaded package is expected in the public Downloads directory, so install data is
		// compared with the file URI of this path.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
	}

	/**
	 * Accepting the optional update shows the start_download toast, finishes the splash, stores
	 * the package name under "pkgName" and queues exactly one DownloadManager request; the
	 * completion broadcast then opens the installer.
	 */
	@Test
	public void optionalUpdateGoesThroughTheDownloadManagerToTheInstaller() {
		server.releaseVersion(2, "1.1", false);
		LoadingActivity loading = splashOffering("1.1");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(200);
		assertEquals(loading.getString(R.string.start_download), ShadowToast.getTextOfLatestToast());
		assertTrue(loading.isFinishing());
		assertEquals("pbp-1.0.apk", cache().getString("pkgName", ""));

		DownloadManager dm = (DownloadManager) loading.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager shadow = shadowOf(dm);
		assertEquals(1, shadow.getRequestCount());
		// Which id the shadow gives its first request is not fixed here, so the test takes 0 if
		// that request exists and 1 otherwise.
		long id = shadow.getRequest(0) != null ? 0 : 1;
		assertEquals(Uri.parse("http://localhost:18089/app/pbp-1.0.apk"), shadowOf(shadow.getRequest(id)).getUri());
		// The shadow never downloads anything, so the test marks the request successful and sends
		// the completion broadcast itself, carrying the same id so it refers to this request.
		shadowOf(shadow.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		loading.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		settle(100);
		Intent install = nextOtherThanIntroduction();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(APK, install.getType());
		assertEquals(Uri.fromFile(downloads("pbp-1.0.apk")), install.getData());
	}

	/** A background download that fails says so, opens no installer and stops listening. */
	@Test
	public void failedBackgroundDownloadReportsTheFailureInsteadOfInstalling() {
		server.releaseVersion(2, "1.1", false);
		LoadingActivity loading = splashOffering("1.1");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(200);
		ShadowDownloadManager shadow = shadowOf((DownloadManager) loading.getSystemService(Context.DOWNLOAD_SERVICE));
		long id = shadow.getRequest(0) != null ? 0 : 1;
		// Same setup as the success path, but the request is marked failed before the completion
		// broadcast.
		shadowOf(shadow.getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
		Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
		loading.sendBroadcast(done);
		settle(100);
		assertEquals(loading.getString(R.string.upgrade_fail), ShadowToast.getTextOfLatestToast());
		assertNull(nextOtherThanIntroduction());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(done).isEmpty());
	}

	/**
	 * A forced update offers no cancel, downloads the package inside the app behind a progress
	 * dialog and then opens the installer on the saved file.
	 */
	@Test
	public void forcedUpdateDownloadsThePackageAndOpensTheInstaller() throws Exception {
		server.releaseVersion(2, "1.1", true);
		splashOffering("1.1");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing()); // the download's progress dialog closes
		Intent install = nextOtherThanIntroduction();
		assertEquals(APK, install.getType());
		assertEquals(Uri.fromFile(downloads("pbp-1.0.apk")), install.getData());
		// Comparing the saved file with the server's bytes catches a truncated or altered
		// download, not just a file that exists.
		try (InputStream served = new URL("http://localhost:18089/app/pbp-1.0.apk").openStream()) {
			assertArrayEquals(served.readAllBytes(), Files.readAllBytes(downloads("pbp-1.0.apk").toPath()));
		}
	}

	/** A forced update that cannot reach the package says so and lets the app go on. */
	@Test
	public void forcedUpdateWithoutTheServerReportsTheFailureAndGoesOn() throws Exception {
		server.releaseVersion(2, "1.1", true);
		LoadingActivity loading = splashOffering("1.1");
		// The server stops only after the dialog has shown, so the version check succeeds and only
		// the package fetch fails.
		server.stop();
		try {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			String failed = loading.getString(R.string.network_error);
			waitUntil(() -> texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains(failed));
			assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains(loading.getString(R.string.upgrade_fail)));
			// The negative button of the failure dialog lets the app go on: the splash finishes
			// and starts the introduction.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			settle(100);
			assertTrue(loading.isFinishing());
			assertEquals(IntroductionActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
		} finally {
			// Restarting in finally keeps the server up for later tests even when an assertion
			// above fails.
			startServer();
		}
	}

	/** A forced update whose package the server answers with an error page says so and opens no installer. */
	@Test
	public void forcedUpdateAnsweredWithAnErrorPageReportsTheFailure() throws Exception {
		server.releaseVersion(2, "1.1", true);
		LoadingActivity loading = splashOffering("1.1");
		server.stop();
		// A bare server on the same port answers every path with 404 and "not found", so the
		// connection succeeds but the reply is an error, which the app should report as
		// unexpect_response.
		HttpServer missing = HttpServer.create(new InetSocketAddress(18089), 0);
		missing.createContext("/", ex -> {
			byte[] page = "not found".getBytes();
			ex.sendResponseHeaders(404, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		missing.start();
		try {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			String failed = loading.getString(R.string.unexpect_response);
			waitUntil(() -> texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains(failed));
			assertNull(nextOtherThanIntroduction());
		} finally {
			// Stopping at once frees port 18089 before startServer binds it again.
			missing.stop(0);
			startServer();
		}
	}

	/**
	 * The splash starts DownLoacService; Robolectric only records the start, so the test builds
	 * and runs the service itself and then checks that SelectCityActivity finds data.
	 */
	@Test
	public void cityDataDownloadsBothListsThatSelectCityReads() {
		LoadingActivity loading = launch(LoadingActivity.class);
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownLoacService.class.getName(), start.getComponent().getClassName());
		// A device delivers onCreate and onStartCommand back to back; Robolectric runs the looper
		// in between, so the server (its lock) holds its replies back until both have run.
		synchronized (server) {
			Robolectric.buildService(DownLoacService.class, start).create().startCommand(0, 1);
		}
		// The download counts as done when the stored city version is "1.0" and area.json exists
		// in the app's files.
		waitUntil(() -> cache().getString("loc_version", "").equals("1.0")
				&& loading.getFileStreamPath("area.json").exists());

		// The screen is opened once with type 1 and once without the extra, and each must list
		// cities, so both downloaded lists are read.
		SelectCityActivity register = launch(SelectCityActivity.class, new Intent().putExtra("type", 1));
		assertTrue(cityCount(register) > 0);
		SelectCityActivity area = launch(SelectCityActivity.class);
		assertTrue(cityCount(area) > 0);
	}

	/** The city files are fetched only when the server has a newer city version than the stored one. */
	@Test
	public void cityDataIsFetchedOnlyForANewerVersion() {
		// Storing "1.0", the version the download test saves, means the server has nothing newer,
		// so the splash must finish without starting the service.
		cache().edit().putString("loc_version", "1.0").commit();
		LoadingActivity loading = launch(LoadingActivity.class);
		waitUntil(loading::isFinishing);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	static int cityCount(SelectCityActivity screen) {
		android.widget.ListView list = (android.widget.ListView) screen.findViewById(R.id.city_list);
		// A missing adapter counts as zero cities, so the assertion fails cleanly instead of
		// throwing.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}
}
