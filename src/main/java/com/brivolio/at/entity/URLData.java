/*
 * Central table of server roots, request paths and a few absolute addresses. The interface paths
 * are meant to be appended to one of the four regional roots. Most fields are public static and
 * not final, so any code can reassign them at runtime.
 */
package com.brivolio.at.entity;

public class URLData
{
	private static final String upLoadConditionCode = "interface/GetConditionCodeFile3";
	public static String rooturl_en = "http://www.remote-vendor.example/RemoteAPI/";
	public static String rooturl_cn = "http://cn.remote-vendor.example:8080/RemoteAPI/";
	public static String rooturl_tw = "http://www.remote-vendor.example/RemoteAPI_TW/";
	public static String rooturl_europe = "http://www.remote-vendor.example/RemoteAPI_EUR/";
	/**
	 * The three brand paths hold the same value.
	 */
	public static String getbrandurl = "interface/GetBrands"; // TV
	public static String getcnbrandurl = "interface/GetBrands"; // TV China
	public static String getbrandurl_stb = "interface/GetBrands"; // STB world
	public static String getmodelurl = "interface/GetModels";
	public static String downloadtesturl = "interface/GetTestConditionFile";
	public static String downloadurl = "interface/GetFileByRemoteID";
	public static String zipurl = "http://maps.googleapis.com/maps/api/geocode/xml";
	// 验证序列号
	public static String serialcheckurl = "http://cn.remote-vendor.example:8080/RemoteAPI/interface/ValidateSn";
	// 测试机型版本号更新
	public static String checkversion = "http://www.remote-vendor.example/server/checkversion";
	public static String downapkurl = "http://www.remote-vendor.example/server/downapk";

	public static final String POSTURL = "interface/GetConditionCodeFile";

	/**
	 * Prefixes the upload path with the root for area 0 (cn), 1 (en), 2 (tw) or 3 (europe); area
	 * 2, for example, gives rooturl_tw followed by the path. Any other area yields an empty string
	 * rather than an exception.
	 */
	public static String getUploadConditionCodeURL(int area)
	{
		switch (area)
		{
		case 0:
			return rooturl_cn + upLoadConditionCode;
		case 1:
			return rooturl_en + upLoadConditionCode;
		case 2:
			return rooturl_tw + upLoadConditionCode;
		case 3:
			return rooturl_europe + upLoadConditionCode;
		default:
			return "";
		}
	}

}
