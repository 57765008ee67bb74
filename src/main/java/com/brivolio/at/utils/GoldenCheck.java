package com.brivolio.at.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Probes the device on the headset jack with CommunicationUtil's protocol: plays the query 1010
 * (mono 16-bit 44100 Hz, 80 ms of silence, then per bit a 2 kHz burst of 4.5 ms for 1 or 2.5 ms
 * for 0 in a 10 ms slot) and reads at most 22050 input samples (0.5 s). The device answers with the
 * frame 1010: from the first sample above 6000 in magnitude, each 441-sample window is one bit, 1
 * with 10 to 15 rising edges (a sample below 0, then one above 2000), 0 with 6 to 9, others none.
 * Sends what 0 when the first four bits are 1010, else what 1.
 */
public class GoldenCheck {

	private static final String TAG = "GoldenCheck";
	private static final String QUERY = "1010";
	private static final int SAMPLE_RATE = 44100;
	private static final int WINDOW = 441;
	private volatile Thread probe;

	public void begin(final Handler handler) {
		probe = new Thread() {
			@Override
			public void run() {
				int silence = (int) (SAMPLE_RATE * 0.08);
				int slot = (int) (SAMPLE_RATE * 0.0045) + (int) (SAMPLE_RATE * 0.0055);
				ByteBuffer query = ByteBuffer.allocate(2 * (silence + slot * QUERY.length()))
						.order(ByteOrder.LITTLE_ENDIAN);
				query.position(2 * silence);
				for (char bit : QUERY.toCharArray()) {
					int burst = (int) (SAMPLE_RATE * (bit == '1' ? 0.0045 : 0.0025));
					for (int i = 0; i < burst; i++) {
						query.putShort((short) (32767 * Math.cos(2 * Math.PI * i / 22)));
					}
					query.position(query.position() + 2 * (slot - burst));
				}
				byte[] data = query.array();
				AudioTrack player = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
						AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
						data.length, AudioTrack.MODE_STREAM);
				int bufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
				AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
				short[] buffer = new short[bufSize / 2];
				player.play();
				player.write(data, 0, data.length);
				recorder.startRecording();

				StringBuilder bits = new StringBuilder();
				int total = 0;
				int start = -1;
				int edges = 0;
				boolean low = false;
				while (probe == this && total < SAMPLE_RATE / 2 && bits.length() < QUERY.length()) {
					int read = recorder.read(buffer, 0, buffer.length);
					if (read <= 0) {
						break;
					}
					for (int i = 0; i < read && bits.length() < QUERY.length(); i++, total++) {
						if (start < 0) {
							if (Math.abs(buffer[i]) <= 6000) {
								continue;
							}
							start = total;
						}
						if (buffer[i] < 0) {
							low = true;
						} else if (low && buffer[i] > 2000) {
							low = false;
							edges++;
						}
						if ((total - start + 1) % WINDOW == 0) {
							if (edges >= 10 && edges <= 15) {
								bits.append('1');
							} else if (edges >= 6 && edges <= 9) {
								bits.append('0');
							}
							edges = 0;
						}
					}
				}
				recorder.stop();
				recorder.release();
				player.release();
				XLog.d(TAG, "answer = " + bits);
				synchronized (GoldenCheck.this) {
					if (probe == this) {
						handler.sendEmptyMessage(QUERY.contentEquals(bits) ? 0 : 1);
					}
				}
			}
		};
		probe.start();
	}

	/**
	 * Stops a probe still running; it sends nothing.
	 */
	public synchronized void destroy() {
		probe = null;
	}
}
