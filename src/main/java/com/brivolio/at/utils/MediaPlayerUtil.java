/*
 * Queues wave-file playback on one shared background executor, and separately sets the music
 * stream to full volume. play strips the fixed header from the file, reads the remaining PCM into
 * memory and passes it to MyThread with a Handler on the main looper. A file that cannot be opened
 * or read is logged and skipped, and the queue continues with the next file.
 */
package com.brivolio.at.utils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.brivolio.at.wav.MyThread;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends keys through the headset jack. Each play reads a wave written by IRWave and hands its PCM
 * to MyThread on one background thread, so keys sent in a row play one after another.
 */
public class MediaPlayerUtil {

	private static final String TAG = "MediaPlayerUtil";
	// IRWave.writeWavaHeader puts 44 bytes before the PCM
	private static final int HEADER_SIZE = 44;
	private static final ExecutorService player = Executors.newSingleThreadExecutor();

	/**
	 * Returns at once; a missing or unreadable file plays nothing.
	 */
	public static void play(final String wavPath) {
		player.execute(new Runnable() {
			@Override
			public void run() {
				byte[] pcm;
				try {
					RandomAccessFile raf = new RandomAccessFile(wavPath, "r");
					// A file of exactly 44 bytes gives an empty PCM array.
					pcm = new byte[(int) raf.length() - HEADER_SIZE];
					raf.seek(HEADER_SIZE);
					raf.readFully(pcm);
					raf.close();
				} catch (IOException e) {
					XLog.e(TAG, "cannot read " + wavPath);
					return;
				}
				// run is called here on the executor's only thread, so this play's call returns
				// before the next queued play begins.
				new MyThread(pcm, new Handler(Looper.getMainLooper())).run();
			}
		});
	}

	public static void setMaxVolume(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Flags 0 sets the level without any extra behaviour such as showing the volume UI.
		am.setStreamVolume(AudioManager.STREAM_MUSIC,
				am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
	}
}
