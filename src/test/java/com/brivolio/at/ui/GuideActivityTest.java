package com.brivolio.at.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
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

/** Job 3: swiping to the guide's second page lights its dot and moves on two seconds later. */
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

	/** Swipes right to left over the first page and answers the screen that follows. */
	private String swipeThrough(int deviceType) throws Exception {
		SharedPreferencesHelper.setDeviceType(app, deviceType);
		Activity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		View pages = guide.findViewById(R.id.ScrollLayout);
		drag(pages, pages.getWidth() - 5, 5, 500);
		assertEquals(R.drawable.point, dot(guide, R.id.img1));
		assertEquals(R.drawable.pointselected, dot(guide, R.id.img2));
		long swiped = System.currentTimeMillis();
		assertTrue(AppRun.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null && guide.isFinishing(), 4000));
		assertTrue(System.currentTimeMillis() - swiped >= 1900);
		assertEquals(pages.getWidth(), pages.getScrollX());
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	/** DOWN at from, ten MOVEs to to over ms, UP 100 ms later. */
	private static void drag(View view, float from, float to, long ms) {
		long down = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + ms * i / 10, MotionEvent.ACTION_MOVE,
					from + (to - from) * i / 10, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + ms + 100, MotionEvent.ACTION_UP, to, y, 0));
	}

	private static int dot(Activity activity, int id) {
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}
}
