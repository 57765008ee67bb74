/*
 * Walks the first-run screens one activity at a time. Each screen is built from the intent the
 * previous click started, a view is clicked, and SharedPreferencesHelper is checked for the stored
 * server and zip code. Native graphics let gifShows draw the demo's animation into a bitmap and
 * look for a colour found in one GIF, which tells which animation the demo chose. The guide test
 * swipes a paging view with synthesized touch events, then reads its scroll position and page
 * markers.
 */
package com.brivolio.at.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brivolio.at.AppRun;
import com.brivolio.at.entity.URLData;
import com.brivolio.at.utils.SharedPreferencesHelper;
import com.galnotor.at.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Region, zip code, demo, device type, help and the usage guide. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // so the GIF's pixels can be read
public class ScreensTest {
	/**
	 * Compared as exact ARGB values, alpha included.
	 */
	private static final int ADD_REMOTE_RED = 0xFFDC1E1E; // addremote.gif
	private static final int SHAKE_ORANGE = 0xFFFF8C00; // shake.gif
	private final Context app = RuntimeEnvironment.getApplication();

	private static <T extends Activity> T open(Class<T> c, Intent i) {
		// setup runs create, start and resume before the activity is returned.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** Clicks view id of a and returns the activity it starts (null if none). */
	private static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		// getNextStartedActivity also removes the intent, so each click is checked against its own
		// result.
		return shadowOf(a).getNextStartedActivity();
	}

	private static String name(Intent i) {
		return i.getComponent().getClassName();
	}

	/** Whether the demo's GIF, as drawn on screen, has the colour. */
	private static boolean gifShows(OnlineDemoActivity d, int colour) {
		// The GIF view is the first child of the gif_show container.
		View gif = ((ViewGroup) d.findViewById(R.id.gif_show)).getChildAt(0);
		Bitmap b = Bitmap.createBitmap(gif.getWidth(), gif.getHeight(), Bitmap.Config.ARGB_8888);
		gif.draw(new Canvas(b));
		int[] px = new int[b.getWidth() * b.getHeight()];
		// A single pixel with exactly the colour is enough; there is no tolerance.
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		for (int p : px) {
			if (p == colour) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void newUserGoesFromRegionThroughZipAndDemoToTheBrands() {
		RegionsActivity r = open(RegionsActivity.class, new Intent());
		Intent zip = click(r, R.id.text_china);
		// The region stores its server before leaving.
		assertEquals(URLData.rooturl_cn, SharedPreferencesHelper.getServer(app));
		assertEquals(ZipCodeActivity.class.getName(), name(zip));
		assertTrue(r.isFinishing());

		ZipCodeActivity z = open(ZipCodeActivity.class, zip);
		((EditText) z.findViewById(R.id.editText1)).setText("100000");
		// Six digits are accepted for the cn server, and this first zip leads to the demo.
		Intent demo = click(z, R.id.button1);
		assertEquals(OnlineDemoActivity.class.getName(), name(demo));
		assertEquals("100000", SharedPreferencesHelper.getZipcode(app));

		OnlineDemoActivity d = open(OnlineDemoActivity.class, demo);
		assertTrue(gifShows(d, ADD_REMOTE_RED));
		// The entry demo shows the add-remote animation and not the shake one.
		assertFalse(gifShows(d, SHAKE_ORANGE));
		Intent sw = click(d, R.id.skip);
		assertEquals(SwitchDeviceActivity.class.getName(), name(sw));
		assertTrue(d.isFinishing());

		SwitchDeviceActivity s = open(SwitchDeviceActivity.class, sw);
		int[] images = { R.id.imageView1, R.id.imageView2, R.id.imageView3 };
		for (int type = 1; type <= 3; type++) {
			// Image n starts BrandActivity with type n; the screen is finishing once the loop is
			// done.
			Intent brands = click(s, images[type - 1]);
			assertEquals(BrandActivity.class.getName(), name(brands));
			assertEquals(type, brands.getIntExtra("type", 0));
		}
		assertTrue(s.isFinishing());
	}

	@Test
	public void eachRegionStoresItsServer() {
		// Other shares the en server with the US.
		int[] ids = { R.id.text_taiwan, R.id.text_us, R.id.text_europe, R.id.text_other };
		String[] servers = { URLData.rooturl_tw, URLData.rooturl_en, URLData.rooturl_europe,
				URLData.rooturl_en };
		for (int i = 0; i < ids.length; i++) {
			RegionsActivity r = open(RegionsActivity.class, new Intent());
			assertEquals(ZipCodeActivity.class.getName(), name(click(r, ids[i])));
			assertEquals(servers[i], SharedPreferencesHelper.getServer(app));
		}
	}

	@Test
	public void zipLengthFollowsTheServerAndOnlyTheFirstZipShowsTheDemo() {
		// server, refused zip, its hint, accepted zip, the screen it opens
		Object[][] cases = {
				{ URLData.rooturl_cn, "12345", R.string.validzip, "123456", OnlineDemoActivity.class },
				{ URLData.rooturl_en, "123456", R.string.validzip, "12345", SwitchDeviceActivity.class },
				{ URLData.rooturl_europe, "", R.string.zipcode, "EC1A 1", SwitchDeviceActivity.class } };
		// Order matters: only the first accepted zip of the run opens the demo, so the cn case
		// comes first. cn wants six characters and en five, so 12345 and 123456 swap roles. Europe
		// refuses an empty entry with the zipcode hint and accepts letters and a space.
		for (Object[] c : cases) {
			SharedPreferencesHelper.setServer(app, (String) c[0]);
			// A fresh screen per case, so only the stored server differs between cases.
			ZipCodeActivity z = open(ZipCodeActivity.class, new Intent());
			EditText edit = z.findViewById(R.id.editText1);
			// digits only, except for Europe
			assertEquals(!URLData.rooturl_europe.equals(c[0]),
					edit.getInputType() == InputType.TYPE_CLASS_PHONE);
			edit.setText((String) c[1]);
			// A refused zip starts nothing, shows a toast and keeps the screen open.
			assertNull(click(z, R.id.button1));
			assertEquals(app.getString((Integer) c[2]), ShadowToast.getTextOfLatestToast());
			assertFalse(z.isFinishing());
			edit.setText((String) c[3]);
			assertEquals(((Class<?>) c[4]).getName(), name(click(z, R.id.button1)));
			// The accepted text is stored exactly as typed.
			assertEquals(c[3], SharedPreferencesHelper.getZipcode(app));
		}
	}

	@Test
	public void helpOpensTheGuideAndTheShakeDemoWhoseSkipOnlyCloses() {
		HelpActivity h = open(HelpActivity.class, new Intent());
		assertEquals(UseActivity.class.getName(), name(click(h, R.id.button1)));
		Intent demo = click(h, R.id.button2);
		// The demo receives resource 0, the shake animation.
		assertEquals(0, demo.getIntExtra("resource", -1));

		OnlineDemoActivity d = open(OnlineDemoActivity.class, demo);
		assertTrue(gifShows(d, SHAKE_ORANGE));
		// Opened from help, skip starts nothing and only closes the demo.
		assertNull(click(d, R.id.skip));
		assertTrue(d.isFinishing());

		h.findViewById(R.id.button_left).performClick();
		assertTrue(h.isFinishing());
	}

	@Test
	public void guidePagesBySwipeAndSkipCloses() throws Exception {
		UseActivity u = open(UseActivity.class, new Intent());
		View pages = u.findViewById(R.id.ScrollLayout);
		int w = pages.getWidth();
		// Starts 5 px from the right edge; ten moves over 500 ms carry the finger to 5 px from the
		// left.
		pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w - 5, 200, 0));
		for (int i = 1; i <= 10; i++) {
			pages.dispatchTouchEvent(MotionEvent.obtain(0, 50 * i, MotionEvent.ACTION_MOVE,
					w - 5 - (w - 10) * i / 10f, 200, 0));
		}
		pages.dispatchTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_UP, 5, 200, 0));
		// The page settles by scrolling, so this waits up to 3 s for a scroll of one full width,
		// the second page.
		AppRun.runUntil(() -> pages.getScrollX() == w, 3000);
		assertEquals(w, pages.getScrollX());
		Drawable.ConstantState selected = u.getDrawable(R.drawable.pointselected).getConstantState();
		// Drawables are compared by constant state, which drawables loaded from the same resource
		// share.
		assertEquals(selected, u.findViewById(R.id.img2).getBackground().getConstantState());
		assertFalse(selected.equals(u.findViewById(R.id.img1).getBackground().getConstantState()));

		u.findViewById(R.id.skip).performClick();
		assertTrue(u.isFinishing());
	}
}
