/*
 * Hands the downloaded APK, named after the app and stored under app/download on external storage,
 * to the system installer as a file URI, then cancels notification 0 and closes without animation.
 */
package com.brivolio.at.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.galnotor.at.ui.R;

import java.io.File;

public class InstallActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent notify_Intent = new Intent(Intent.ACTION_VIEW);

		File file = new File(Environment.getExternalStorageDirectory()
				+ "/app/download/" + getString(R.string.app_name) + ".apk");

		notify_Intent.setDataAndType(Uri.parse("file://" + file.toString()),
				"application/vnd.android.package-archive");
		startActivity(notify_Intent);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(0);
		overridePendingTransition(0, 0);
		// Finishes at once so this screen never stays on the back stack behind the installer.
		finish();
	}
}
