/*
 * Drives the add-model form and the key-learning screen end to end. It feeds the learner a
 * synthetic remote through the Robolectric audio-record shadow, then checks the files and database
 * rows that learning leaves behind. setUp installs a source that carries pulses built from the
 * frame field on read index 1 only; every other read is silent. learnKey resets the read counter,
 * so each learning attempt meets that same burst. Learned keys land under dir as a .wav and a .w
 * record per code, and done gathers the records into CommandKey.w.
 */
package com.brivolio.at.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivolio.at.AppRun;
import com.brivolio.at.db.FlowService;
import com.brivolio.at.db.ModelService;
import com.brivolio.at.entity.Model;
import com.galnotor.at.ui.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

/** The form, then keys learned from the audio input, saved as a model. */
@RunWith(RobolectricTestRunner.class)
public class LearnTest {
	private final File dir = new File("/sdcard/7pm/learn/RC-9");
	/**
	 * Taken when the instance is built, before any test writes. tearDown then deletes this highest
	 * newly made directory, or only dir when it is null.
	 */
	private final File created = AppRun.topmostMissing(dir);
	/**
	 * Counts reads from the audio input. Only read index 1 carries the burst, and the noise test
	 * uses the count to see that the learner keeps listening.
	 */
	private final AtomicInteger reads = new AtomicInteger();
	private final AtomicInteger played = new AtomicInteger();
	// the remote's frame: mark and space lengths in samples
	private volatile int[] frame = { 40, 20, 15, 15, 15, 300 };
	/**
	 * Attached only around the test click, so learning itself adds nothing to played.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener emitter = (track, data, format) -> played.addAndGet(data.length);

	@Before
	public void setUp() {
		// The source is called on the learner's reading thread, which is why the counters are
		// atomic and frame is volatile.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
				// A quiet read, then the remote's frames (marks high, spaces low), then quiet.
				boolean burst = reads.getAndIncrement() == 1;
				// Read once per call, so a swap of frame by the test thread cannot mix two
				// patterns inside one buffer.
				int[] frame = LearnTest.this.frame;
				// at counts samples into the current segment and p picks the segment; both restart
				// at zero on every read. With the default frame, one cycle is 40+20+15+15+15+300 =
				// 405 samples, repeated until size is filled.
				for (int i = 0, at = 0, p = 0; i < size; i++, at++) {
					if (at == frame[p]) {
						at = 0;
						p = (p + 1) % frame.length;
					}
					// Even segments are marks at +16000 and odd ones are spaces at -16000.
					buf[offset + i] = (short) (burst ? (p % 2 == 0 ? 16000 : -16000) : 0);
				}
				return size;
			}
		});
	}

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
		ShadowAudioTrack.removeAudioDataListener(emitter);
		AppRun.delete(created != null ? created : dir);
	}

	@Test
	public void formThenLearnedKeysBecomeAModel() throws Exception {
		AddModelActivity form = Robolectric.buildActivity(AddModelActivity.class).setup().get();
		// An empty form is refused with a dialog for the first missing field, brand before model.
		form.findViewById(R.id.bt_ok).performClick();
		assertEquals(form.getString(R.string.brand_warn_info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		((EditText) form.findViewById(R.id.et_brand)).setText("Acme");
		form.findViewById(R.id.bt_ok).performClick();
		assertEquals(form.getString(R.string.model_warn_info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		((EditText) form.findViewById(R.id.et_model)).setText("RC-9");
		((Spinner) form.findViewById(R.id.spinner_device)).setSelection(2);
		// Runs the spinner's pending selection callback before OK, so the chosen device is what
		// the form sends.
		shadowOf(Looper.getMainLooper()).idle();
		form.findViewById(R.id.bt_ok).performClick();
		Intent next = shadowOf(form).getNextStartedActivity();
		assertEquals(ModelLearnActivity.class.getName(), next.getComponent().getClassName());
		// Spinner position 2 arrives as device id 3.
		assertEquals(3, next.getIntExtra("deviceid", 0));
		assertEquals("Acme", next.getStringExtra("brand"));
		assertTrue(form.isFinishing());

		// The form's intent is passed on as is, so brand, model and device reach the learner
		// exactly as sent.
		ModelLearnActivity learn = Robolectric.buildActivity(ModelLearnActivity.class, next).setup().get();
		TextView count = learn.findViewById(R.id.tv_count);
		TextView key = learn.findViewById(R.id.bt_learn);
		// Nothing learned yet: test and done refuse, last stays on the first key.
		learn.findViewById(R.id.bt_test).performClick();
		assertEquals(learn.getString(R.string.file_not_exit), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		learn.findViewById(R.id.bt_done).performClick();
		assertEquals(learn.getString(R.string.file_not_exit), ShadowToast.getTextOfLatestToast());
		learn.findViewById(R.id.bt_last).performClick();
		// There are 19 keys, and going back from the first key does not wrap to the last.
		assertEquals("1/19", count.getText().toString());
		assertEquals("Menu", key.getText().toString());

		byte[] menu = learnKey(learn, "1312");
		// Two frames' pulses in 10 us units (the first mark is one sample short: it sets the level).
		ByteBuffer record = ByteBuffer.wrap(menu);
		// A record starts with the four ASCII characters of the key code.
		assertEquals("1312", new String(menu, 0, 4, "US-ASCII"));
		// ByteBuffer reads big-endian, so reversing the bytes gives the little-endian count at
		// offset 4: 12 pulses, two frames of six.
		assertEquals(12, Integer.reverseBytes(record.getInt(4)));
		int[] pulses = { 88, 45, 34, 34, 34, 680, 90, 45, 34, 34, 34, 680 };
		for (int i = 0; i < pulses.length; i++) {
			// Each pulse is a 16-bit value from offset 8, XORed with the constant and masked to
			// stay unsigned. The second frame's 90, 45, 34, 34, 34, 680 follow the frame's 40, 20,
			// 15, 15, 15, 300 samples in order.
			assertEquals(pulses[i], (record.getShort(8 + 2 * i) ^ 20642) & 0xFFFF);
		}
		learn.findViewById(R.id.bt_next).performClick();
		assertEquals("2/19", count.getText().toString());
		assertEquals("On/Off", key.getText().toString());
		byte[] power = learnKey(learn, "1100");

		ShadowAudioTrack.addAudioDataListener(emitter);
		// Test plays the key on screen, the last one learned.
		learn.findViewById(R.id.bt_test).performClick();
		assertTrue(AppRun.runUntil(() -> played.get() > 0, 3000));
		// A canonical wave header is 44 bytes, so the track receives exactly the sample data of
		// 1100.wav.
		assertEquals(new File(dir, "1100.wav").length() - 44, played.get());

		Intent control = done(learn);
		assertEquals(ControlActivity.class.getName(), control.getComponent().getClassName());
		assertEquals(3, control.getIntExtra("deviceid", 0));
		// The learned records, back to back, in the order learned.
		ByteArrayOutputStream both = new ByteArrayOutputStream();
		both.write(menu);
		both.write(power);
		// CommandKey.w has no header of its own, only the records in learned order.
		assertArrayEquals(both.toByteArray(), Files.readAllBytes(new File(dir, "CommandKey.w").toPath()));
		List<Model> models = new ModelService(learn).getModels(3);
		assertEquals(1, models.size());
		// The name is the brand, the device label and a number, here 0 for the first model of
		// device 3.
		assertEquals("AcmeDVD0", models.get(0).getModelname());
		assertEquals(dir.getPath() + "/", models.get(0).getPath());
	}

	@Test
	public void relearnedKeyIsStoredOnceAndAFreedNumberNamesTheModel() throws Exception {
		// Stores a deleted flow (5, 1) before learning; the model saved afterwards is named with 5
		// instead of 0.
		new FlowService(RuntimeEnvironment.getApplication()).saveDeleteFlow(5, 1);
		Intent intent = new Intent().putExtra("deviceid", 1).putExtra("area", 0).putExtra("brand", "Acme").putExtra("model", "RC-9");
		ModelLearnActivity learn = Robolectric.buildActivity(ModelLearnActivity.class, intent).setup().get();
		learnKey(learn, "1315");
		// Learning the same code twice keeps only the second record, so the file equals menu
		// alone.
		byte[] menu = learnKey(learn, "1315");
		done(learn);
		assertArrayEquals(menu, Files.readAllBytes(new File(dir, "CommandKey.w").toPath()));
		assertEquals("AcmeTV5", new ModelService(learn).getModels(1).get(0).getModelname());
	}

	@Test
	public void learningAgainAfterANoiseAndLeavingStillWorks() throws Exception {
		Intent intent = new Intent().putExtra("deviceid", 1).putExtra("brand", "Acme").putExtra("model", "RC-9");
		ActivityController<ModelLearnActivity> screen = Robolectric.buildActivity(ModelLearnActivity.class, intent).setup();
		// A burst with no gaps decodes to nothing; the learner listens on until the user leaves.
		frame = new int[] { 20, 20 };
		// Clicks learn directly rather than through learnKey, so reads is not reset and keeps
		// rising past the burst.
		screen.get().findViewById(R.id.bt_learn).performClick();
		// More than five reads shows the learner kept reading after the burst failed to decode.
		assertTrue(AppRun.runUntil(() -> reads.get() > 5, 3000));
		screen.pause().stop();
		// Gives the reading thread time to react to the pause before the screen returns.
		AppRun.runUntil(() -> false, 500);
		screen.start().resume();
		// The real frame is restored before relearning, which must still succeed on the same
		// activity.
		frame = new int[] { 40, 20, 15, 15, 15, 300 };
		learnKey(screen.get(), "1315");
	}

	/**
	 * Saving happens off the main thread, so done polls for up to 3 s until an activity is queued,
	 * then takes it off the queue.
	 */
	private static Intent done(ModelLearnActivity learn) throws Exception {
		learn.findViewById(R.id.bt_done).performClick();
		assertTrue(AppRun.runUntil(() -> shadowOf(learn).peekNextStartedActivity() != null, 3000));
		return shadowOf(learn).getNextStartedActivity();
	}

	/** Learns the shown key from the audio input; returns its record. */
	private byte[] learnKey(ModelLearnActivity learn, String code) throws Exception {
		TextView status = learn.findViewById(R.id.tv_status);
		// Zeroing the counter makes the next read the silent one and the read after it the burst.
		reads.set(0);
		learn.findViewById(R.id.bt_learn).performClick();
		// The status switches to input synchronously on the click.
		assertEquals(learn.getString(R.string.status_input), status.getText().toString());
		assertTrue(AppRun.runUntil(() -> learn.getString(R.string.status_success).equals(status.getText().toString()), 5000));
		// More than the 44-byte header means samples were written.
		assertTrue(new File(dir, code + ".wav").length() > 44);
		return Files.readAllBytes(new File(dir, code + ".w").toPath());
	}


}
