/*
 * Tests FavWarnActivity and FavCHActivity, which show and send the favourite channels CHService
 * holds for one model. setUp builds the Samsung TV model and records channels 12 and 5, crediting
 * 12 with 60000 of watch time. It also keeps the deviceid, remoteid and modelid extras both
 * screens read. clean() runs before and after each test to drop the audio listener and the model's
 * folders. A sent channel is checked against captured AudioTrack buffers, one wave per digit:
 * channel 12 plays 1201.wav, then 1202.wav.
 */
package com.brivolio.at.ui;

import static com.brivolio.at.ui.ControlActivityTest.TV;
import static com.brivolio.at.ui.MatchModelTest.pcm;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivolio.at.AppRun;
import com.brivolio.at.db.CHService;
import com.brivolio.at.db.ModelService;
import com.brivolio.at.entity.Model;
import com.brivolio.at.utils.SharedPreferencesHelper;
import com.galnotor.at.ui.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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

/** The first-time hint, then the favourite channels of a saved model. */
@RunWith(RobolectricTestRunner.class)
public class FavCHActivityTest {
	final Context context = RuntimeEnvironment.getApplication();
	final List<byte[]> played = Collections.synchronizedList(new ArrayList<byte[]>());
	final ShadowAudioTrack.OnAudioDataWrittenListener out = (track, data, format) -> played.add(data);
	/**
	 * Extras naming device 1, remote 105 and the TV's pid, shared by the screens under test.
	 */
	Intent extras;

	@Before
	public void setUp() throws Exception {
		// Cleaning first clears leftovers from an aborted earlier run.
		clean();
		ShadowAudioTrack.addAudioDataListener(out);
		Model tv = ControlActivityTest.model(context, 1, 105, "Samsung TV");
		// As ControlActivity records 12, then 5: the channel left is credited its watch time.
		CHService chs = new CHService(context);
		chs.saveCH("12", 1, 105, tv.getPid(), 0);
		chs.updateCHwatchtime("12", 60000, 1);
		chs.saveCH("5", 1, 105, tv.getPid(), 0);
		extras = new Intent().putExtra("deviceid", 1).putExtra("remoteid", 105).putExtra("modelid", tv.getPid());
	}

	@After
	public void clean() {
		ShadowAudioTrack.removeAudioDataListener(out);
		AppRun.delete(new File(TV));
		AppRun.delete(new File("/sdcard/7pm/1/105.w"));
		MatchModelTest.prune("/sdcard/7pm/1");
	}

	@Test
	public void hintLeadsToTheListWhereATapSendsTheChannelsDigitsInOrder() throws Exception {
		FavWarnActivity hint = Robolectric.buildActivity(FavWarnActivity.class, extras).setup().get();
		// Opening the hint alone stores "1", the value that makes ControlActivity skip the hint
		// next time.
		assertEquals("1", SharedPreferencesHelper.getFav(hint));
		hint.findViewById(R.id.button_right).performClick();
		Intent next = shadowOf(hint).getNextStartedActivity();
		assertTrue(hint.isFinishing());
		FavCHActivity favs = Robolectric.buildActivity(FavCHActivity.class, next).setup().get();
		// Three slots with two saved channels: 12, then 5, then an empty third.
		assertEquals(Arrays.asList("12", "5", ""), Arrays.asList(text(favs, R.id.img1), text(favs, R.id.img2),
				text(favs, R.id.img3)));
		favs.findViewById(R.id.img1).performClick();
		assertTrue(AppRun.runUntil(() -> played.size() == 2, 5000));
		assertArrayEquals(pcm(TV + "1201.wav"), played.get(0));
		assertArrayEquals(pcm(TV + "1202.wav"), played.get(1));
	}

	@Test
	public void aLearnedRemotesFavouriteIsSentFromItsLearnFolder() throws Exception {
		File dir = new File("/sdcard/7pm/learn/RC-7");
		// When the result is not null it is deleted in finally instead of dir, so the folders this
		// test made are what gets removed.
		File created = AppRun.topmostMissing(dir);
		try {
			dir.mkdirs();
			// As ModelLearnActivity saves a learned remote: remote id 1234, its waves in its learn folder.
			Files.copy(new File(TV, "1202.wav").toPath(), new File(dir, "1201.wav").toPath());
			Files.copy(new File(TV, "1201.wav").toPath(), new File(dir, "1202.wav").toPath());
			Model learned = new Model();
			learned.setRemoteid(1234);
			learned.setModelname("AcmeTV1");
			learned.setPath(dir.getPath() + "/");
			new ModelService(context).saveModel(learned, 1);
			int pid = new ModelService(context).getModels().get(0).getPid();
			// Channel 12 is saved under the learned remote 1234 and its pid.
			new CHService(context).saveCH("12", 1, 1234, pid, 0);
			Intent intent = new Intent().putExtra("deviceid", 1).putExtra("remoteid", 1234).putExtra("modelid", pid);
			FavCHActivity favs = Robolectric.buildActivity(FavCHActivity.class, intent).setup().get();
			favs.findViewById(R.id.img1).performClick();
			assertTrue(AppRun.runUntil(() -> played.size() == 2, 5000));
			assertArrayEquals(pcm(dir + "/1201.wav"), played.get(0));
			assertArrayEquals(pcm(dir + "/1202.wav"), played.get(1));
		} finally {
			AppRun.delete(created != null ? created : dir);
		}
	}

	@Test
	public void longPressEditsAChannelRefusingEmptyAndDuplicates() throws Exception {
		FavCHActivity favs = Robolectric.buildActivity(FavCHActivity.class, extras).setup().get();
		// A long press shows the edit field holding the slot's current channel.
		favs.findViewById(R.id.img1).performLongClick();
		EditText edit = (EditText) favs.findViewById(R.id.edit1);
		assertEquals(View.VISIBLE, edit.getVisibility());
		assertEquals("12", edit.getText().toString());
		// Each entry pairs typed text with the string-resource name of the expected refusal, or
		// null when accepted: blank is refused, 5 duplicates the other favourite, 21 is accepted.
		for (String[] typed : new String[][] { { " ", "chnotempty" }, { "5", "chexist" }, { "21", null } }) {
			edit.setText(typed[0]);
			long t = SystemClock.uptimeMillis();
			// A touch on the screen commits the edit.
			favs.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
			if (typed[1] != null) {
				// The refusal text is looked up by resource name, so the dialog message can be
				// compared with it.
				int id = favs.getResources().getIdentifier(typed[1], "string", favs.getPackageName());
				assertEquals(favs.getString(id), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
				assertEquals(View.VISIBLE, edit.getVisibility());
			}
		}
		assertEquals(View.INVISIBLE, edit.getVisibility());
		assertEquals("21", text(favs, R.id.img1));
		// The stored list has 21 in place of 12, keeping its position ahead of 5.
		assertEquals(Arrays.asList("21", "5"), new CHService(favs).getfavch(1, 105, extras.getIntExtra("modelid", 0)));
	}

	@Test
	public void eachShakeSendsTheNextFavourite() throws Exception {
		// The controller is kept so the screen can be paused and resumed.
		ActivityController<FavCHActivity> screen = Robolectric.buildActivity(FavCHActivity.class, extras).setup();
		FavCHActivity favs = screen.get();
		// Covered by another screen, it ignores shakes.
		screen.pause();
		ControlActivityTest.shake(favs, 20);
		// A pause of 1.5 s shows the covered screen sent nothing.
		AppRun.runUntil(() -> false, 1500);
		assertEquals(0, played.size());
		screen.resume();
		ControlActivityTest.shake(favs, 20);
		// The first shake sends favourite 12, two buffers, the second being 1202.wav.
		assertTrue(AppRun.runUntil(() -> played.size() == 2, 5000));
		assertArrayEquals(pcm(TV + "1202.wav"), played.get(1));
		// A shake vibrates for 1000 ms.
		assertEquals(1000, shadowOf((Vibrator) favs.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// Shakes count again after three seconds.
		Thread.sleep(3100);
		ControlActivityTest.shake(favs, 20);
		assertTrue(AppRun.runUntil(() -> played.size() == 3, 5000));
		// The next shake sends favourite 5, a single buffer.
		assertArrayEquals(pcm(TV + "1205.wav"), played.get(2));
	}

	static String text(FavCHActivity favs, int id) {
		return ((TextView) favs.findViewById(id)).getText().toString();
	}
}
