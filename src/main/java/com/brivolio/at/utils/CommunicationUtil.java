/*
 * Exchanges a bit string with an external device through sound. The bits become bursts of a
 * roughly 2 kHz tone played at full music volume. The microphone then records for about 300 ms,
 * and the reply is decoded by counting tone cycles in 10 ms windows. checkDeviceType runs
 * writeAndRead on a new thread. writeAndRead builds PCM with setData (which uses getWave), plays
 * it, records, writes both played and recorded audio to external storage, and passes the recording
 * to anaysize. anaysize posts one message to the handler: 1 when the decoded bits equal the sent
 * string, 0 when they differ, 2 when no full reply was found. All audio settings are static
 * fields: 44100 Hz, mono, 16-bit.
 */
package com.brivolio.at.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CommunicationUtil {
	private final static String TAG = CommunicationUtil.class.getSimpleName();
	/**
	 * One 10 ms window is 441 samples at this rate, the window anaysize uses. The 2000 Hz carrier
	 * gives 44100/2000 = 22 samples per cycle under integer division, so the tone actually played
	 * is about 2004.5 Hz.
	 */
	private static int sampleRate = 44100; // 44100
	private static int channel = 1; // 1
	private static int bitsPerSample = 16; // 16

	// protocol's params
	private static int CARRIER_FREQ = 2000; // carrier frequency=2k
	private static double TimePerByte = 0.01; // delta between data byte and
												// start byte,10ms
	private static double oneHigh = 0.0045; // high duration of data byte is 1
	private static double oneLow = 0.0055; // low duration of data byte is 1
	private static double zeroHigh = 0.0025; // high duration of data byte is 0
	private static double zeroLow = 0.0075; // low duration of data byte is 0
	
	// 线程分析得到的结果帧的状态
	private final static int FRAME_STATE_SYNCED = 1;
	/**
	 * anaysize moves from SYNCED (no reply seen) to TYPE (collecting bits) to DONE (as many bits
	 * as were sent).
	 */
	private final static int FRAME_STATE_DONE = 2;
	private final static int FRAME_STATE_TYPE = 3;
	// do not change the message number
	private final static int MESSAGE_RESPONSE = 1;

	/**
	 * check device type 
	 * @param handler
	 * @param context
	 */
	public static void checkDeviceType(final Handler handler, final Context context) {
		// first: check device type
		new Thread() {
			@Override
			public void run() {
				// Runs on its own thread because writeAndRead blocks through playback and about
				// 300 ms of recording. The outcome reaches the caller only through handler.
				writeAndRead("1010", handler, 4, context);
			}
		}.start();
	}

	/**
	 * send audio and read audio
	 * @param handler
	 * @param msgValue
	 * @param context
	 */
	private static void writeAndRead(String str, Handler handler, int msgValue,
			Context context) {
		// The AudioTrack below plays on STREAM_MUSIC, so that stream is set to its maximum volume
		// first.
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);

		// set play data and play
		byte[] writedata = setData(str);
		// The track buffer is sized to the whole frame, so write() can queue it all at once. It
		// can return while the tone is still sounding, which lets the recording below overlap the
		// playback.
		AudioTrack player = new AudioTrack(AudioManager.STREAM_MUSIC,
				sampleRate, getAudioFormatChannel(), getAudioFormatSampleBit(),
				writedata.length, AudioTrack.MODE_STREAM);
		
		// set record data init
		int recordMinBufSize = AudioRecord.getMinBufferSize(sampleRate,
				getAudioFormatChannel(), getAudioFormatSampleBit());
		AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
				sampleRate, getAudioFormatChannel(), getAudioFormatSampleBit(),
				recordMinBufSize);
		short[] recordbytes = new short[recordMinBufSize];
		List<Short> recordList = new ArrayList<Short>();

		// play and record
		player.play();
		player.write(writedata, 0, writedata.length);
		// The file is "t1.pcm", so test writes the raw little-endian bytes with no WAV header.
		test("t1.pcm", writedata);

		recorder.startRecording();// start record
		int bufferReadResult;		
		// Reads in chunks until 300 ms of wall-clock time have passed since recording began. That
		// is roughly 0.3*44100 ≈ 13230 samples, or slightly more because the last read can
		// overrun.
		long beginTimer = System.currentTimeMillis();
		do {// record continuously
			bufferReadResult = recorder.read(recordbytes, 0, recordMinBufSize);// returns the number of samples read
			for (int i = 0; i < bufferReadResult; i++) {
				recordList.add(recordbytes[i]);
			}
		} while (System.currentTimeMillis() - beginTimer < 300);
		// The player and recorder are released before analysis, which works only on the copied
		// recordList.
		recorder.stop();// stop
		recorder.release();
		player.release();

		// write file to sd card
		writeFile(recordList);
		// anaysis the data value
		anaysize(recordList, handler, msgValue, str);
	}
	
	/**
	 * Replaces a file of this name in the external storage root. If the extension is "wav", a
	 * 44-byte WAV header goes first. If the file cannot be created, the IllegalStateException ends
	 * the worker thread before any message is posted.
	 */
	private static void test(String fileName, byte[] rawData) {
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/" + fileName);
		if (file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();
		} catch (IOException e) {
			XLog.e(TAG, e.getMessage());
			throw new IllegalStateException("Failed to create "
					+ file.toString());
		}
		OutputStream fos;
		try {
			fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			DataOutputStream dos = new DataOutputStream(bos);
			String ext = fileName
					.substring(fileName.lastIndexOf(".") + 1);

			if (ext.equalsIgnoreCase("wav")) {
				dos.write(getWavHeader(rawData.length));
			}
			dos.write(rawData);

			dos.close();
			bos.close();
			fos.close();
		} catch (Throwable t) {
			XLog.e(TAG, "Recording Failed");
		}
	}
	

	/**
	 * write record file to sdcard 
	 * @param recordList
	 */
	private static void writeFile(List<Short> recordList) {
		// Writes the recording to t2.pcm. DataOutputStream.writeShort is big-endian, unlike the
		// little-endian bytes in t1.pcm.
		String fileName = "t2";
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/" + fileName + ".pcm");
		if (file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();
		} catch (IOException e) {
			XLog.e(TAG, e.getMessage());
			throw new IllegalStateException("Failed to create "
					+ file.toString());
		}
		OutputStream fos;
		try {
			fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			DataOutputStream dos = new DataOutputStream(bos);
			for (int index = 0; index < recordList.size(); index++) {
				dos.writeShort(recordList.get(index));
			}
			dos.close();
			bos.close();
			fos.close();
		} catch (Throwable t) {
			XLog.e(TAG, "Recording Failed");
		}
	}

	/**
	 * analysis the record data
	 * @param recordList
	 * @param handler
	 * @param msgValue
	 */
	private static void anaysize(List<Short> recordList, Handler handler,
			int msgValue, String byteString) {
		// Classifies each 441-sample window by its number of rising edges. Windows with 10–15
		// edges add "1", windows with 6–9 add "0", and all others add nothing, so silent gaps are
		// skipped. For example, with "1010" sent, window counts 12, 7, 3, 11, 8 build "1", "10",
		// skip, "101", "1010", then DONE, and 1 is posted.
		boolean flag = true;
		int pos = 0;// the beginning position
		boolean beginflag = false;// begin or not
		int count = 0;
		int frame_state = FRAME_STATE_SYNCED;
		int msgState = FRAME_STATE_DONE;
		StringBuffer sb = new StringBuffer();
		// output data value
		for (int i = 0; i < recordList.size(); i++) {
			// The first sample whose magnitude exceeds 6000 starts the frame and the first window,
			// once only because beginflag then stays true.
			int a = recordList.get(i);
			// search for waveform beginning 
			if (Math.abs(a) > 6000 && !beginflag) {
				beginflag = true;
				frame_state = FRAME_STATE_TYPE;
				pos = i;
			}
			// count rising edges within each 441-sample bit window
			if (beginflag) {
				// An edge is counted once when the signal has gone below 0 and then rises above
				// 2000, which is about once per carrier cycle.
				if (a < 0) {
					flag = false;
				}
				if (!flag && a > 2000) {
					flag = true;
					count++;
				}
				if (i >= pos + 441) {
					pos = i;
					XLog.d(TAG, "count = " + count);
					switch (frame_state) {
					case FRAME_STATE_SYNCED:
						break;
					// A window outside both ranges changes nothing. Only after byteString.length()
					// accepted bits does the state become DONE.
					case FRAME_STATE_TYPE:
						// after extracting the start bit, take time point interval calculated one by one according to the
						// judgment bit with 0 or 1
						if (count > 9 && count <= 15) {
							sb.append("1");
						} else if (count <= 9 && count > 5) {
							sb.append("0");
						}
						if (sb.length() != byteString.length()) {
							frame_state = FRAME_STATE_TYPE;
						} else {
							frame_state = FRAME_STATE_DONE;
						}
						break;
					default:
						break;
					}

					count = 0;
					if (frame_state == FRAME_STATE_DONE) {
						XLog.d(TAG, "output ===== " + sb.toString());
						if (byteString.equals(sb.toString())) {
							msgState = 1;
							// The message's what is MESSAGE_RESPONSE, and its obj is the Integer
							// msgState.
							handler.obtainMessage(MESSAGE_RESPONSE, msgState)
									.sendToTarget();
						} else {
							msgState = 0;
							handler.obtainMessage(MESSAGE_RESPONSE, msgState)
									.sendToTarget();
						}
						// The switch has already closed, so this break leaves the for loop, and a
						// completed frame posts exactly one message.
						break;
					}
				}
			}
		}
		// no answer, or one cut short before all its bits
		if (frame_state != FRAME_STATE_DONE) {
			// Reached when no sample passed 6000, or when the recording ended before enough bits
			// were decoded.
			msgState = 2;
			handler.obtainMessage(MESSAGE_RESPONSE, msgState).sendToTarget();
		}
	}
	
	/**
	 * 通道配置
	 */
	private static int getAudioFormatChannel() {
		return channel == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO
				: AudioFormat.CHANNEL_CONFIGURATION_STEREO;
	}

	/**
	 * 量化位数
	 */
	private static int getAudioFormatSampleBit() {
		return bitsPerSample == 8 ? AudioFormat.ENCODING_PCM_8BIT
				: AudioFormat.ENCODING_PCM_16BIT;
	}

	/**
	 * generate wav stream header,for wave file
	 * @param waveSize waveData length in mBuffer
	 * @return returns wave file header
	 */
	private static byte[] getWavHeader(int waveSize) {
		// Builds a 44-byte RIFF/WAVE header with little-endian fields. The RIFF size is the data
		// length plus the 36 header bytes after that field. With 16-bit mono at 44100 Hz, byteRate
		// is 16*1*44100/8 = 88200 and blockAlign is 2.
		int dataSize = waveSize + 36;
		int byteRate = (bitsPerSample * channel * sampleRate) / 8;
		int blockAlign = (bitsPerSample * channel) / 8;
		byte[] header = new byte[44];
		header[0] = 'R'; 
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		header[4] = (byte) (dataSize & 0xff);// The package size below //该WAVE文件剩余字节长
		header[5] = (byte) ((dataSize >> 8) & 0xff);
		header[6] = (byte) ((dataSize >> 16) & 0xff);
		header[7] = (byte) ((dataSize >> 24) & 0xff);
		header[8] = 'W'; //W表示后面是WAVE文件格式
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		header[12] = 'f'; // 'fmt '
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';
		header[16] = 16;// The size of the WAVE format sub-block, a total of 16 
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		header[20] = 1;// In this format, perhaps the PCM format (i.e. 1) category code
		header[21] = 0;
		header[22] = (byte) channel;// The number of digital sound channels is 1
		header[23] = 0;
		header[24] = (byte) (sampleRate & 0xff);// The sampling rate  for each channel
		header[25] = (byte) ((sampleRate >> 8) & 0xff);
		header[26] = (byte) ((sampleRate >> 16) & 0xff);
		header[27] = (byte) ((sampleRate >> 24) & 0xff);
		header[28] = (byte) (byteRate & 0xff);// The total data rate per second (per second averages bytes), i.e. 
		header[29] = (byte) ((byteRate >> 8) & 0xff);
		header[30] = (byte) ((byteRate >> 16) & 0xff);
		header[31] = (byte) ((byteRate >> 24) & 0xff);
		header[32] = (byte) (blockAlign & 0xff);// The block adjustment value is the number of sampling bits per sample
		header[33] = 0;
		header[34] = (byte) bitsPerSample;// bitsPerSample 
		header[35] = 0;
		header[36] = 'd'; // 'data' .WAVE chunk标记符'data'
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		header[40] = (byte) (waveSize & 0xff);
		header[41] = (byte) ((waveSize >> 8) & 0xff);
		header[42] = (byte) ((waveSize >> 16) & 0xff);
		header[43] = (byte) ((waveSize >> 24) & 0xff);
		return header;
	}
 
	
	/**
	 * Generate protocol data stream
	 * @param byteString comma-separated bit strings
	 * @return protocol data stream
	 */
	private static byte[] setData(String byteString) {
		// Each comma-separated group gets 60+10+10 ms of silence (3528 samples), then 440 samples
		// per bit, then a 10 ms gap unless it is the last group. For "1010": 3528 + 4*440 = 5288
		// samples, which is 10576 bytes of 16-bit PCM. If writing fails, the method returns null.
		XLog.d(TAG, "input ====== " + byteString);
		//protocol frame length,bit length
		String bytes[] = byteString.split(",");
		char[] temp;
		byte[] mBuffer = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// each bit protocol
			for (int j = 0; j < bytes.length; j++) {
				temp = bytes[j].toCharArray();
				// leading silence before each byte
				bos.write(getWave(CARRIER_FREQ, 0.06, true));
				bos.write(getWave(CARRIER_FREQ, TimePerByte, true));
				bos.write(getWave(CARRIER_FREQ, TimePerByte, true));
				for (int i = 0; i < temp.length; i++) {
					if (temp[i] == '1') {// the data bit is 1
						bos.write(getWave(CARRIER_FREQ, oneHigh, false));
						bos.write(getWave(CARRIER_FREQ, oneLow, true));
					} else {// the data bit is 0
						bos.write(getWave(CARRIER_FREQ, zeroHigh, false));
						bos.write(getWave(CARRIER_FREQ, zeroLow, true));
					}
				}
				if (j != bytes.length - 1) {
					bos.write(getWave(CARRIER_FREQ, TimePerByte, true));
				}
			}
			bos.flush();// the format conversion, produced the playback input stream
			mBuffer = bos.toByteArray();
			bos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return mBuffer;
	}

	/**
	 * play data to be generated
	 * @param carrierFreq carrier frequency
	 * @param cycleDuration play time(second)
	 * @param isMute mute or not
	 * @return audio stream object
	 */
	private static byte[] getWave(int carrierFreq, double cycleDuration,
			boolean isMute) {
		// Builds pulseNum = (int)(44100*cycleDuration) samples of a cosine, or zeros when isMute.
		// For example, 0.0045 s gives 198 samples.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// cosine segment range
		double Sample = sampleRate / carrierFreq;
		// Sample is 22.0 because sampleRate / carrierFreq is integer division, so delta advances
		// the cosine 2π/22 per sample.
		double delta = 2 * Math.PI / Sample;
		// For 16 bits, C1 and C2 are both 32767. C1*(1+cos) spans 0..65534, and subtracting C2
		// centres it on -32767..32767, starting at the +32767 peak.
		int C1 = (int) (Math.pow(2, bitsPerSample) - 2) / 2;
		int C2 = (int) (Math.pow(2, bitsPerSample - 1)) - 1;
		// determine the number of sine pulse
		int pulseNum = (int) (sampleRate * cycleDuration);
		byte[] mBuffer = null;
		try {
			// in the length pulseNum, generate the sample data
			for (int i = 0; i < pulseNum; i++) {
				double sinValue = C1 * (1 + Math.cos(i * delta));
				if (bitsPerSample == 8) {// 8bit
					if (isMute) {
						bos.write(0);
					} else {
						bos.write((int) (sinValue - C2));
					}
				} else if (bitsPerSample == 16) {// 16bit
					short temp = 0;
					if (!isMute) {
						temp = (short) (sinValue - C2);
					}
					byte[] temp2 = shortToBytes(temp); 
					bos.write(temp2);// the low  bit are first put in
				}
				if (channel == 2) {// stereo
					if (bitsPerSample == 8) {
						if (isMute) {
							bos.write(0);
						} else {
							bos.write((int) (sinValue - C2));
						}
					} else if (bitsPerSample == 16) {
						short temp = 0;
						if (!isMute) {
							temp = (short) (C2 - sinValue);
						}
						byte[] temp2 = shortToBytes(temp);
						bos.write(temp2);// the low-bit first put in
					}
				}
			}
			bos.flush();
			mBuffer = bos.toByteArray();
			bos.close();
		} catch (Exception ex) {
		}
		return mBuffer;
	}
	
	/**
	 * Low byte first: 32767 becomes {0xFF, 0x7F} and -32767 (0x8001) becomes {0x01, 0x80}.
	 */
	private static byte[] shortToBytes(short value) {
		byte[] b = new byte[2];
		b[0] = (byte) (value & 0xFF);
		b[1] = (byte) ((value >> 8) & 0xFF);
		return b;
	}
	
}
