/*
 * Drives the update flow end to end. A newer vendor version makes LogoActivity offer an upgrade,
 * and its positive button starts UpdateService. The service downloads the apk while reporting
 * progress in notification 0, then starts InstallActivity, which fires the package-installer VIEW
 * intent and clears that notification. A second test checks that a refused connection or a
 * truncated response starts no installer. Each test restores the version or proxy port it changed
 * in a finally block, so later tests see the defaults.
 */
package com.brivolio.at.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;

import com.brivolio.at.AppRun;
import com.brivolio.at.ui.InstallActivity;
import com.brivolio.at.ui.LogoActivity;
import com.galnotor.at.ui.R;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The upgrade dialog's button downloads the new apk and hands it to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
	/**
	 * The Robolectric application, whose shadow records the services and activities started during
	 * a test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the notification manager; both tests read notification id 0, which the service
	 * posts, updates and finally cancels.
	 */
	private ShadowNotificationManager notes;

	@Before
	public void setUp() throws Exception {
		AppRun.vendor();
		// The asserted apk path lives under the external storage directory, so storage must report
		// mounted before the service runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		notes = shadowOf(app.getSystemService(NotificationManager.class));
	}

	@Test
	public void upgradeDownloadsTheApkAndOpensTheInstaller() throws Exception {
		// A version other than the 1.0.0 restored in finally makes the splash screen offer an
		// upgrade.
		AppRun.vendor().setVersion("2.0.0");
		try {
			Robolectric.buildActivity(LogoActivity.class).setup();
			// Waits up to 5 s until the latest dialog stops being a ProgressDialog, meaning the
			// version check is over and the upgrade AlertDialog is showing.
			assertTrue(AppRun.runUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 5000));
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// peek rather than get, so the intent stays queued for getNextStartedService below.
			assertTrue(AppRun.runUntil(() -> shadowOf(app).peekNextStartedService() != null, 2000));
		} finally {
			// Reset even if a wait above fails, so no other test gets an upgrade offer.
			AppRun.vendor().setVersion("1.0.0");
		}
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
		// Robolectric only records the started service, so the recorded intent is replayed into a
		// built service with start id 1.
		Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
		// The ticker is already set right after the start, before any download progress.
		assertEquals(app.getString(R.string.download_tick), notes.getNotification(0).tickerText);

		// A one-element array lets the lambda hand back the intent it consumes, since captured
		// locals must be effectively final.
		Intent[] next = new Intent[1];
		assertTrue(AppRun.runUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 10000));
		assertEquals(InstallActivity.class.getName(), next[0].getComponent().getClassName());
		Notification n = notes.getNotification(0);
		assertEquals(app.getString(R.string.downloading), n.extras.getCharSequence(Notification.EXTRA_TITLE));
		// Once the download completes, the progress text reads 100%.
		assertEquals("100%", n.extras.getCharSequence(Notification.EXTRA_TEXT));
		File apk = new File(Environment.getExternalStorageDirectory(), "app/download/ATRemote.apk");
		// The saved file must match the served apk byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/app_update.apk")), Files.readAllBytes(apk.toPath()));

		// Building InstallActivity with the service's intent runs its setup, which launches the
		// installer and finishes the screen.
		Activity install = Robolectric.buildActivity(InstallActivity.class, next[0]).setup().get();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("file://" + apk, view.getDataString());
		assertEquals("application/vnd.android.package-archive", view.getType());
		assertNull(notes.getNotification(0));
		assertTrue(install.isFinishing());
	}

	@Test
	public void failedOrCutShortDownloadOpensNoInstaller() throws Exception {
		// Kept so the finally block can put the proxy setting back.
		String port = System.getProperty("http.proxyPort");
		// Port 0 yields a free port; the socket is closed when the try ends, so nothing listens
		// there and connections through that proxy are refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			Robolectric.buildService(UpdateService.class, new Intent(app, UpdateService.class)).create()
					.startCommand(0, 1);
			assertFalse(AppRun.runUntil(() -> shadowOf(app).getNextStartedActivity() != null, 2000));
			// After the refused connection the progress never moves past 0%.
			assertEquals("0%", notes.getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT));
			// The connection drops after the first 5000 bytes.
			AppRun.cutShort("application/vnd.android.package-archive");
			// A second service run, this time against the truncated response, gets a longer 3 s
			// window to prove no installer follows.
			Robolectric.buildService(UpdateService.class, new Intent(app, UpdateService.class)).create()
					.startCommand(0, 1);
			assertFalse(AppRun.runUntil(() -> shadowOf(app).getNextStartedActivity() != null, 3000));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}
}
