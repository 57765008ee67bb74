/*
 * Drives the country list as a first-run user would. After AppRun.vendor() is called it waits for
 * the countries to load, then jumps by letter, filters by typed text, reloads by a pull and by the
 * refresh button, and picks. The helpers simulate touches with MotionEvent and read the adapter
 * directly, skipping row 0, which holds the refresh header. The help test and the network-warning
 * test each open their own screen.
 */
package com.brivolio.at.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivolio.at.AppRun;
import com.brivolio.at.entity.URLData;
import com.brivolio.at.utils.SharedPreferencesHelper;
import com.galnotor.at.ui.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowAlertDialog;

/** The country list, as a new user meets it with the stand-in serving, and its help. */
@RunWith(RobolectricTestRunner.class)
public class NationActivityTest {

	@Test
	public void countriesAreListedFilteredJumpedRefreshedAndPicked() throws Exception {
		AppRun.vendor();
		ActivityController<NationActivity> c = Robolectric.buildActivity(NationActivity.class).setup();
		NationActivity a = c.get();
		ListView lv = a.findViewById(R.id.listView1);
		// Loading is asynchronous; the full list is these ten names in alphabetical order.
		assertTrue(AppRun.runUntil(() -> rows(lv).size() == 10, 5000));
		assertEquals(Arrays.asList("Australia", "Brazil", "Canada", "China", "France", "Germany",
				"Italy", "Taiwan", "United Kingdom", "United States"), rows(lv));

		// The side bar's third letter, C, selects Canada (row 0 is the refresh header).
		touchLetter(a, 2);
		// The selected position counts the header, so getItemAtPosition reads the row itself.
		assertEquals("Canada", lv.getItemAtPosition(lv.getSelectedItemPosition()));

		// Typing filters by either name, in any case.
		EditText search = a.findViewById(R.id.editText1);
		search.setText("UNI");
		// Matching ignores case and finds substrings, so UNI finds both United names.
		assertEquals(Arrays.asList("United Kingdom", "United States"), rows(lv));
		search.setText("中");
		// The second name is matched too, so one character finds China.
		assertEquals(Arrays.asList("China"), rows(lv));

		// Pulled down far enough and let go, the list reloads: all ten again, none twice.
		pull(lv);
		// Exactly ten rows after the reload means the old rows were replaced, not appended to.
		assertTrue(AppRun.runUntil(() -> rows(lv).size() == 10, 5000));
		assertEquals("Australia", rows(lv).get(0));
		// Two refreshes at once: each load lists its own countries, none twice.
		a.findViewById(R.id.button_right).performClick();
		a.findViewById(R.id.button_right).performClick();
		// There is no condition to wait for, so both loads get a fixed 2 s.
		AppRun.runUntil(() -> false, 2000);
		assertEquals(10, rows(lv).size());

		// A pick (from a filtered list) stores the server of its country's area.
		String[][] picks = { { "中国", URLData.rooturl_cn }, { "台", URLData.rooturl_tw },
				{ "deutsch", URLData.rooturl_europe }, { "canada", URLData.rooturl_en } };
		for (String[] pick : picks) {
			search.setText(pick[0]);
			assertEquals(1, rows(lv).size());
			// Position 1 is the only country, just below the header.
			shadowOf(lv).performItemClick(1);
			// Each area stores its own server: China cn, Taiwan tw, Germany europe and Canada en.
			assertEquals(pick[1], SharedPreferencesHelper.getServer(a));
			assertEquals(ZipCodeActivity.class.getName(),
					shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		assertTrue(a.isFinishing());
		// Closed, the screen takes its letter overlay off the window manager.
		ShadowWindowManagerImpl wm = Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE));
		// The letter overlay is a TextView added to the window manager while the screen is alive.
		assertTrue(wm.getViews().stream().anyMatch(v -> v instanceof TextView));
		c.destroy();
		assertFalse(wm.getViews().stream().anyMatch(v -> v instanceof TextView));
	}

	@Test
	public void helpOpensAndBackReturns() throws Exception {
		AppRun.vendor();
		helpAndBack(Robolectric.buildActivity(NationActivity.class).setup().get());
	}

	@Test
	public void noServerGivesTheNetworkWarning() throws Exception {
		AppRun.vendor();
		String port = System.getProperty("http.proxyPort");
		// With the proxy port set to 1, the load is expected to fail and end in the network
		// warning.
		System.setProperty("http.proxyPort", "1");
		try {
			NationActivity a = Robolectric.buildActivity(NationActivity.class).setup().get();
			// Allows up to 8 s, longer than the other waits, for the failing request to give up.
			assertTrue(AppRun.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 8000));
			assertEquals(a.getString(R.string.networkerror),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			// Put back so later tests reach the server again.
			System.setProperty("http.proxyPort", port);
		}
	}

	/** The help button opens HelpActivity; its back closes it and leaves the screen below open. */
	static void helpAndBack(Activity a) {
		a.findViewById(R.id.question).performClick();
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		Activity h = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		h.findViewById(R.id.button_left).performClick();
		assertTrue(h.isFinishing());
		assertFalse(a.isFinishing());
	}

	/** A finger on letter i (0 is A) of the side bar, and off again. */
	static void touchLetter(Activity a, int i) throws InterruptedException {
		View sb = a.findViewById(R.id.sideBar);
		// The bar is split into 26 equal bands, and i + 0.5 hits the middle of band i: i = 2 in a
		// 520 px bar gives y = 50.
		float y = (i + 0.5f) * sb.getHeight() / 26f;
		sb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		sb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
		// Gives the selection time to apply before the caller reads it.
		AppRun.runUntil(() -> false, 100);
	}

	/** The user's drag down the list, as in MyListView: DOWN, moves of 20 px down to 400, UP. */
	static void pull(ListView lv) {
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
		// 20 moves, each 20 px and 20 ms apart, carry the finger from 10 down to 400.
		for (int y = 20; y <= 400; y += 20) {
			lv.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		// The release comes at the last move's position, so the full 390 px counts as the pull.
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 420, MotionEvent.ACTION_UP, 50, 400, 0));
	}

	/** What the list shows, without its refresh header (row 0). */
	static List<String> rows(ListView lv) {
		List<String> names = new ArrayList<String>();
		ListAdapter ad = lv.getAdapter();
		// Starts at 1 to skip the header; the adapter's items are the country names as strings.
		for (int i = 1; i < ad.getCount(); i++) {
			names.add((String) ad.getItem(i));
		}
		return names;
	}
}
