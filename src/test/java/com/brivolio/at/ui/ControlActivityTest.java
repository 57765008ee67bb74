/*
 * Tests ControlActivity, the remote screen for saved models, and the CameraActivity its shake
 * opens. Every PCM buffer written to an AudioTrack is captured in played and compared with the
 * wave files that model() produces. model() downloads a remote's code file, converts it into waves
 * under /sdcard/7pm/<device>/<remote>/ and saves a Model row. clean() runs both before and after
 * each test, removing those folders and the audio listener. shake() and swipe() feed sensor and
 * touch events that drive the camera launch, page switching and renaming, while favourites are
 * checked through CHService.
 */
package com.brivolio.at.ui;

import static com.brivolio.at.ui.MatchModelTest.pcm;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.TextView;

import com.brivolio.at.AppRun;
import com.brivolio.at.db.CHService;
import com.brivolio.at.db.ModelService;
import com.brivolio.at.entity.Model;
import com.brivolio.at.entity.URLData;
import com.brivolio.at.utils.DownloadUtil;
import com.brivolio.at.utils.SharedPreferencesHelper;
import com.brivolio.at.wav.ParseConfig;
import com.galnotor.at.ui.R;

import java.io.File;
import java.time.Duration;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

/** The remote of the saved models, and the camera screen that its shake opens. */
@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {
	/**
	 * Wave folders that model() creates for device 1/remote 105 and device 3/remote 303; the
	 * trailing slash matches the path model() stores.
	 */
	static final String TV = "/sdcard/7pm/1/105/", DVD = "/sdcard/7pm/3/303/";
	final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Synchronized because buffers may be added off the test thread while the test reads the list.
	 */
	final List<byte[]> played = Collections.synchronizedList(new ArrayList<byte[]>());
	final ShadowAudioTrack.OnAudioDataWrittenListener out = (track, data, format) -> played.add(data);

	@Before
	public void setUp() throws Exception {
		// Cleaning first removes anything an aborted earlier run left behind.
		clean();
		ShadowAudioTrack.addAudioDataListener(out);
	}

	@After
	public void clean() {
		ShadowAudioTrack.removeAudioDataListener(out);
		for (String dir : new String[] { TV, DVD }) {
			AppRun.delete(new File(dir));
			// The regex turns "/sdcard/7pm/1/105/" into "/sdcard/7pm/1/105.w", the second path
			// model() passes to readConfig.
			AppRun.delete(new File(dir.replaceAll("/$", ".w")));
			// The parent, e.g. /sdcard/7pm/1, is handed to MatchModelTest.prune.
			MatchModelTest.prune(new File(dir).getParent());
		}
	}

	@Test
	public void volumeUpSendsTheModelsWaveAndAShakeOpensTheCameraThatSendsItOnce() throws Exception {
		model(context, 1, 105, "Samsung TV");
		ActivityController<ControlActivity> screen = Robolectric.buildActivity(ControlActivity.class).setup();
		ControlActivity control = screen.get();
		control.findViewById(R.id.voladd).performClick();
		assertTrue(AppRun.runUntil(() -> played.size() == 1, 5000));
		assertArrayEquals(pcm(TV + "1105.wav"), played.get(0));
		// A key press vibrates for 500 ms.
		assertEquals(500, shadowOf((Vibrator) control.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// Covered by another screen, it ignores shakes.
		screen.pause();
		shake(control, 20);
		assertNull(shadowOf(control).getNextStartedActivity());
		screen.resume();
		// A change of 10 opens nothing while 20 opens the camera, so the shake threshold lies
		// between them.
		shake(control, 10);
		assertNull(shadowOf(control).getNextStartedActivity());
		shake(control, 20);
		Intent camera = shadowOf(control).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		// The camera is given the wave of the last key sent.
		assertEquals(TV + "1105.wav", camera.getStringExtra("path"));

		CameraActivity preview = Robolectric.buildActivity(CameraActivity.class, camera).setup().get();
		SurfaceView view = (SurfaceView) preview.findViewById(R.id.CameraView);
		// The fake holder never calls surfaceCreated by itself, so each registered callback is
		// invoked by hand to make the preview surface exist.
		shadowOf(view).getFakeSurfaceHolder().getCallbacks()
				.forEach(c -> c.surfaceCreated(shadowOf(view).getFakeSurfaceHolder()));
		assertTrue(AppRun.runUntil(() -> played.size() == 2, 5000));
		// The camera screen resends exactly the same buffer.
		assertArrayEquals(played.get(0), played.get(1));
		preview.onBackPressed();
		assertTrue(preview.isFinishing());
		// After back, half a second passes with no third send.
		AppRun.runUntil(() -> false, 500);
		assertEquals(2, played.size());
	}

	@Test
	public void typedChannelIsSavedAfterThreeSecondsAndChannelUpAtOnceThenListedInFavourites() throws Exception {
		Model tv = model(context, 1, 105, "Samsung TV");
		ControlActivity control = Robolectric.buildActivity(ControlActivity.class).setup().get();
		CHService chs = new CHService(control);
		control.findViewById(R.id.no1).performClick();
		Thread.sleep(600);
		control.findViewById(R.id.no2).performClick();
		// Two seconds after the second digit nothing is saved yet. Channel 12 appears in the
		// following 3 s window.
		Thread.sleep(2000);
		assertEquals(0, chs.getfavch(1, 105, tv.getPid()).size());
		assertTrue(AppRun.runUntil(() -> chs.getfavch(1, 105, tv.getPid()).size() == 1, 3000));
		assertEquals("12", chs.getfavch(1, 105, tv.getPid()).get(0));
		// Channel up steps from the current channel and is saved at once; six stay listed.
		for (int i = 0; i < 6; i++) {
			// Each channel-up is saved at once, so the list is read right after the loop without
			// waiting.
			Thread.sleep(5);
			control.findViewById(R.id.chright).performClick();
		}
		List<String> favs = chs.getfavch(1, 105, tv.getPid());
		assertEquals(6, favs.size());
		// From 12, six presses give 13 to 18. With 12 that makes seven entries, yet six remain,
		// with 18 last.
		assertEquals("18", favs.get(5));
		// Eight buffers: two for the digits 1 and 2, then one per channel-up, the first being
		// 1109.wav.
		assertTrue(AppRun.runUntil(() -> played.size() == 8, 5000));
		assertArrayEquals(pcm(TV + "1201.wav"), played.get(0));
		assertArrayEquals(pcm(TV + "1202.wav"), played.get(1));
		assertArrayEquals(pcm(TV + "1109.wav"), played.get(2));

		// The nav popup's favourites: the hint the first time, the list after.
		for (Class<?> next : Arrays.asList(FavWarnActivity.class, FavCHActivity.class)) {
			control.findViewById(R.id.btn_nav).performClick();
			shadowOf(control.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_fav).performClick();
			Intent fav = shadowOf(control).getNextStartedActivity();
			assertEquals(next.getName(), fav.getComponent().getClassName());
			assertEquals(105, fav.getIntExtra("remoteid", 0));
			assertEquals(tv.getPid(), fav.getIntExtra("modelid", 0));
			SharedPreferencesHelper.setFav(control, "1");
		}
	}

	@Test
	public void channelTypedBeforeASwipeIsSavedForTheModelItWasSentTo() throws Exception {
		// Two models, so a swipe can move the screen from one page to the other.
		Model tv = model(context, 1, 105, "Samsung TV");
		Model dvd = model(context, 3, 303, "Samsung DVD");
		ControlActivity control = Robolectric.buildActivity(ControlActivity.class).setup().get();
		control.findViewById(R.id.no5).performClick();
		// Digit 5 was just sent, and this right-to-left drag from 400 to 50 switches to the TV
		// page before the delayed save runs.
		swipe(control, 400, 50);
		assertEquals("Samsung TV", ((TextView) control.findViewById(R.id.title_textview)).getText());
		CHService chs = new CHService(context);
		// The channel is stored under the DVD it was sent to, not the TV now shown.
		assertTrue(AppRun.runUntil(() -> chs.getfavch(3, 303, dvd.getPid()).size() == 1, 5000));
		assertEquals(0, chs.getfavch(1, 105, tv.getPid()).size());
	}

	@Test
	public void pagesFollowEachModelsTypeAndSwipeRenameDeleteAddAndHelp() throws Exception {
		Model tv = model(context, 1, 105, "Samsung TV");
		model(context, 3, 303, "Samsung DVD");
		SharedPreferencesHelper.setDeviceType(context, 0);
		new CHService(context).saveCH("7", 1, 105, tv.getPid(), 0);
		ControlActivity control = Robolectric.buildActivity(ControlActivity.class).setup().get();
		TextView title = (TextView) control.findViewById(R.id.title_textview);
		// With device type 0 stored, the screen opens on the DVD page.
		assertEquals("Samsung DVD", title.getText());
		control.findViewById(R.id.btn_play).performClick();
		assertTrue(AppRun.runUntil(() -> played.size() == 1, 5000));
		assertArrayEquals(pcm(DVD + "1307.wav"), played.get(0));
		swipe(control, 400, 50);
		assertEquals("Samsung TV", title.getText());
		// The TV page has no play button.
		assertNull(control.findViewById(R.id.btn_play));
		control.findViewById(R.id.voladd).performClick();
		assertTrue(AppRun.runUntil(() -> played.size() == 2, 5000));
		assertArrayEquals(pcm(TV + "1105.wav"), played.get(1));

		// Rename: a taken name is refused, a new one saved.
		EditText edit = (EditText) control.findViewById(R.id.title_edittext);
		for (String name : new String[] { "Samsung DVD", "Bedroom" }) {
			// Each pass taps the title to edit it, types a name and then touches the screen, which
			// commits the edit. The taken name comes first, the new name second.
			title.performClick();
			edit.setText(name);
			edit.requestFocus();
			swipe(control, 10, 10);
		}
		// The second name raised no dialog, so the latest dialog is still the refusal of the taken
		// name.
		assertEquals(control.getString(R.string.devicenameexists),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("Bedroom", title.getText());
		assertEquals("Bedroom", new ModelService(context).getModels(1).get(0).getModelname());

		control.findViewById(R.id.button_right).performClick();
		assertEquals(HelpActivity.class.getName(), shadowOf(control).getNextStartedActivity().getComponent().getClassName());
		// Delete the TV with its favourites; the DVD is left, then deleting it goes back to setup.
		for (String left : new String[] { "Samsung DVD", null }) {
			control.findViewById(R.id.btn_deletedevice).performClick();
			// -1 is DialogInterface.BUTTON_POSITIVE, the confirm button.
			ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
			// Runs the work the confirmation posted to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
			if (left != null) {
				assertEquals(left, ((TextView) control.findViewById(R.id.title_textview)).getText());
			}
		}
		assertEquals(0, new ModelService(context).getModels().size());
		// The channel 7 saved for the TV went with it.
		assertEquals(0, new CHService(context).getfavch(1, 105, tv.getPid()).size());
		assertEquals(NationActivity.class.getName(), shadowOf(control).getNextStartedActivity().getComponent().getClassName());
		assertTrue(control.isFinishing());

		model(context, 1, 105, "Samsung TV");
		control = Robolectric.buildActivity(ControlActivity.class).setup().get();
		control.findViewById(R.id.btn_adddevice).performClick();
		assertEquals(NationActivity.class.getName(), shadowOf(control).getNextStartedActivity().getComponent().getClassName());
	}

	/** A remote's code file from the stand-in, made into waves and saved as MatchModel does. */
	static Model model(Context context, int deviceid, int remoteid, String name) throws Exception {
		AppRun.vendor();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// No trailing slash here: ".w" is appended for readConfig, and the slash is added only to
		// the stored path.
		String dir = "/sdcard/7pm/" + deviceid + "/" + remoteid;
		assertEquals(0, DownloadUtil.download(URLData.rooturl_en + URLData.downloadurl + "?remoteid=" + remoteid,
				String.valueOf(remoteid), false, deviceid));
		ParseConfig.readConfig(dir, dir + ".w");
		Model model = new Model();
		model.setRemoteid(remoteid);
		model.setModelname(name);
		model.setPath(dir + "/");
		new ModelService(context).saveModel(model, deviceid);
		// Returns whichever row getModels() lists first.
		return new ModelService(context).getModels().get(0);
	}

	/** Two accelerometer readings 100 ms apart, the second moved by change m/s^2. */
	static void shake(Context context, float change) {
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		for (float x : new float[] { 0, change }) {
			// Advancing the clock before each reading gives the two events distinct timestamps.
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensor).setValues(new float[] { x, 0, 9.8f }).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
		}
	}

	/** A horizontal drag from x to x2 on the screen, as the activity's own touch handler gets it. */
	static void swipe(ControlActivity control, float x, float x2) {
		long t = SystemClock.uptimeMillis();
		control.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
		control.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x + x2) / 2, 300, 0));
		control.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, 300, 0));
	}
}
