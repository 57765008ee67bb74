/*
 * Exercises the remote-matching picker for a TV brand against the served remote data, then follows
 * a confirmed remote into the control and favourite-channel screens. Every buffer the app writes
 * to an audio track is captured in played. Each buffer is compared with the sample data of a wave
 * file the app wrote under DIR, which shows which key was sent. clean runs before and after every
 * test: it deletes the remote 101 files and their trial copies, then removes directories left
 * empty.
 */
package com.brivolio.at.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivolio.at.AppRun;
import com.brivolio.at.db.CHService;
import com.brivolio.at.db.ModelService;
import com.brivolio.at.entity.Model;
import com.brivolio.at.entity.URLData;
import com.brivolio.at.utils.SharedPreferencesHelper;
import com.galnotor.at.ui.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;

import vendor.VendorServer;

/** Try a brand's remotes against the stand-in and save the one that works. */
@RunWith(RobolectricTestRunner.class)
public class MatchModelTest {
	/**
	 * Waves for device 1 live here: test_101 for the remote being tried and 101 once it is saved.
	 */
	static final String DIR = "/sdcard/7pm/1/";
	/**
	 * Appended from the playback thread and read by the test thread, hence synchronized.
	 */
	final List<byte[]> played = Collections.synchronizedList(new ArrayList<byte[]>());
	final ShadowAudioTrack.OnAudioDataWrittenListener out = (track, data, format) -> played.add(data);

	@Before
	public void setUp() throws Exception {
		AppRun.vendor();
		// Reports external storage as mounted so the app writes its wave files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SharedPreferencesHelper.setServer(RuntimeEnvironment.getApplication(), URLData.rooturl_en);
		// Runs before the listener is added, because clean removes it; the reverse order would
		// leave nothing recording.
		clean();
		ShadowAudioTrack.addAudioDataListener(out);
	}

	@After
	public void clean() {
		ShadowAudioTrack.removeAudioDataListener(out);
		for (String f : new String[] { "101", "101.w", "test_101", "test_101.w" }) {
			AppRun.delete(new File(DIR + f));
		}
		// prune stops at the first directory that still holds anything.
		prune(DIR);
	}

	@Test
	public void triedRemoteSendsItsPowerKeyAndTheConfirmedOneIsSavedForControlAndFavourites() throws Exception {
		MatchModel match = open("1", "Changhong");
		// Two blank items lead and one trails the real entries: remotes 1 and 2 and the manual
		// entry.
		assertEquals(Arrays.asList("", "", "1", "2", match.getString(R.string.manual), ""), items(match));
		// Trying the remote under the marker sends its power key, 1100, from the trial directory.
		match.findViewById(R.id.button1).performClick();
		assertTrue(AppRun.runUntil(() -> played.size() == 1, 5000));
		assertArrayEquals(pcm(DIR + "test_101/1100.wav"), played.get(0));
		assertEquals(match.getString(R.string.tvresponse), ((TextView) match.findViewById(R.id.textView1)).getText());
		View done = match.findViewById(R.id.button2);
		assertEquals(View.VISIBLE, done.getVisibility());
		done.performClick();
		// Saving completes asynchronously, so this polls until the screen finishes.
		assertTrue(AppRun.runUntil(match::isFinishing, 5000));
		Intent next = shadowOf(match).getNextStartedActivity();
		assertEquals(ControlActivity.class.getName(), next.getComponent().getClassName());
		List<Model> models = new ModelService(match).getModels();
		assertEquals(1, models.size());
		Model model = models.get(0);
		// The saved model points at the 101 directory, not at test_101.
		assertEquals(101, model.getRemoteid());
		assertEquals(1, model.getDeviceid());
		assertEquals(DIR + "101/", model.getPath());
		// The name is the brand, the TV label string and number 0.
		assertEquals("Changhong" + match.getString(R.string.dianshiji) + "0", model.getModelname());

		ControlActivity control = Robolectric.buildActivity(ControlActivity.class, next).setup().get();
		control.findViewById(R.id.voladd).performClick();
		assertTrue(AppRun.runUntil(() -> played.size() == 2, 5000));
		// Volume up sends 1105 from the saved directory.
		assertArrayEquals(pcm(DIR + "101/1105.wav"), played.get(1));
		// FavCHActivity finds the waves by device and remote, where MatchModel put them.
		new CHService(control).saveCH("3", 1, 101, model.getPid(), 0);
		Intent fav = new Intent().putExtra("deviceid", 1).putExtra("remoteid", 101).putExtra("modelid", model.getPid());
		FavCHActivity favs = Robolectric.buildActivity(FavCHActivity.class, fav).setup().get();
		favs.findViewById(R.id.img1).performClick();
		assertTrue(AppRun.runUntil(() -> played.size() == 3, 5000));
		assertArrayEquals(pcm(DIR + "101/1203.wav"), played.get(2));
	}

	@Test
	public void remoteTheServerNoLongerKnowsShowsTheNetworkWarning() throws Exception {
		MatchModel match = open("1", "Changhong");
		// A second stand-in that holds no remotes answers the download.
		File data = Files.createTempDirectory("vendor").toFile();
		Files.writeString(new File(data, "version.txt").toPath(), "1.0.0\n");
		Files.writeString(new File(data, "remotes.txt").toPath(), "");
		// The data directory is passed through a system property that is set only around start.
		System.setProperty("vendor.data", data.getPath());
		// Port 0 lets the system choose a free port, which port() reads back.
		VendorServer empty = VendorServer.start(0);
		System.clearProperty("vendor.data");
		String port = System.getProperty("http.proxyPort");
		// Pointing the proxy port at the empty server sends the app's download there; the old
		// value is put back in finally.
		System.setProperty("http.proxyPort", String.valueOf(empty.port()));
		try {
			match.findViewById(R.id.button1).performClick();
			// Waits until the progress dialog has given way to the next dialog.
			AppRun.runUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 5000);
		} finally {
			System.setProperty("http.proxyPort", port);
			empty.stop();
			AppRun.delete(data);
		}
		assertEquals(match.getString(R.string.networkerror),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The done button stays hidden and nothing was sent.
		assertEquals(View.INVISIBLE, match.findViewById(R.id.button2).getVisibility());
		assertTrue(played.isEmpty());
	}

	@Test
	public void closedPickerStopsPollingItsPosition() throws Exception {
		// A snapshot of live threads, so the picker's timer thread can be told apart from existing
		// ones.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<MatchModel> screen = Robolectric.buildActivity(MatchModel.class,
				new Intent().putExtra("brandid", "8").putExtra("deviceid", 1)).setup();
		Thread poll = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).findFirst().get();
		screen.destroy();
		// Gives the thread 2 s to end once the screen is destroyed.
		poll.join(2000);
		assertFalse(poll.isAlive());
	}

	@Test
	public void manualEntryOpensLearningAndBackReturnsToTheBrands() throws Exception {
		MatchModel match = open("8", "Toshiba");
		// A brand with no remotes shows only the manual entry between the blanks.
		assertEquals(Arrays.asList("", "", match.getString(R.string.manual), ""), items(match));
		// With only the manual entry under the marker, trying opens the add-model form.
		match.findViewById(R.id.button1).performClick();
		assertEquals(AddModelActivity.class.getName(),
				shadowOf(match).getNextStartedActivity().getComponent().getClassName());
		match.findViewById(R.id.button_left).performClick();
		Intent back = shadowOf(match).getNextStartedActivity();
		assertEquals(BrandActivity.class.getName(), back.getComponent().getClassName());
		// Back returns to the brand list with type 1, the TV device.
		assertEquals(1, back.getIntExtra("type", -1));
		assertTrue(match.isFinishing());
	}

	/** Opens MatchModel as BrandActivity does for a TV brand and waits for its list to settle. */
	static MatchModel open(String brandid, String brandname) throws Exception {
		Intent intent = new Intent().putExtra("brandid", brandid).putExtra("brandname", brandname)
				.putExtra("deviceid", 1);
		MatchModel match = Robolectric.buildActivity(MatchModel.class, intent).setup().get();
		// The list fills once the remote data has loaded.
		assertTrue(AppRun.runUntil(() -> items(match).size() > 0, 5000));
		// The picker scrolls the first remote under its marker and reports it once it stops.
		AppRun.runUntil(() -> false, 1000);
		return match;
	}

	/** The labels of the picker's items as shown. */
	static List<String> items(Activity a) {
		ViewGroup line = (ViewGroup) a.findViewById(R.id.linelayout);
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < line.getChildCount(); i++) {
			View item = line.getChildAt(i);
			// An item is either a TextView itself or holds one with id textview.
			TextView text = item instanceof TextView ? (TextView) item : (TextView) item.findViewById(R.id.textview);
			items.add(text.getText().toString());
		}
		return items;
	}

	/** The PCM of a wave the app wrote: what MediaPlayerUtil sends to the audio output. */
	static byte[] pcm(String wav) throws Exception {
		byte[] all = Files.readAllBytes(new File(wav).toPath());
		// Skips the 44-byte canonical wave header.
		return Arrays.copyOfRange(all, 44, all.length);
	}

	/** Removes dir and its parents while they are empty. */
	static void prune(String dir) {
		// File.delete fails on a non-empty directory, which ends the loop; reaching the root's
		// null parent ends it otherwise.
		for (File d = new File(dir); d != null && d.delete(); d = d.getParentFile()) {
		}
	}

}
