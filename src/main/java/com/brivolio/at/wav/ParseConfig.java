/*
 * Converts infrared pulse lists between a packed record file and wave files. writePulseFile writes
 * one record: a 4-character key, a little-endian pulse count, pulses scaled by 100000 and
 * XOR-masked as 16-bit values, then zero padding to a 16-byte boundary. writeCommandKey joins such
 * records into one config file, and readConfig walks that file, rendering each record as
 * <key>.wav. Every wave goes through IRWave's shared static state in a fixed order: open, header,
 * body segments, size, close.
 */
package com.brivolio.at.wav;

import com.brivolio.at.utils.XLog;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class ParseConfig {
	private static final String LEARNPATH = "/sdcard/7pm/learn";
	private static final String COMMANDKEY = "CommandKey.w";

    private static final String ONOFFCODE = "1100";
    /**
     * XOR mask applied to each pulse when written and again when read, which restores the value.
     */
    private static final int keycode = 20642;
    private static final String TAG = "ParseCommand";
    public static boolean readConfig(String savePath, String configFile) {
    	XLog.v(TAG,"configFile = " + configFile);
    	File file = new File(savePath);
		if(file.exists() || file.mkdir()) {    			
		} else {  			
			return false;
		}
    	byte[] bytekey = new byte[4];
    	byte[]  byteLength= new byte[4];
    	double irdata = 0;
    	try (RandomAccessFile raf = new RandomAccessFile(configFile, "r")) {
    		// A read of -1 marks the end of the file; each pass consumes one whole record.
    		while ((raf.read(bytekey))!= -1)
    		{
    			String key  = new String(bytekey, 0, bytekey.length);
    			IRWave.openWaveFile(savePath + "/" + key + ".wav");
    			XLog.v(TAG,"Create wave = " + savePath + "/" + key + ".wav");
    			// Keeps the header offset so writeWaveSize can patch the sizes once the body is
    			// known.
    			int postion = IRWave.writeWavaHeader();
    			IRWave.setPositive(false);   			  	
           	  	IRWave.writeWaveBody(0.005);
           	  	IRWave.writeWaveBody(0.0002);
           	  	IRWave.writeWaveBody(0.0152);
        		// little-endian pulse count of this key
           	  	raf.read(byteLength);
        		// Sits just past the 8 bytes of key and count, so those 8 are added back in
        		// fileLength below.
        		int startPosition = (int) raf.getFilePointer();
        	  	XLog.v(TAG,"start position = " + startPosition);
    			int irLength  = reverseByteArray(byteLength);
    			XLog.v(TAG,"irLength = " + irLength);
    			IRWave.setPositive(true);
    			for(int i=0; i<irLength; i++)
    			{
    				// Reading unsigned undoes writePulseFile's short cast, so stored pulses up to
    				// 65535 (0.65535 after scaling) come back intact.
    				irdata = raf.readUnsignedShort()^keycode;
    				XLog.v(TAG,"irdata = " + irdata);
    				IRWave.writeWaveBody(irdata/100/1000);
    			}
    			// If the polarity flag ends negative, a final segment 360 times the last pulse is
    			// written.
    			if(!IRWave.mPositive)
    			{
    				 IRWave.writeWaveBody(irdata/100/1000*360);
    			}
    			int endPosition = (int) raf.getFilePointer();
    			XLog.v(TAG,"endPosition = " + endPosition);
    			int skipByte = 0;
    			// Matches the writer's padding; for example, 3 pulses give 6 + 8 = 14 bytes, so 2
    			// padding bytes are skipped.
    			int fileLength = endPosition - startPosition + 8;
    			if ((fileLength) % 16 == 0){
    				skipByte = 0;
    			}else{
    				skipByte = 16 - (endPosition - startPosition + 8) % 16;
    			}
    			XLog.v(TAG,"skipByte = " + skipByte);    			
    			raf.skipBytes(skipByte);
				IRWave.writeWaveSize(postion);
				IRWave.closeWaveFile();
    		}
    	}catch (FileNotFoundException e) {
    		e.printStackTrace();
    	}catch (IOException e) {
    		e.printStackTrace();
    		// a record cut short leaves its wave open
    		IRWave.closeWaveFile();
    	}
		return true;
    
    }
    /**
	 * Writing pulse file
	 * @param iRCodeList pulse sequence
	 * @param path file path
	 * @param fileName file name
	 * @return true if the file was written
	 */
	public static boolean writePulseFile(List<Double> iRCodeList, String path,
			String fileName) {
		if (iRCodeList.isEmpty() || path.isEmpty() || fileName.isEmpty()) {
			return false;
		} 
		// readConfig reads back exactly 4 key bytes: fileName is the 4-character key and ".w".
		String key = fileName.substring(0, fileName.length() - 2);
		int dataLen = iRCodeList.size();
		try {
			File file = new File(path);
			if (!file.exists())
				file.mkdirs();
			DataOutputStream dos = new DataOutputStream(
					new BufferedOutputStream(new FileOutputStream(path
							+ fileName, false)));
			dos.writeBytes(key);
			// Combined with writeInt's big-endian output, this yields the count as little-endian
			// bytes, which is what reverseByteArray decodes.
			dos.writeInt(reverseInteger(dataLen));
			for (int i = 0; i < dataLen; i++) {
				// Mask the pulse with keycode
				short temp = (short)(iRCodeList.get(i)*1000*100);
				dos.writeShort(temp^keycode);
			}
			// dos.size() counts every byte written so far, including key and count.
			int remainder = dos.size() % 16;
			if (remainder != 0) {
				for (int i = 0; i < (16 - remainder); i++) {
					dos.write(0); // fill 0 to 16 byte
				}
			}
			dos.close();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			return false;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return false;
		}
		return true;
	}
	
	public static void writeWavFile(String filePath,ArrayList<Double> arraylist) 
	{
		IRWave.openWaveFile(filePath);
		int postion = 0 ;
		try {
			// If the header fails, postion stays 0 and is still passed to writeWaveSize.
			postion = IRWave.writeWavaHeader();
		} catch (IOException e) {
			e.printStackTrace();
		}
		IRWave.setPositive(false);
		// A single negative lead segment precedes the positive pulses, unlike readConfig's three.
		IRWave.writeWaveBody(0.02);
		IRWave.setPositive(true);
		for (double i:arraylist)
		{
			IRWave.writeWaveBody(i);
		}
		IRWave .writeWaveSize(postion);
		IRWave .closeWaveFile();		
	}
	public static void writeCommandKey(ArrayList<String> keyArray,String path, String fileName)
	{
		try {
			File file = new File(path);
			if (!file.exists())
				file.mkdirs();
			DataOutputStream dos = new DataOutputStream(
					new BufferedOutputStream(new FileOutputStream(path
							+ fileName, false)));
			for (int i = 0; i< keyArray.size(); i++)
			{
				XLog.v(TAG,"read " + path + keyArray.get(i) +" file");
				// Records are copied back to back; each is already 16-byte padded, so readConfig
				// stays aligned.
				// The keys are command codes; their records are <key>.w (writePulseFile).
				FileInputStream fis = new FileInputStream(new File(path+keyArray.get(i)+".w"));   
				 // Each record is copied with a single read sized by available().
				 int length = fis.available();   
				 byte [] buffer = new byte[length];   
				 fis.read(buffer, 0, length); 
				 dos.write(buffer);				 
				 fis.close();
			}
			dos.close();
		}catch (FileNotFoundException ex) {
			ex.printStackTrace();			
		} catch (IOException ioe) {
			ioe.printStackTrace();			
		}						
	}
	/**
	 * Shifts the low three bytes into the high three, lowest first; for example, 3 becomes
	 * 0x03000000. The top byte of the input is dropped.
	 */
	private static int reverseInteger(int length)
	{
		int n = 0;
		int temp = 0;
		int mask = 0xFF;
		for (int i=0; i<3; i++)
		{
			temp = length&mask;
			n |= temp;		
			n <<= 8;
			length >>= 8;		
		}				
		return n;
	}
	/**
	 * Decodes little-endian bytes by starting from the last byte; for example, 03 00 00 00 gives
	 * 3.
	 */
	private static int reverseByteArray(byte[] bytearray)
	{
		int n = 0;
		int temp = 0;
		int mask = 0xFF;
		int len = bytearray.length;		
		for (int i=0; i<len; i++)
		{
			n <<= 8;
			temp = bytearray[len-i-1]&mask;
			n |= temp;						
		}
		return n;
	}
}
