/*
 * Downloads a per-device file from a server URL into external storage, in one folder per deviceid,
 * and skips the request when the file is already there. The return code gives the outcome. 0 means
 * the file exists, was downloaded, or the response was empty or of another content type. 1 means a
 * JSON text reply or no mounted storage. 2 means the JSON status equals one fixed string.
 */
package com.brivolio.at.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;
import org.json.JSONTokener;

public class DownloadUtil {

	public static int download(String path,String remoteid, boolean test,int deviceid)
			throws Exception {
		// deviceid is joined with "&", so path must already carry a query string.
		String strUrl = path + "&deviceid="+deviceid;
		// For example, deviceid 12 with remoteid "abc" and test true gives
		// /sdcard/7pm/12/test_abc.w.
		String filepath="/sdcard/7pm/"+deviceid+"/";
		URLConnection conn = null;
		if (isSDcard()) {
			File filedir = new File(filepath);
			if (!filedir.exists()) {
				filedir.mkdirs();
			}
			
			File f;
			if (test){
				f = new File(filepath + "test_"+remoteid+".w");
			}else{
				f = new File(filepath + remoteid+".w");
			}
			
			// Any existing file counts as downloaded, whatever its content. Parsing errors from
			// the JSON branch, such as ClassCastException or JSONException, propagate to the
			// caller.
			if(!f.exists()){				
				URL myURL = new URL(strUrl);
				conn = myURL.openConnection();
				conn.setConnectTimeout(5000);
				conn.connect();
				String contenttype=conn.getContentType();
				
				// Content types are matched by exact string, so any other value skips both
				// branches and returns 0 with nothing saved.
				if("text/html;charset=UTF-8".equals(contenttype)){
					InputStream is = conn.getInputStream();
					String result = new String(HttpObject.readStream(is));
					JSONTokener jsonTokener = new JSONTokener(result);  
					JSONObject jsonobject = (JSONObject) jsonTokener.nextValue();  
					String status= jsonobject.getString("status");
					if("遥控器数量已达到最大值".equals(status)){
						return 2;
					}
					
					return 1;
					
				}else if("application/x-msdownload".equals(contenttype)){
					InputStream is = conn.getInputStream();
					conn.getContentLength();
					// getContentLength returns -1 when the length is unknown. That case, and a
					// zero length, return 0 without creating the file.
					if (is == null || conn.getContentLength()<=0) {
						return 0;
					}
					FileOutputStream fos = new FileOutputStream(f);
					byte[] buf = new byte[1024];
					try {
						while (true) {
							int numread = is.read(buf);
							if (numread == -1) {
								break;
							}
							fos.write(buf, 0, numread);
						}
					} catch (IOException e) {
						// a part file would count as downloaded next time
						fos.close();
						f.delete();
						throw e;
					} finally {
						fos.close();
						is.close();
					}
					return 0;
				}
				
			}
			
		} else {
			return 1;
		}
		return 0;
	}

	/**
	 * Checks /sdcard/<fileDir>/<name>. It does not use the 7pm path that download builds.
	 */
	public static boolean fileIsExists(String fileDir, String name) {
		File f = new File("/sdcard/" + fileDir + "/" + name);
		if (f.exists()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True only for MEDIA_MOUNTED, so a read-only mount counts as no card.
	 */
	public static boolean isSDcard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
}
