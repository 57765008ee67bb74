/*
 * Keeps each setting under its own key in one private preference file. Every setter uses commit,
 * which writes synchronously, so a value is on disk before the setter returns and any later getter
 * sees it.
 */
package com.brivolio.at.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, one key each in the preference file "at_config". Unset strings read
 * as null; an unset device type reads as -1 (no device).
 */
public class SharedPreferencesHelper {
	private static final String NAME = "at_config";
	private static final String SERVER = "server";
	private static final String ZIPCODE = "zipcode";
	private static final String DEVICETYPE = "devicetype";
	private static final String SN = "sn";
	private static final String FAV = "fav";
	private static final String AUTHCODE = "authcode";

	/**
	 * The preferences are looked up again on every call instead of being held in a field; Android
	 * returns the same instance for the same file name.
	 */
	private static SharedPreferences get(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/** The server root, one of the URLData.rooturl_* values. */
	public static String getServer(Context context) {
		return get(context).getString(SERVER, null);
	}

	/**
	 * commit blocks the calling thread until the write is done, so calling it from the main thread
	 * stalls the UI for that long.
	 */
	public static void setServer(Context context, String server) {
		get(context).edit().putString(SERVER, server).commit();
	}

	public static String getZipcode(Context context) {
		return get(context).getString(ZIPCODE, null);
	}

	public static void setZipcode(Context context, String zipcode) {
		get(context).edit().putString(ZIPCODE, zipcode).commit();
	}

	/** 1 China device with serial, 0 other device, -1 no device. */
	public static int getDeviceType(Context context) {
		// On a fresh install this returns -1 until setDeviceType stores 0 or 1.
		return get(context).getInt(DEVICETYPE, -1);
	}

	public static void setDeviceType(Context context, int type) {
		get(context).edit().putInt(DEVICETYPE, type).commit();
	}

	public static String getSn(Context context) {
		return get(context).getString(SN, null);
	}

	public static void setSn(Context context, String sn) {
		get(context).edit().putString(SN, sn).commit();
	}

	/** Set once the favourites hint has been shown. */
	public static String getFav(Context context) {
		// null means the hint has not been shown yet.
		return get(context).getString(FAV, null);
	}

	public static void setFav(Context context, String fav) {
		get(context).edit().putString(FAV, fav).commit();
	}

	/** The stored "lat,lng" that ZipUtil sends to the geocode server. */
	public static String getAuthcode(Context context) {
		// null until a value has been stored under this key.
		return get(context).getString(AUTHCODE, null);
	}
}
