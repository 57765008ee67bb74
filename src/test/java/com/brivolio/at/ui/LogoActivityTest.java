/*
 * Runs the launcher screen against a simulated IR device on the phone's audio path. Each time the
 * app writes to an audio track, the device listener counts a query and installs a fresh record
 * source that either plays the 1010 answer or overrides nothing. The tests follow the route the
 * launcher takes, reading the stored device type and server through SharedPreferencesHelper and
 * the class of the activity it starts. plugIn reports a wired headset, and individual tests turn
 * it off to reach the insert-device prompt.
 */
package com.brivolio.at.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.AudioManager;

import com.brivolio.at.AppRun;
import com.brivolio.at.entity.URLData;
import com.brivolio.at.utils.SharedPreferencesHelper;
import com.galnotor.at.ui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** The launcher checks the version, waits for the headset, probes the device and routes. */
@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private volatile boolean answers;
	/**
	 * Incremented on the playback thread and read by assertions, hence volatile.
	 */
	private volatile int queries;
	/** The IR device: each query the phone plays gets its answer 1010, or silence, on the input. */
	private final ShadowAudioTrack.OnAudioDataWrittenListener device = (track, data, format) -> {
		queries++;
		// A new source per query restarts the answer at its first sample, so every retry hears a
		// whole answer.
		ShadowAudioRecord.setSource(answers ? answer() : new ShadowAudioRecord.AudioRecordSource() {
		});
	};

	@Before
	public void plugIn() throws Exception {
		AppRun.vendor();
		ShadowAudioTrack.addAudioDataListener(device);
		headset(true);
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(device);
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void deviceAnswerStoresType1AndOpensGuide() throws Exception {
		answers = true;
		assertEquals(GuideActivity.class.getName(), launch());
		// One query suffices when the device answers, giving type 1 and the cn server.
		assertEquals(1, queries);
		assertEquals(1, SharedPreferencesHelper.getDeviceType(app));
		assertEquals(URLData.rooturl_cn, SharedPreferencesHelper.getServer(app));
	}

	@Test
	public void silenceStoresType0AfterTwoRetries() throws Exception {
		assertEquals(GuideActivity.class.getName(), launch());
		// Three queries, the first plus two retries, all unanswered, end in type 0 and the en
		// server.
		assertEquals(3, queries);
		assertEquals(0, SharedPreferencesHelper.getDeviceType(app));
		assertEquals(URLData.rooturl_en, SharedPreferencesHelper.getServer(app));
	}

	@Test
	public void storedServerGoesToSerialOrRemote() throws Exception {
		// With a server already stored the guide is skipped. No serial leads to SeriesActivity,
		// and a stored serial leads to ControlActivity.
		SharedPreferencesHelper.setServer(app, URLData.rooturl_en);
		answers = true;
		assertEquals(SeriesActivity.class.getName(), launch());
		SharedPreferencesHelper.setSn(app, "ABCDEFGHIJK");
		assertEquals(ControlActivity.class.getName(), launch());
		// An answering device replaces the stored server with the cn one.
		assertEquals(URLData.rooturl_cn, SharedPreferencesHelper.getServer(app));
		answers = false;
		SharedPreferencesHelper.setServer(app, URLData.rooturl_en);
		// A silent device keeps the stored server and records type 0.
		assertEquals(ControlActivity.class.getName(), launch());
		assertEquals(0, SharedPreferencesHelper.getDeviceType(app));
		assertEquals(URLData.rooturl_en, SharedPreferencesHelper.getServer(app));
	}

	@Test
	public void newerVersionAsksFirstThenGoesOn() throws Exception {
		answers = true;
		AppRun.vendor().setVersion("1.0.1");
		try {
			Robolectric.buildActivity(LogoActivity.class).setup();
			// Waits until the latest dialog is no longer the progress spinner.
			assertTrue(AppRun.runUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 5000));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.software_upgrade_title), shadowOf(dialog).getTitle().toString());
			// No probe starts while the upgrade question is open.
			AppRun.runUntil(() -> false, 300);
			assertEquals(0, queries);
			// Declining the upgrade continues startup: one probe, an activity started and no
			// service started.
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			assertTrue(AppRun.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
			assertEquals(1, queries);
			assertNull(shadowOf(app).getNextStartedService());
		} finally {
			// Reset in finally, so the version is back to 1.0.0 even when an assertion fails.
			AppRun.vendor().setVersion("1.0.0");
		}
	}

	@Test
	public void noHeadsetAsksForTheDeviceUntilPlugged() throws Exception {
		headset(false);
		answers = true;
		Robolectric.buildActivity(LogoActivity.class).setup();
		assertTrue(AppRun.runUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 5000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.insert_device), shadowOf(dialog).getMessage().toString());
		// -1 means no type has been stored yet.
		assertEquals(-1, SharedPreferencesHelper.getDeviceType(app));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming while still unplugged leaves the prompt up and plays nothing.
		AppRun.runUntil(() -> false, 300);
		assertTrue(dialog.isShowing());
		assertEquals(0, queries);
		headset(true);
		// Once plugged, the same button dismisses the prompt and runs the probe.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppRun.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
		assertFalse(dialog.isShowing());
		assertEquals(1, SharedPreferencesHelper.getDeviceType(app));
	}

	@Test
	public void closedWhileAskingForTheDeviceStartsNoCheck() throws Exception {
		headset(false);
		ActivityController<LogoActivity> logo = Robolectric.buildActivity(LogoActivity.class).setup();
		assertTrue(AppRun.runUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 5000));
		headset(true);
		// Destroyed while the prompt is up and the headset is now plugged: no probe and no routing
		// may follow within the next second.
		logo.destroy();
		AppRun.runUntil(() -> false, 1000);
		assertEquals(0, queries);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Starts the launcher and answers the screen it opens next. */
	private String launch() throws Exception {
		Robolectric.buildActivity(LogoActivity.class).setup();
		// Routing waits on the probe, so this polls up to 5 s for an activity started on the
		// application.
		assertTrue(AppRun.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
		Intent next = shadowOf(app).getNextStartedActivity();
		return next.getComponent().getClassName();
	}

	private void headset(boolean on) {
		// Sets the wired-headset flag on the application's AudioManager.
		app.getSystemService(AudioManager.class).setWiredHeadsetOn(on);
	}

	/** After some silence, 4 bits: 1 is 12 periods of 36 samples then 9 zeros, 0 is 8 then 153. */
	static ShadowAudioRecord.AudioRecordSource answer() {
		// 1000 silent samples, then four bit slots of 441 samples each: 2764 samples in all.
		final short[] wave = new short[1000 + 4 * 441];
		for (int bit = 0; bit < 4; bit++) {
			// Even bits get 12 periods and odd bits 8, which yields 1010. 12 × 36 = 432 plus 9
			// zeros and 8 × 36 = 288 plus 153 zeros both fill 441.
			for (int i = 0; i < (bit % 2 == 0 ? 12 : 8) * 36; i++) {
				// Each period is 18 samples at +10000, then 18 at -10000.
				wave[1000 + bit * 441 + i] = (short) (i % 36 < 18 ? 10000 : -10000);
			}
		}
		return new ShadowAudioRecord.AudioRecordSource() {
			// Kept between reads, so the answer continues across buffer boundaries.
			private int pos;

			@Override
			public int readInShortArray(short[] d, int off, int n, boolean blocking) {
				for (int i = 0; i < n; i++, pos++) {
					// Past the end of the wave the source returns zeros for every later read.
					d[off + i] = pos < wave.length ? wave[pos] : 0;
				}
				return n;
			}
		};
	}
}
