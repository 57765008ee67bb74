package com.brivolio.at.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;

import com.brivolio.at.AppRun;
import com.brivolio.at.entity.URLData;
import com.brivolio.at.wav.ParseConfig;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Zip code by geocode, images off the main thread, code files downloaded into key waves. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final File tv = new File("/sdcard/7pm/1/test_101");
	private final File dvd = new File("/sdcard/7pm/3/999.w");
	private final File[] created = { AppRun.topmostMissing(tv.getParentFile()), AppRun.topmostMissing(dvd.getParentFile()) };

	@Before
	public void setUp() throws Exception {
		AppRun.vendor();
	}

	@After
	public void tearDown() {
		for (File f : new File[] { tv, new File(tv + ".w"), dvd, created[0], created[1] }) {
			AppRun.delete(f);
		}
	}

	@Test
	public void zipCodeOfTheStoredPlaceComesFromTheGeocodeServer() throws Exception {
		// SharedPreferencesHelper reads the place ("lat,lng") as its authcode; nothing in the app sets it.
		context.getSharedPreferences("at_config", Context.MODE_PRIVATE).edit().putString("authcode", "48.86,2.35").commit();
		assertEquals("75001", ZipUtil.getZipCode(context));
	}

	@Test
	public void imageLoadsInTheBackgroundOnceThenComesFromTheCache() throws Exception {
		String url = "http://www.remote-vendor.example/download/image.png";
		AsyncImageLoader loader = new AsyncImageLoader();
		final Drawable[] got = new Drawable[1];
		final Looper[] on = new Looper[1];
		assertNull(loader.loadDrawable(url, d -> {
			got[0] = d;
			on[0] = Looper.myLooper();
		}));
		assertNull(got[0]);
		assertTrue(AppRun.runUntil(() -> got[0] != null, 3000));
		assertSame(Looper.getMainLooper(), on[0]);
		assertEquals(3, got[0].getIntrinsicWidth());
		assertEquals(2, got[0].getIntrinsicHeight());
		assertSame(got[0], loader.loadDrawable(url, d -> fail("fetched again")));
	}

	@Test
	public void codeFileDownloadsAndSplitsIntoKeyWaves() throws Exception {
		// As MatchModel: the test file of a TV remote, then its waves in a folder named like it.
		String test = URLData.rooturl_en + URLData.downloadtesturl + "?remoteid=101";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(1, DownloadUtil.download(test, "101", true, 1));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(0, DownloadUtil.download(test, "101", true, 1));
		assertEquals(3 * 144, new File(tv + ".w").length());
		assertTrue(ParseConfig.readConfig(tv.getPath(), tv + ".w"));
		String[] waves = tv.list();
		Arrays.sort(waves);
		assertEquals(Arrays.asList("1100.wav", "1105.wav", "1106.wav"), Arrays.asList(waves));

		// An unknown remote gives 1 and no file; a file already there is not fetched again.
		String unknown = URLData.rooturl_en + URLData.downloadurl + "?remoteid=999";
		assertEquals(1, DownloadUtil.download(unknown, "999", false, 3));
		assertFalse(dvd.exists());
		assertTrue(dvd.createNewFile());
		assertEquals(0, DownloadUtil.download(unknown, "999", false, 3));

		// A download cut short fails and leaves no file, so the next call fetches it again.
		assertTrue(dvd.delete());
		String port = AppRun.cutShort("application/x-msdownload");
		try {
			DownloadUtil.download(unknown, "999", false, 3);
			fail("no error");
		} catch (IOException expected) {
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertFalse(dvd.exists());
	}


}
