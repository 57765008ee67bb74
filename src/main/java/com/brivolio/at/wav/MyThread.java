package com.brivolio.at.wav;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

import com.brivolio.at.utils.XLog;

/**
 * Plays one buffer of stereo 16-bit 44100 Hz PCM, the format IRWave writes, then tells mHandler.
 */
public class MyThread implements Runnable {
	
	byte[] data;
	private AudioTrack audioTrack;
	Handler mHandler;
	final int EVENT_PLAY_OVER = 0x100;
	private int sampleRate = 44100;  
	private int bufSize;
	
	public MyThread(byte[] data, Handler handler) {
		this.data = data;
		this.mHandler = handler;
		
		bufSize = AudioTrack.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate, AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, bufSize,
                AudioTrack.MODE_STREAM);//构造AudioTrack
		// Playback starts here; run only feeds data.
		audioTrack.play();
	}
	
	@Override
	public void run() {
		XLog.i("MyThread", "run..");
		if(data != null && data.length>0){
			// A stream-mode write blocks until all data is queued, and release drops what is still
			// buffered, so the buffer's length is waited for first. An instance plays once. Empty
			// data sends no message and leaves the track unreleased.
			audioTrack.write(data, 0, data.length);
			try {
				Thread.sleep(bufSize * 1000L / (sampleRate * 4)); // 4 bytes a stereo frame
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			audioTrack.release();
			Message msg = Message.obtain(mHandler, EVENT_PLAY_OVER);
			mHandler.sendMessage(msg);
		}
	}

}
