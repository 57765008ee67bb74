package com.brivolio.at.utils;

import static org.junit.Assert.assertEquals;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device-type check over the headset jack. A stand-in device hears what the phone plays
 * (AudioTrack) and answers on the phone's audio input (AudioRecord).
 */
@RunWith(RobolectricTestRunner.class)
public class CommunicationUtilTest {
	private final BlockingQueue<Message> handled = new LinkedBlockingQueue<Message>();
	private final HandlerThread looper = new HandlerThread("answers");
	private ShadowAudioTrack.OnAudioDataWrittenListener device;
	private volatile String heard;
	private volatile AudioTrack player;

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(device);
		ShadowAudioRecord.clearSource();
		looper.quit();
	}

	@Test
	public void checkReportsWhetherTheDeviceAnswersTheQuery() throws Exception {
		looper.start();
		assertEquals(1, check(query -> query));
		assertEquals("1010", heard);
		assertEquals(0, check(query -> "1000"));
		assertEquals(2, check(null));
		// An answer cut short after two of its four bits counts as none.
		assertEquals(2, check(query -> "10"));
	}

	/** Runs one check; the device answers the bits it heard through answer, or stays silent. */
	private int check(final UnaryOperator<String> answer) throws Exception {
		ShadowAudioTrack.removeAudioDataListener(device);
		device = (track, data, format) -> {
			player = track;
			heard = bits(data);
			ShadowAudioRecord.setSource(new Input(answer == null ? new short[0] : wave(answer.apply(heard))));
		};
		ShadowAudioTrack.addAudioDataListener(device);
		Handler handler = new Handler(looper.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handled.add(Message.obtain(msg));
			}
		};
		CommunicationUtil.checkDeviceType(handler, RuntimeEnvironment.getApplication());
		Message msg = handled.poll(10, TimeUnit.SECONDS);
		assertEquals(1, msg.what);
		assertEquals(AudioTrack.STATE_UNINITIALIZED, player.getState()); // released
		return (Integer) msg.obj;
	}

	/** The phone's bits: 16-bit mono bursts, a long one (4.5 ms) for 1, a short one for 0. */
	private static String bits(byte[] pcm) {
		StringBuilder sb = new StringBuilder();
		int run = 0;
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			short s = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
			if (s != 0) {
				run++;
			} else if (run > 0) {
				sb.append(run > 150 ? '1' : '0');
				run = 0;
			}
		}
		return sb.toString();
	}

	/** The device's answer: a 10 ms slot per bit, opening with 12 carrier cycles for 1, 7 for 0. */
	private static short[] wave(String bits) {
		short[] w = new short[441 * (bits.length() + 2)];
		for (int b = 0; b < bits.length(); b++) {
			int cycles = bits.charAt(b) == '1' ? 12 : 7;
			for (int i = 0; i < cycles * 14; i++) {
				w[441 * (b + 1) + i] = (short) (i % 14 < 7 ? -20000 : 20000);
			}
		}
		return w;
	}

	/** The audio input, delivered at the real sample rate, then silence. */
	private static class Input implements ShadowAudioRecord.AudioRecordSource {
		private final short[] samples;
		private int pos;

		Input(short[] samples) {
			this.samples = samples;
		}

		@Override
		public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
			for (int i = 0; i < size; i++, pos++) {
				buf[offset + i] = pos < samples.length ? samples[pos] : 0;
			}
			try {
				Thread.sleep(Math.max(1, size * 1000L / 44100));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return size;
		}
	}
}
