/*
 * Sends the value stored by SharedPreferencesHelper.getAuthcode as the latlng parameter, with
 * sensor=true, in a GET to URLData.zipurl, and returns the postal code parserZip extracts, or an
 * empty string.
 */
package com.brivolio.at.utils;

import android.content.Context;

import com.brivolio.at.entity.URLData;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ZipUtil {
   public static String getZipCode(Context context) throws Exception{
	   String latlng=SharedPreferencesHelper.getAuthcode(context);
	   Map<String,String> map=new HashMap<String,String>();
	   map.put("latlng", latlng);
	   map.put("sensor", "true");
	   InputStream inputStream=HttpObject.sendGetRequest(URLData.zipurl, map,"utf-8");
	   String zipcode=XmlUtil.parserZip(inputStream);
	   inputStream.close();
	   return zipcode;
   }
}
