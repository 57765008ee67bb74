/*
 * Tests BrandActivity, the brand list for the device type passed in the "type" extra. The list is
 * loaded from the server URL and zip code stored through SharedPreferencesHelper. Every test waits
 * with AppRun.runUntil for the asynchronously loaded rows before checking them. The tests then
 * check the list order, the title for each type, the side-bar letter jump, search filtering, pull
 * and button refreshes, and the MatchModel intent for a tapped brand. Row reading and gestures
 * come from NationActivityTest's helpers.
 */
package com.brivolio.at.ui;

import static com.brivolio.at.ui.NationActivityTest.helpAndBack;
import static com.brivolio.at.ui.NationActivityTest.pull;
import static com.brivolio.at.ui.NationActivityTest.rows;
import static com.brivolio.at.ui.NationActivityTest.touchLetter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivolio.at.AppRun;
import com.brivolio.at.entity.URLData;
import com.brivolio.at.utils.SharedPreferencesHelper;
import com.galnotor.at.ui.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The brands of a device type, as a new user meets them with the stand-in serving. */
@RunWith(RobolectricTestRunner.class)
public class BrandActivityTest {

	/**
	 * The preferences are written before buildActivity so they are in place when setup() runs the
	 * activity's lifecycle and starts the load.
	 */
	private BrandActivity open(String server, String zip, int type) throws Exception {
		AppRun.vendor();
		SharedPreferencesHelper.setServer(RuntimeEnvironment.getApplication(), server);
		SharedPreferencesHelper.setZipcode(RuntimeEnvironment.getApplication(), zip);
		return Robolectric.buildActivity(BrandActivity.class,
				new Intent().putExtra("type", type)).setup().get();
	}

	private static String title(BrandActivity a) {
		return ((TextView) a.findViewById(R.id.title_textview)).getText().toString();
	}

	@Test
	public void setTopBoxesInAreaFirstThenByInitialFilteredJumpedRefreshedAndPicked() throws Exception {
		// With the Chinese root and zip 100000, 歌华有线 is expected first. In the europe case below
		// it sits among the other brands.
		BrandActivity a = open(URLData.rooturl_cn, "100000", 2);
		ListView lv = a.findViewById(R.id.listView1);
		List<String> all = Arrays.asList("歌华有线", "DirecTV", "东方有线", "广州有线", "Humax", "Skyworth");
		assertTrue(AppRun.runUntil(() -> rows(lv).equals(all), 5000));
		assertEquals(a.getString(R.string.jidinghe), title(a));

		// H, the side bar's eighth letter, selects Humax.
		touchLetter(a, 7);
		// The side-bar touch moves the list selection rather than filtering it.
		assertEquals("Humax", lv.getItemAtPosition(lv.getSelectedItemPosition()));

		EditText search = a.findViewById(R.id.editText1);
		// Filtering happens at once as text is set, with no wait.
		search.setText("有线");
		assertEquals(Arrays.asList("歌华有线", "东方有线", "广州有线"), rows(lv));
		// A pull reloads all six rows even though the search text is still set.
		pull(lv);
		assertTrue(AppRun.runUntil(() -> rows(lv).equals(all), 5000));

		search.setText("SKY");
		// Position 1 of the list filtered by "SKY" is the brand whose extras are asserted below.
		shadowOf(lv).performItemClick(1);
		Intent match = shadowOf(a).getNextStartedActivity();
		assertEquals(MatchModel.class.getName(), match.getComponent().getClassName());
		assertEquals("25", match.getStringExtra("brandid"));
		assertEquals("Skyworth", match.getStringExtra("brandname"));
		// deviceid carries the type the activity was opened with.
		assertEquals(2, match.getIntExtra("deviceid", 0));
		assertTrue(a.isFinishing());
	}

	@Test
	public void eachTypeListsItsBrandsAndTheZipCountsOnlyForChineseBoxes() throws Exception {
		// Each case holds the server root, type extra, expected title resource and expected rows
		// in order.
		Object[][] cases = {
				{ URLData.rooturl_en, 1, R.string.dianshiji, Arrays.asList("Changhong", "Hisense",
						"LG", "Philips", "Samsung", "Sony", "TCL", "Toshiba") },
				{ URLData.rooturl_en, 3, R.string.yingdieji,
						Arrays.asList("Philips", "Pioneer", "Samsung", "Sony") },
				{ URLData.rooturl_europe, 2, R.string.jidinghe, Arrays.asList("DirecTV", "东方有线",
						"广州有线", "歌华有线", "Humax", "Skyworth") } };
		for (Object[] c : cases) {
			// Every case uses zip 100000. The europe type-2 row order shows the zip changes the
			// order only for the Chinese server.
			BrandActivity a = open((String) c[0], "100000", (Integer) c[1]);
			ListView lv = a.findViewById(R.id.listView1);
			assertTrue(AppRun.runUntil(() -> rows(lv).equals(c[3]), 5000));
			assertEquals(a.getString((Integer) c[2]), title(a));
		}
	}

	@Test
	public void refreshButtonReloadsAndHelpOpensAndBackReturns() throws Exception {
		// Type 3 on the English root, with zip 10001.
		BrandActivity a = open(URLData.rooturl_en, "10001", 3);
		ListView lv = a.findViewById(R.id.listView1);
		List<String> all = Arrays.asList("Philips", "Pioneer", "Samsung", "Sony");
		assertTrue(AppRun.runUntil(() -> rows(lv).equals(all), 5000));
		// Tapped twice at once: each load lists its own brands, none twice.
		a.findViewById(R.id.button_right).performClick();
		a.findViewById(R.id.button_right).performClick();
		// Right after the taps the list holds six blank rows, before either load has finished.
		assertEquals(Arrays.asList("", "", "", "", "", ""), rows(lv));
		assertTrue(AppRun.runUntil(() -> rows(lv).equals(all), 5000));
		// Lets another second of background work run, so a late duplicate load would show up in
		// the next assertion.
		AppRun.runUntil(() -> false, 1000);
		// Still exactly the four brands, each once.
		assertEquals(all, rows(lv));
		helpAndBack(a);
	}
}
