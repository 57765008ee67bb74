/*
 * Writes a stereo 16-bit 44100 Hz WAV file through one static RandomAccessFile, so one file is
 * open at a time. The order is openWaveFile, which replaces any existing file, then
 * writeWavaHeader, writeWaveBody for each segment, writeWaveSize to fill in the sizes, and
 * closeWaveFile. Each writeWaveBody call writes a 19000 Hz segment with the two channels in
 * antiphase when mPositive is true, or silence when false, then flips mPositive so calls alternate
 * tone and gap.
 */
package com.brivolio.at.wav;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class IRWave {
	
	private static final String TAG = "IRWave";
	private static RandomAccessFile mWriter;
	private static int formatChunkSize = 16;
	private static short formatTag = 1; // 固定值
	private static short channels = 2; // 1单声道，2立体声
	private static final int mSampleRate = 44100;
	private static short bitsPerSample = 16;
	private static int mSampleHigh = 32767;
	private static int mSampleLow = -32767;
	private static final double mHalfCarrier = 19000.0;
	private static final double mIRCarrier = 38000.0;
	private static final String LEARNPATH = "/sdcard/7pm/learn";
	public static boolean mPositive;
	
	public static void openWaveFile(String filename) {
		try {
			File wavefile = new File(filename);
			if(wavefile.exists()){
				wavefile.delete();
			}
			mWriter = new RandomAccessFile(wavefile, "rw");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void closeWaveFile() {
		try {
			mWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static short BlockAlign(){
		// Two channels of two bytes each give 4 bytes a frame.
		return (short) (channels*(bitsPerSample/8));
	}
	
	private static int ByteRate(){
		// 44100 frames of 4 bytes give 176400 bytes a second.
		return mSampleRate * BlockAlign();
	}
	
	public static void setPositive(boolean Positive){
		mPositive = Positive;
	}
	
	public static int writeWavaHeader() throws IOException {
		// Header fields are little-endian and both size fields stay zero until writeWaveSize fills
		// them; ByteRate 176400 is 0x0002B110, so its bytes are 0x10, 0xB1, 0x02, 0x00.
		byte[] mWavHeader = { 
				0x52, 0x49, 0x46, 0x46, // "RIFF"
				0x00, 0x00, 0x00, 0x00, // 数据的长度+44-8
				0x57, 0x41, 0x56, 0x45, // "WAVE"
				0x66, 0x6d, 0x74, 0x20, // "fmt "
				(byte)formatChunkSize, 0x00, 0x00, 0x00, // PCM=16
				(byte)formatTag, 0x00, // PCM: 1, ITU G.711 A-law :6, ITU
										// G.711 μ-law : 7
				(byte)channels, 0x00, // 1单声道，2立体声
				0x44, (byte) 0xAC, 0x00, 0x00, // 采样频率 = 44100
				// ByteRate = SampleRate * NumChannels * BitsPerSample/8
				(byte) (ByteRate() & 0xFF), (byte) (ByteRate() >> 8 & 0xFF),
				(byte) (ByteRate() >> 16 & 0xFF),
				(byte) (ByteRate() >> 24 & 0xFF),
				(byte) BlockAlign(), 0x00, (byte) bitsPerSample, 0x00, // BlockAlign, bitsPerSample
				0x64, 0x61, 0x74, 0x61, // "data"
				0x00, 0x00, 0x00, 0x00, // "data"chunk 的长度 = 数据的长度
				};
		// Written at the current pointer, so this must follow openWaveFile for the header to sit
		// at offset 0; on a fresh file the return is 44, the argument writeWaveSize expects.
		mWriter.write(mWavHeader, 0, mWavHeader.length);
		return (int)mWriter.getFilePointer();
	}
	
	public static void writeWaveBody(double pulseTime){
		// mPositive at entry chooses tone or silence; WriteWave reads it before the flip below.
		if(mPositive == true){
			mSampleHigh =  32767;
			mSampleLow = -32767;
		}
		else{
			mSampleHigh =  0;
			mSampleLow = 0;
		}
		WriteWave(mHalfCarrier, pulseTime);  
		mPositive = !mPositive;
	}
	
	public static void writeWaveSize(int postion){
		try {
			// The RIFF size at offset 4 is the file length minus 8, and the data size at offset 40
			// counts bytes after postion: 44 header bytes plus 17640 data give 17676 and 17640.
			int dataSize1 = (int) (mWriter.getFilePointer() - 8);//包含待记录的这部分数据在内的之后的所有数据的大小
			int dataSize = (int)(mWriter.getFilePointer()-postion);
			mWriter.seek(4);
			byte[] dataSizebyte = { (byte) (dataSize1 & 0xFF),(byte) (dataSize1 >> 8& 0xFF),(byte)(dataSize1 >> 16& 0xFF),(byte) (dataSize1 >>24& 0xFF),};
			mWriter.write(dataSizebyte);
			mWriter.seek(40);
			dataSizebyte[0] = (byte)(dataSize&0xFF);
			dataSizebyte[1] = (byte)(dataSize>>8&0xFF);
			dataSizebyte[2] = (byte)(dataSize>>16&0xFF);
			dataSizebyte[3] = (byte)(dataSize>>24&0xFF);
			mWriter.write(dataSizebyte);
			// Returning to the end lets later segments append.
			mWriter.seek(mWriter.length());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	private static byte[] changeEndian(short value1,short value2){
		// One little-endian stereo frame, left then right: 0x1234 becomes 0x34, 0x12.
		return new byte[]{(byte) (value1 & 0xFF),(byte) (value1 >> 8& 0xFF),(byte) (value2 & 0xFF),(byte) (value2 >> 8& 0xFF)};
	}
	
	private static void WriteWave(double carrierFreq, double cycleDuration) {  
		// 44100 / 19000 gives about 2.32 samples a wave; segment length is (int)(44100 *
		// cycleDuration) frames, so 0.001 s gives 44 frames of 176 bytes.
		double samplesPerWave = mSampleRate / carrierFreq;  
		double quant = 2 * Math.PI / samplesPerWave; 
	    double delta,sampleValue;  
	    int i,index,dstPos = 0;  
	    short bytValue1,bytValue2;  
	  
	    delta = Math.abs(mSampleHigh - mSampleLow);  
		byte[] writeData = new byte[(int)(mSampleRate * cycleDuration)*4];
		i = 0;
	    for (index = 0; index < (int)(mSampleRate * cycleDuration); index++) {
	    	// Java zero-fills the new array, so in silence the whole segment stays zero.
	    	if(mPositive == false){
				writeData[0] =0x00;
				writeData[1] =0x00;
				writeData[2] =0x00;
				writeData[3] =0x00;
	    	}else{
				// Right is the mirror of left: with low -32767 and delta 65534, i = 0 gives left
				// 32767 and right -32767.
				sampleValue = delta / 2 * (1 + Math.cos(i * quant));  
				bytValue1 = (short)(mSampleLow + sampleValue);  
				bytValue2 = (short)(mSampleLow + delta -sampleValue);  
				byte[] data = changeEndian(bytValue1, bytValue2);
				System.arraycopy(data, 0, writeData, dstPos, data.length);
				dstPos += data.length;
				i++;  
	    	}
		}
		try {
			mWriter.write(writeData,0,writeData.length);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}  

	
}
