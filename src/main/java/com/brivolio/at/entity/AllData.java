/*
 * Process-wide holders: a shared string-keyed cache and the integer device-type codes 1 to 3.
 */
package com.brivolio.at.entity;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/*
 * 设备类型：TV，SET_TOP，DVD
 */

public class AllData
{
	/**
	 * Values are softly held, so the collector may clear them and a found entry's get() can return
	 * null.
	 */
	public static HashMap<String, SoftReference<Object>> Cache = new HashMap<String, SoftReference<Object>>();

	public static final int TV = 1;
	public static final int SET_TOP = 2;
	public static final int DVD = 3;
}
