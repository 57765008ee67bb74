/*
 * Drives the app under Robolectric from its launch activity through up to eight screens. It starts
 * the local vendor server, routes plain HTTP through it with the JVM proxy properties, and marks a
 * wired headset as plugged in. It then repeatedly builds the activity named by the last started
 * intent and advances real and looper time until that activity starts another. For each screen it
 * prints the visible texts of the window and of any dialog still showing.
 */
package com.brivolio.at;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivolio.at.ui.LogoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import vendor.VendorServer;

/**
 * The start: launches ui/LogoActivity under Robolectric as Android would, with the vendor stand-in
 * serving and a headset plugged in, lets the app run and prints each screen it reaches with its
 * visible texts. It does the host's part only: it presses nothing. Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		VendorServer vendor = VendorServer.start(0);
		// These properties must be set before the app makes its first request.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(vendor.port()));
		Application app = RuntimeEnvironment.getApplication();
		app.getSystemService(AudioManager.class).setWiredHeadsetOn(true);
		Intent intent = new Intent(app, LogoActivity.class);
		// Stops after eight screens, or sooner when a screen starts no other activity.
		for (int screen = 0; screen < 8 && intent != null; screen++) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
					intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			intent = null;
			// Each screen gets up to 200 rounds of 20 ms real sleep and 50 ms of looper time,
			// about 4 s real and 10 s simulated. The sleep lets the app's background threads make
			// progress.
			for (int i = 0; i < 200 && intent == null; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				// Returns null while nothing has been started.
				intent = shadowOf(app).getNextStartedActivity();
			}
			System.out.println("== " + cls.getSimpleName());
			print(activity.getWindow().getDecorView());
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				// Only dialogs still showing are printed.
				if (dialog.isShowing()) {
					System.out.println("   [dialog]");
					print(dialog.getWindow().getDecorView());
				}
			}
		}
		vendor.stop();
	}

	private static void print(View view) {
		// An invisible or gone view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
