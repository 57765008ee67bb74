/*
 * Records mono 16-bit PCM at 44100 Hz from the microphone, can stream each read buffer to a raw
 * PCM file, and turns recorded samples into a list of pulse widths counted in sample points.
 * startRecord must come before readAudioBuffer, which fills mAudioBuffer and mReadSize;
 * getAudioAverage, addAudio2List and writeAudio2PCM then use that last buffer, and writeAudio2PCM
 * also needs openPcmFile first and closePcmFile after. Both getAllPulseList methods scan mList for
 * large jumps between neighbouring samples and record the sample count between accepted edges.
 * getIrList converts those counts to seconds and stops at the second long gap.
 */
package com.brivolio.at.wav;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.brivolio.at.utils.XLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class IRDecoder{
	
	private static final String TAG = "IRDecoder";
	private static final String AUDIOPCMPATH = "/sdcard/7pm/learn";
	private static final String AUDIOPCMFILE = AUDIOPCMPATH + "/record.pcm";
	private static final int STOPPED = 0x00;
	private static final int STARTED = 0x01;
	private int audioSource = MediaRecorder.AudioSource.MIC;
	private static final int SAMPLERATE = 44100;//采样率  
	private static int channelConfig = AudioFormat.CHANNEL_IN_MONO;//单声道  
	private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;//16位PCM格式  
	private AudioRecord audioRecord;
	private int mRecordState = STOPPED;
	//存放adjusted帧的时长（时间单位：sample point）
	private static List<Object> mAdjustedList = new ArrayList<Object>();
	//存放non-adjusted帧的时长（时间单位：sample point）
	private static List<Object> mFrameList = new ArrayList<Object>();
	private static final int keycode = 0x50A2;
	private int mBufferSizeInBytes = 0;
	private int mBufferSizeInShort = 0;
	private int mReadSize = 0;
	short[] mAudioBuffer = null;
	private int mFirstSilence = 0;
	private int mSecondSilence = 0;
	private ArrayList<Integer> mList = new ArrayList<Integer>();
	
	private FileChannel mFileChannel = null;
	
	public void startRecord() {
		XLog.v(TAG, "startRecord");
		// A second call while recording does nothing, so the buffer and recorder are set up once
		// per start.
		if (mRecordState != STARTED){
			mBufferSizeInBytes = AudioRecord.getMinBufferSize(SAMPLERATE,
					channelConfig, audioFormat);
			// Each 16-bit sample takes two bytes, so the buffer holds half as many shorts as the
			// minimum byte size: 3528 bytes give 1764 samples.
			mBufferSizeInShort = mBufferSizeInBytes/2;
			mAudioBuffer = new short[mBufferSizeInShort];
			
			audioRecord = new AudioRecord(audioSource, SAMPLERATE,
					channelConfig, audioFormat, mBufferSizeInBytes);
			// On this exception mRecordState stays STOPPED and audioRecord keeps the uninitialized
			// instance, which releaseRecord can free.
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				throw new IllegalStateException("audioReocrd state isn't initialized");
			}
			audioRecord.startRecording();
			mRecordState = STARTED;
		}
	}
	
	public void stopRecord(){
		XLog.v(TAG, "stopRecord");
		if (mRecordState != STOPPED) {
			if (null != audioRecord){
				audioRecord.stop();
				audioRecord.release();
				// A released instance cannot be reused, so the field is cleared and the null
				// checks in readAudioBuffer and releaseRecord skip it.
				audioRecord = null;
			}
			mRecordState = STOPPED;
		}
	}
	
	public void releaseRecord(){
		// Frees the recorder without calling stop and leaves mRecordState as it was;
		// readAudioBuffer's null check still stops further reads.
		if (null != audioRecord){
			audioRecord.release();
			audioRecord = null;
		}
	}
	
	public int getAudioAverage(){
		int average = 0;
		// Mean absolute level of the last read, using integer division: samples 100 and -300 give
		// 400 / 2 = 200. Before any read the result is 0, and a negative error count also gives 0
		// because the loop then runs no times.
		if (mReadSize != 0){
			int total = 0;
			for (int i = 0; i < mReadSize; i++) {
				total += Math.abs(mAudioBuffer[i]);
			}
			average = total/mReadSize;
			return average;
		}
		return average;
	}
	
	public void readAudioBuffer(){
		if (null != audioRecord && mRecordState == STARTED) {
			// mReadSize gets the number of shorts read, which can be fewer than the buffer holds,
			// or a negative error code.
			mReadSize = audioRecord.read(mAudioBuffer, 0, mBufferSizeInShort);
		}
	}
	
	public void clearAudioList(){
		if (!mList.isEmpty()) {
			mList.clear();
		}
	}
	
	public int getAudioListSize(){
		return mList.size();
	}
	
	public void addAudio2List(){
		// Appends all mAudioBuffer.length elements regardless of mReadSize; mList keeps growing
		// across calls until clearAudioList or the file-based getAllPulseList empties it.
		if (null != mAudioBuffer) {
			for (int i = 0; i < mAudioBuffer.length; i++) {
				mList.add((int)mAudioBuffer[i]);
			}
		}else{
			return ;
		}
		
	}
	
	
	/**
	 * @param pcmfile 指定的pcm文件
	 * @return 高频脉冲列表
	 */
	public List<Integer> getAllPulseList(String pcmfile) {
		// Walks the samples as a state machine: flag waits for the first sample beyond ±5000,
		// preupdown holds the current level (-1 low, 1 high), and count is the number of samples
		// since the last accepted edge, which is what each pulseList entry records.
		DataInputStream dis = null;
		int count = 0;
		int pre = 0;
		int index = 0;
		boolean flag = false;
		int preupdown = 0;
		int preDistance = 0;
		// These counts restart at each candidate edge.
		int upNum = 0;
		int downNum = 0;
		int num = 0;
		// 高频脉冲记录
		List<Integer> pulseList = new ArrayList<Integer>();
		try {
			dis = new DataInputStream(new FileInputStream(new File(pcmfile)));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return pulseList;
		}
		try {
			int size = dis.available();
			byte[] buffer = new byte[size];
			dis.read(buffer);
			dis.close();
			// The edge checks below read neighbouring samples from mList by sample index, so it
			// takes this file's samples. An odd trailing byte has no partner and is dropped.
			mList.clear();
			// Two bytes form one little-endian sample: 0x34 then 0x12 give 0x1234 = 4660, and the
			// short cast turns 0x00, 0x80 into -32768.
			for (int i = 0; i + 1 < size; i += 2) {
				// PCM数据是小端
				mList.add((int) (short) ((buffer[i] & 0x000000FF) | ((buffer[i + 1] << 8) & 0x0000FF00)));
			}
			// Stops five short of the end so the checks up to mList.get(i + 5) stay in range.
			for (int i = 0; i < mList.size() - 5; i++) {
				int data1 = 0;
				int data2 = 0;
				int data3 = 0;
				int data4 = 0;
				int data5 = 0;

				short data = (short) mList.get(i).intValue();
				if (flag) {
					// pre starts at 0, so the first distance after flag is set is measured from
					// zero.
					int distance = data - pre;

					// A rise of more than 15000 from the low level, at least 11 samples after the
					// last edge, is a candidate rising edge; the checks below can pass it over.
					if (distance > 15000 && preupdown < 0 && count > 10) {
						if (i >= 4) {
							num = 0;
							data1 = data;
							data2 = mList.get((i + 1)).intValue();
							data3 = mList.get((i + 2)).intValue();
							data4 = mList.get((i + 3)).intValue();
							data5 = mList.get((i + 4)).intValue();
							int data6 = mList.get((i + 5)).intValue();

							if (data2 - data1 < 0) {
								num++;
							}
							if (data3 - data2 < 0) {
								num++;
							}
							if (data4 - data3 < 0) {
								num++;
							}
							if (data5 - data4 < 0) {
								num++;
							}
							if (data6 - data5 < 0) {
								num++;
							}

							if(num >= 2){
								// Two or more falls among the next five steps pass this sample
								// over. Each continue also skips the pre and count updates at the
								// end, so the next sample is still measured from the same pre.
								continue;
							}

							// If the next step rises further than this one, the edge is taken at a
							// later sample instead.
							if (mList.get((i + 1)).intValue() - data > distance) {
								continue;
							}

							// A rise that ends below zero is remembered in preDistance and index
							// but not accepted.
							if (pre < 0 && data < 0) {
								preDistance = distance;
								index = i;
								continue;
							}
							// Within four samples of the remembered index a smaller rise replaces
							// it: index 100 with preDistance 20000, then a 16000 rise at 103,
							// stores 16000 and 103.
							if (i - index <= 4 && distance < preDistance) {
								preDistance = distance;
								index = i;
								continue;
							}
						}
						// For i under 4 the checks are skipped and the edge is accepted at once;
						// accepting stores the low run's length and switches to high.
						pulseList.add(Integer.valueOf(count));
						preupdown = 1;
						count = 0;
					    
					} else if (distance > 3000 && distance <= 15000
							&& preupdown < 0 && count > 30) {
						if (mList.get((i + 1)).intValue() - data > distance) {
							continue;
						}
						if (i >= 6) {
							upNum = 0;
							downNum = 0;
							// Samples i-2 back to i-6 must mostly fall, each step under 1000 in
							// size: values 900, 1500, 2100, 2700, 3300 give four falls of 600, so
							// the edge is accepted.
							data1 = mList.get((i - 2)).intValue();
							data2 = mList.get((i - 3)).intValue();
							data3 = mList.get((i - 4)).intValue();
							data4 = mList.get((i - 5)).intValue();
							data5 = mList.get((i - 6)).intValue();

							if (data1 - data2 < 0) {
								downNum++;
							} else {
								upNum++;
							}
							if (data2 - data3 < 0) {
								downNum++;
							} else {
								upNum++;
							}
							if (data3 - data4 < 0) {
								downNum++;
							} else {
								upNum++;
							}
							if (data4 - data5 < 0) {
								downNum++;
							} else {
								upNum++;
							}
							if (upNum < downNum && Math.abs(data1 - data2) < 1000
									&& Math.abs(data2 - data3) < 1000
									&& Math.abs(data3 - data4) < 1000
									&& Math.abs(data4 - data5) < 1000) {
								// 之前的样点平缓下降，接受该边沿
							} else {
								continue;
							}

							pulseList.add(Integer.valueOf(count));
							preupdown = 1;
							count = 0;
						}

					}
					// A drop of more than 15000 after a high run of over 10 samples ends the high
					// level; if the next step drops further, the edge waits a sample.
					if (distance < -15000 && preupdown > 0 && count > 10) {
						if (distance > mList.get((i + 1)).intValue() - data) {
							continue;
						}
						pulseList.add(Integer.valueOf(count));
						preupdown = -1;
						count = 0;
					}
					// A second large rise while already high has no falling edge between, so its
					// count is split into two equal entries: 25 gives 12 and 12.
					if (distance > 15000 && preupdown > 0 && count > 10) {
						pulseList.add(Integer.valueOf(count / 2));
						pulseList.add(Integer.valueOf(count / 2));
						preupdown = 1;
						count = 0;
					}
					// Reached only when no continue fired, so pre and count advance once per
					// sample not passed over.
					pre = data;
					count++;
				}
				else {
					// The sample that first goes beyond ±5000 sets the starting level and is not
					// itself counted.
					if (data < -5000) {
						flag = true;
						preupdown = -1;
					} else if (data > 5000) {
						flag = true;
						preupdown = 1;
					}
				}
			}
			return pulseList;

		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException from reading or closing the file, before any pulse is
		// added, so the list is empty.
		return pulseList;

	}
	
	public void writeAudio2PCM() {
		// The short view writes all samples little-endian without moving the byte buffer's
		// position, so the limit trims the write to the samples read: mReadSize 512 gives 1024
		// bytes.
		if(mFileChannel != null){
			ByteBuffer indexDataBytes = ByteBuffer.allocate(mAudioBuffer.length * 2);

			((Buffer) indexDataBytes).rewind();
			indexDataBytes.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
					.put(mAudioBuffer);
			// Only the samples of the last read; nothing after an error code such as -3
			// (AudioRecord.ERROR_INVALID_OPERATION).
			if (mReadSize > 0) {
				indexDataBytes.limit(mReadSize * 2);
				try {
					mFileChannel.write(indexDataBytes);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
			
	}
	
	
	/**
	 * @param pcmpath 写文件的路径
	 */
	public void openPcmFile(String pcmpath){
		//创建文件夹  
		try {
			// The directory made is always AUDIOPCMPATH, whatever pcmpath names; on any exception
			// mFileChannel keeps its previous value.
			File pcmFile = new File(AUDIOPCMPATH);
			if (!pcmFile.exists()) {
				pcmFile.mkdirs();
			}
			FileOutputStream fos = new FileOutputStream(pcmpath);
			mFileChannel = fos.getChannel();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void closePcmFile(){
		if(mFileChannel != null){
			try {
				// If close throws, mFileChannel stays set.
				mFileChannel.close();
				mFileChannel = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	
		
	}
	
	
	
	public List<Integer> getAllPulseList() {
		// Same edge search on mList as built by addAudio2List, with 13000 in place of 15000. A
		// rejected edge sets exit rather than continuing, so pre and count advance on every
		// sample, and only one of the four branches runs per sample.
		int count = 0;
		int pre = 0;
		int index = 0;
		boolean flag = false;
		int preupdown = 0;
		int preDistance = 0;
		// 高频脉冲记录
		List<Integer> pulseList = new ArrayList<Integer>();
		
		
		
		// Stops one short of the end so mList.get(i + 1) stays in range.
		for (int i = 0; i < mList.size()-1; i++) {
			
			int data1 = 0;
			int data2 = 0;
			int data3 = 0;
			int data4 = 0;
			int data5 = 0;
			int upNum = 0;
			int downNum = 0;

			int data = mList.get(i);
			boolean exit = false;
			if (flag) {
				int distance = data - pre;

				if (distance > 13000 && preupdown < 0 && count > 10) {
					if(pre < 0 && data < 0){
						preDistance = distance;
						index = i;
						exit = true;
					}
					if (i - index <= 4 && distance < preDistance) {
						preDistance = distance;
						index = i;
						exit = true;
					}
					if (mList.get((i + 1)).intValue() - data > distance) {
						exit = true;
					}
					if (exit) {
					}else{
						pulseList.add(Integer.valueOf(count));
						preupdown = 1;
						count = 0;
					}
					
				} else if (distance > 3000 && distance <= 13000
						&& preupdown < 0 && count > 30) {
					if (mList.get((i + 1)).intValue() - data > distance) {
						exit = true;
					}
					// For i under 6 this branch adds nothing, whatever the next-sample check
					// found.
					if(i >= 6){
						upNum = 0;
						downNum = 0;
						data1 = mList.get((i - 2)).intValue();
						data2 = mList.get((i - 3)).intValue();
						data3 = mList.get((i - 4)).intValue();
						data4 = mList.get((i - 5)).intValue();
						data5 = mList.get((i - 6)).intValue();

						if (data1 - data2 < 0) {
							downNum++;
						} else {
							upNum++;
						}
						if (data2 - data3 < 0) {
							downNum++;
						} else {
							upNum++;
						}
						if (data3 - data4 < 0) {
							downNum++;
						} else {
							upNum++;
						}
						if (data4 - data5 < 0) {
							downNum++;
						} else {
							upNum++;
						}
						if (upNum < downNum && Math.abs(data1 - data2) < 1000
								&& Math.abs(data2 - data3) < 1000
								&& Math.abs(data3 - data4) < 1000
								&& Math.abs(data4 - data5) < 1000) {
							// 之前的样点平缓下降，接受该边沿
						} else {
							exit = true;
						}

						if (exit) {
						}else{
							pulseList.add(Integer.valueOf(count));
							preupdown = 1;
							count = 0;
						}
					}

				} else if (distance < -13000 && preupdown > 0 && count > 10) {
					if (distance > mList.get((i + 1)).intValue() - data) {
						exit = true;
					}
					if (exit) {
					}else{
						pulseList.add(Integer.valueOf(count));
						preupdown = -1;
						count = 0;
					}
				} else if (distance > 13000 && preupdown > 0 && count > 10) {
					// Same split as the file version: a count of 31 gives 15 and 15.
					pulseList.add(Integer.valueOf(count / 2));
					pulseList.add(Integer.valueOf(count / 2));
					preupdown = 1;
					count = 0;
				}
				pre = data;
				count++;
			}
			else {
				if (data < -5000) {
					flag = true;
					preupdown = -1;
				} else if (data > 5000) {
					flag = true;
					preupdown = 1;
				}
			}
		}
		return pulseList;

	}
	
	
	
	
	/**
	 * 获取高频脉冲列表对应的红外时长列表
	 * @param samplePointList 高频脉冲列表（时间单位：sample point）
	 * @return 红外时长列表，未找到两个静默段时返回null
	 */
	public ArrayList<Double> getIrList(List<Integer> samplePointList) {
		// 红外时长列表
		ArrayList<Double> irList = new ArrayList<Double>();
		// 红外时长
		double irnum = 0;
		double time = 0;

		int frame = 0;
		// The silence indexes are reset on each call, so after a null result mFirstSilence may
		// still hold the one gap found.
		mFirstSilence = 0;
		mSecondSilence = 0;
		int baseLen = 0;
		// Each count becomes seconds: 441 sample points give 441 / 44100 = 0.01 s. The first four
		// counts summed form baseLen; from index 4 on, an odd-index count above baseLen marks a
		// silence, so counts 100, 50, 50, 50 give 250 and a 300 at index 5 is the first.
		for (int i = 0; i < samplePointList.size(); i++) {
			irnum = samplePointList.get(i).intValue();
			time = irnum / SAMPLERATE;
			irList.add(Double.valueOf(time));

			if(i <= 3){
				baseLen += irnum;
			}

			if ((irnum > baseLen) && i >= 4 && i % 2 == 1) {
				++frame;
				if(frame == 1){
					mFirstSilence = i;
					XLog.v(TAG, "FirstSilence = " + mFirstSilence);
				}
				if(frame == 2){
					mSecondSilence = i;
					XLog.v(TAG, "SecondSilence = " + mSecondSilence);
					// The returned list ends at the second silence's entry.
					return irList;
				}
			}
		}

		return null;
	}

	/**
	 * Both getters return the static lists themselves, shared by every instance; this class never
	 * adds to them.
	 */
	public static List<Object> getAdjustedList() {
		return mAdjustedList;
	}

	public static List<Object> getNoAdjustedList() {
		return mFrameList;
	}

	
}
