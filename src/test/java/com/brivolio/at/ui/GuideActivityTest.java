/*
 * Tests GuideActivity, a paged intro that reacts to the headset-jack broadcast. Reaching its
 * second page by a swipe opens NationActivity or SeriesActivity about two seconds later, depending
 * on the stored device type. drag() pushes a full touch sequence through the page container so its
 * own scrolling runs, and dot() reads which drawable a page dot was created from. The headset test
 * counts AudioTrack writes as device queries and sets an AudioRecord source to imitate a device
 * answering.
 */
package com.brivolio.at.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.brivolio.at.AppRun;
import com.brivolio.at.utils.SharedPreferencesHelper;
import com.galnotor.at.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

/**
 * Swiping to the guide's second page lights its dot and moves on two seconds later; the device
 * pulled out and plugged in again.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void swipeToSecondPageOpensNationForType0() throws Exception {
		assertEquals(NationActivity.class.getName(), swipeThrough(0));
	}

	@Test
	public void swipeToSecondPageOpensSerialForType1() throws Exception {
		assertEquals(SeriesActivity.class.getName(), swipeThrough(1));
	}

	@Test
	public void secondPageReachedTwiceOpensTheNextScreenOnce() throws Exception {
		SharedPreferencesHelper.setDeviceType(app, 0);
		Activity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		View pages = guide.findViewById(R.id.ScrollLayout);
		int w = pages.getWidth();
		// Three drags: to page two, back to page one, to page two again. From w-5 to 5 moves right
		// to left, and the reverse moves back.
		for (int to : new int[] { 5, w - 5, 5 }) {
			drag(pages, w - to, to, 500);
			// Gives each drag's scroll 300 ms to settle before the next.
			AppRun.runUntil(() -> false, 300);
		}
		assertEquals(R.drawable.pointselected, dot(guide, R.id.img2));
		assertTrue(AppRun.runUntil(() -> shadowOf(app).getNextStartedActivity() != null, 4000));
		// Another 1.5 s passes with no second start, so reaching page two twice opens the next
		// screen once.
		AppRun.runUntil(() -> false, 1500);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void unplugCoversTheScreenAndPlugInChecksTheDeviceAgain() throws Exception {
		// A one-element array so the listener lambda can count writes.
		int[] queries = new int[1];
		ShadowAudioTrack.OnAudioDataWrittenListener device = (track, data, format) -> queries[0]++;
		ShadowAudioTrack.addAudioDataListener(device);
		try {
			SharedPreferencesHelper.setDeviceType(app, 0);
			// The jack is plugged before the screen opens; the sticky broadcast reaches the
			// receiver when it registers.
			headset(1);
			Activity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
			View cover = guide.findViewById(R.id.corver);
			// Opened with the device in: nothing to check again.
			AppRun.runUntil(() -> false, 500);
			// No query within half a second.
			assertEquals(0, queries[0]);
			assertEquals(View.GONE, cover.getVisibility());

			headset(0);
			assertEquals(View.VISIBLE, cover.getVisibility());
			assertEquals(app.getString(R.string.insert_device), ShadowToast.getTextOfLatestToast());
			// Pulling out resets the stored device type to -1.
			assertEquals(-1, SharedPreferencesHelper.getDeviceType(app));
			// A silent device: type 0, the screen uncovered.
			headset(1);
			// With no AudioRecord source the device answers nothing: one query, then type 0.
			assertTrue(AppRun.runUntil(() -> SharedPreferencesHelper.getDeviceType(app) == 0, 5000));
			assertEquals(1, queries[0]);
			assertEquals(View.GONE, cover.getVisibility());

			headset(0);
			// LogoActivityTest.answer() provides audio that makes the check report type 1.
			ShadowAudioRecord.setSource(LogoActivityTest.answer());
			headset(1);
			assertTrue(AppRun.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
			Intent serial = shadowOf(app).getNextStartedActivity();
			assertEquals(SeriesActivity.class.getName(), serial.getComponent().getClassName());
			assertEquals(1, SharedPreferencesHelper.getDeviceType(app));
			assertTrue(guide.isFinishing());
			// The serial screen opens with the jack's state already sticky.
			Robolectric.buildActivity(SeriesActivity.class, serial).setup();
		} finally {
			// The listener and audio source are removed even on failure, so later tests start
			// without them.
			ShadowAudioTrack.removeAudioDataListener(device);
			ShadowAudioRecord.clearSource();
		}
	}

	/** The headset jack's sticky broadcast: state 1 plugged in, 0 pulled out. */
	private void headset(int state) {
		// Sticky, so receivers registered later still see the last state; idling the main looper
		// delivers it now.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Swipes right to left over the first page and answers the screen that follows. */
	private String swipeThrough(int deviceType) throws Exception {
		SharedPreferencesHelper.setDeviceType(app, deviceType);
		Activity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		View pages = guide.findViewById(R.id.ScrollLayout);
		// From 5 px inside the right edge to x 5, over 500 ms.
		drag(pages, pages.getWidth() - 5, 5, 500);
		assertEquals(R.drawable.point, dot(guide, R.id.img1));
		assertEquals(R.drawable.pointselected, dot(guide, R.id.img2));
		long swiped = System.currentTimeMillis();
		assertTrue(AppRun.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null && guide.isFinishing(), 4000));
		// At least 1900 ms passed between swipe and start, a two-second delay with 100 ms of
		// slack.
		assertTrue(System.currentTimeMillis() - swiped >= 1900);
		// The container has scrolled exactly one page width, i.e. onto page two.
		assertEquals(pages.getWidth(), pages.getScrollX());
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	/** DOWN at from, ten MOVEs to to over ms, UP 100 ms later. */
	private static void drag(View view, float from, float to, long ms) {
		long down = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
		// Move i is at i/10 of both distance and time: from 475 to 5 over 500 ms, the first MOVE
		// is at x 428 at 50 ms.
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + ms * i / 10, MotionEvent.ACTION_MOVE,
					from + (to - from) * i / 10, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + ms + 100, MotionEvent.ACTION_UP, to, y, 0));
	}

	private static int dot(Activity activity, int id) {
		// A page dot's background resource, compared with point or pointselected.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}
}
