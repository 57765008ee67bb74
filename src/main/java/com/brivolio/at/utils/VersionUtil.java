/*
 * Fetches the latest version number for a type id on a background thread and tells a Handler
 * whether it is newer than the client's version, reporting every failure as no new version;
 * getVersion reads the installed versionName, or null if that lookup fails.
 */
package com.brivolio.at.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class VersionUtil {
	/**
	 * Message codes sent to the Handler passed to check.
	 */
	public static final int MESSAGE_HAS_NO_NEW_VERSION=3;
	public static final int MESSAGE_HAS_NEW_VERSION=4;
	public static void check(final Context context,final int typeId,final Handler handler,final String version_client){
		
		new Thread(new Runnable(){

			@Override
			public void run() {
				try{
					InputStream in=HttpObject.sendHttpPostRequest("http://api.example:8080/VersionAPI/interface/GetVersion?typeid="+typeId, new HashMap<String,String>());
					String result=new String(HttpObject.readStream(in), "UTF-8");
					JSONObject result_json=new JSONObject(result);
					String version_server=result_json.getString("version");
					if(version_server!=null){
					// Split on a literal dot, since split takes a regular expression.
					String[] sarr=version_server.split("\\.");
					String[] carr=version_client.split("\\.");
					// Compares major, then minor, then patch numerically, moving on only when they
					// tie: server 1.10.0 against client 1.9.5 is newer because 10 > 9, while equal
					// versions reach the innermost else and report none.
					if(Integer.parseInt(sarr[0])>Integer.parseInt(carr[0])){
						handler.obtainMessage(MESSAGE_HAS_NEW_VERSION).sendToTarget();
					}else if(Integer.parseInt(sarr[0])==Integer.parseInt(carr[0])){
						if(Integer.parseInt(sarr[1])>Integer.parseInt(carr[1])){
							handler.obtainMessage(MESSAGE_HAS_NEW_VERSION).sendToTarget();
						}else if(Integer.parseInt(sarr[1])==Integer.parseInt(carr[1])){
							if(Integer.parseInt(sarr[2])>Integer.parseInt(carr[2])){
								handler.obtainMessage(MESSAGE_HAS_NEW_VERSION).sendToTarget();
							}else{
								handler.obtainMessage(MESSAGE_HAS_NO_NEW_VERSION).sendToTarget();
							}
						}else{
							handler.obtainMessage(MESSAGE_HAS_NO_NEW_VERSION).sendToTarget();
						}
					}else{
						handler.obtainMessage(MESSAGE_HAS_NO_NEW_VERSION).sendToTarget();
					}
					}
					
				}catch(Exception e){
					// Network, JSON and number errors, and a version with too few parts to
					// compare, all end up here.
					handler.obtainMessage(MESSAGE_HAS_NO_NEW_VERSION).sendToTarget();
					e.printStackTrace();
				}
			}
			
		}).start();
		
	}
	
	public static String getVersion(Context context) {
		String version = null;
		try {
			// 获取包管理者
			PackageManager pm = context.getPackageManager();
			// 获取包信息
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
					0);
			version = packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}
}
