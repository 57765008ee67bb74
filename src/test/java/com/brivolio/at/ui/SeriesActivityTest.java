package com.brivolio.at.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brivolio.at.AppRun;
import com.brivolio.at.utils.SharedPreferencesHelper;
import com.galnotor.at.ui.R;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

/** The serial is checked with the server, which (a licence check) always refuses. */
@RunWith(RobolectricTestRunner.class)
public class SeriesActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Activity series;

	@Before
	public void setUp() throws Exception {
		AppRun.vendor();
		app.getSystemService(AudioManager.class).setWiredHeadsetOn(true);
		series = Robolectric.buildActivity(SeriesActivity.class).setup().get();
	}

	@Test
	public void serverRefusesTheSerial() throws Exception {
		assertTrue(submit("ABCD", "EFGH", "IJK"));
		assertEquals(app.getString(R.string.sn_invalid), shadowOf(dialog(5000)).getMessage().toString());
		assertNull(SharedPreferencesHelper.getSn(app));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(series.isFinishing());
	}

	@Test
	public void wrongLengthsOrNoNetworkAskNoServer() throws Exception {
		assertFalse(submit("ABCD", "EFGH", "I"));
		assertTrue(submit("ABCD", "EFGH", "IJ"));
		assertEquals(app.getString(R.string.invalidseries), shadowOf(dialog(1000)).getTitle().toString());
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		submit("ABCD", "EFGH", "IJK");
		assertEquals(app.getString(R.string.networkerror), shadowOf(dialog(1000)).getMessage().toString());
		assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
	}

	@Test
	public void unreachableServerGivesConnectionError() throws Exception {
		String port = System.getProperty("http.proxyPort");
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			submit("ABCD", "EFGH", "IJK");
			String error = app.getString(R.string.connection_error);
			assertTrue(AppRun.runUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()), 5000));
			assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void unplugThenSilentDeviceGoesToCountries() throws Exception {
		int[] queries = new int[1];
		ShadowAudioTrack.OnAudioDataWrittenListener device = (track, data, format) -> queries[0]++;
		ShadowAudioTrack.addAudioDataListener(device);
		try {
			app.getSystemService(AudioManager.class).setWiredHeadsetOn(false);
			app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
			AlertDialog plug = dialog(1000);
			assertEquals(app.getString(R.string.insert_device), shadowOf(plug).getMessage().toString());
			assertEquals(View.VISIBLE, series.findViewById(R.id.corver).getVisibility());
			assertEquals(-1, SharedPreferencesHelper.getDeviceType(app));
			app.getSystemService(AudioManager.class).setWiredHeadsetOn(true);
			app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
			plug.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(AppRun.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
			assertEquals(NationActivity.class.getName(),
					shadowOf(app).getNextStartedActivity().getComponent().getClassName());
			// OrientationActivity's check on plugging in, then this screen's probe and its retry.
			assertEquals(3, queries[0]);
			assertEquals(0, SharedPreferencesHelper.getDeviceType(app));
			assertEquals(View.GONE, series.findViewById(R.id.corver).getVisibility());
		} finally {
			ShadowAudioTrack.removeAudioDataListener(device);
		}
	}

	/** Types the three fields, clicks done if it is enabled and answers whether it was. */
	private boolean submit(String first, String second, String third) {
		((EditText) series.findViewById(R.id.editText1)).setText(first);
		((EditText) series.findViewById(R.id.editText2)).setText(second);
		((EditText) series.findViewById(R.id.editText3)).setText(third);
		Button done = series.findViewById(R.id.button1);
		if (done.isEnabled()) {
			done.performClick();
		}
		return done.isEnabled();
	}

	/** The latest dialog other than the progress dialog, once shown. */
	private static AlertDialog dialog(long ms) throws Exception {
		AppRun.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), ms);
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
