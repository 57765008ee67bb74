/*
 * Maps remote-control button names to four-digit command codes for three device types: TV, set-top
 * box and DVD, identified by AllData constants. Each device has a name array and a code array that
 * line up by index. getTotalCount gives the valid index range, and getCommandKey and
 * getCommandCode read the same position. An unknown device type yields 0 and empty strings.
 */
package com.brivolio.at.utils;

import com.brivolio.at.entity.AllData;

public class CommandKeyManager {
 
	// TV
	private static final String CommandKeyTV[] = { "Menu", "On/Off", "Input",
			"Ok", "Up", "Down", "Left", "Right", "Volume+", "Volume-",
			"Channel+", "Channel-", "Channel1", "Channel2", "Channel3",
			"Channel4", "Channel5", "Channel6", "Channel7", "Channel8",
			"Channel9", "Channel0", "Dot" };
	
	/**
	 * This array must keep the same length and order as CommandKeyTV. For example, index 4 pairs
	 * "Up" with "1111" and index 21 pairs "Channel0" with "1200".
	 */
	private static final String CommandCodeTV[] = { "1315", "1100", "1120",
			"1115", "1111", "1112", "1113", "1114", "1105", "1106", "1109",
			"1110", "1201", "1202", "1203", "1204", "1205", "1206", "1207",
			"1208", "1209", "1200", "1210" };
	// STB
	private static final String CommandKeySTB[] = { "Menu", "On/Off", "Input",
			"Ok", "Up", "Down", "Left", "Right", "Volume+", "Volume-",
			"Channel+", "Channel-", "Channel1", "Channel2", "Channel3",
			"Channel4", "Channel5", "Channel6", "Channel7", "Channel8",
			"Channel9", "Channel0", "Dot" };
	
	private static final String CommandCodeSTB[] = { "1315", "1100", "1120",
			"1115", "1111", "1112", "1113", "1114", "1105", "1106", "1109",
			"1110", "1201", "1202", "1203", "1204", "1205", "1206", "1207",
			"1208", "1209", "1200", "1210" };
	// DVD
	private static final String CommandKeyDVD[] = { "Menu", "On/Off",
			"Open/Close", "Volume+", "Volume-", "Pre", "Next", "Play", "Stop",
			"1", "2", "3", "4", "5", "6", "7", "8", "9", "0" };
	/**
	 * Holds 19 entries matching CommandKeyDVD. Here "Menu" is "1312", not the "1315" used by TV
	 * and STB. The digit keys "1".."9","0" share the codes 1201..1209,1200 with the channel
	 * digits.
	 */
	private static final String CommandCodeDVD[] = { "1312", "1100", "1300",
			"1105", "1106", "1301", "1304", "1307", "1308", "1201", "1202",
			"1203", "1204", "1205", "1206", "1207", "1208", "1209", "1200" };
	
	/**
	 * get the total length of the key list
	 * @param deviceType
	 * @return
	 */
	public static int getTotalCount(int deviceType) {
		int size = 0;
		switch (deviceType) {
		case AllData.TV:
			size = CommandKeyTV.length;
			break;
		case AllData.SET_TOP:
			size = CommandKeySTB.length;
			break;
		case AllData.DVD:
			size = CommandKeyDVD.length;
			break;
		default:
			break;
		}
		return size;
	}

	/**
	 * get the command key by deviceType and index
	 * @param deviceType
	 * @param index
	 * @return
	 */
	public static String getCommandKey(int deviceType, int index) {
		// The index is not range-checked: any value outside 0..getTotalCount(deviceType)-1 throws
		// ArrayIndexOutOfBoundsException. An unknown device type returns "".
		String code = "";
		if (deviceType == AllData.TV) {
			code = CommandKeyTV[index];
		} else if (deviceType == AllData.SET_TOP) {
			code = CommandKeySTB[index];
		} else if (deviceType == AllData.DVD) {
			code = CommandKeyDVD[index];
		}
		return code;
	}

	/**
	 * get the command code by deviceType and index
	 * @param deviceType
	 * @param index
	 * @return
	 */
	public static String getCommandCode(int deviceType, int index) {
		// Uses the same index as getCommandKey with the same bounds. For TV, index 0 gives "1315".
		String code = "";
		if (deviceType == AllData.TV) {
			code = CommandCodeTV[index];
		} else if (deviceType == AllData.SET_TOP) {
			code = CommandCodeSTB[index];
		} else if (deviceType == AllData.DVD) {
			code = CommandCodeDVD[index];
		}
		return code;
	}
}
