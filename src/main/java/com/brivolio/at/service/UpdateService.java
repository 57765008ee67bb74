/*
 * Started service that downloads an update package to external storage, then opens
 * InstallActivity. onStartCommand resolves the target file, posts a 0% notification and starts
 * UpdateRunnable on a new thread. That thread calls downloadUpdateFile, which rewrites the same
 * notification with id 0 as progress grows, and reports back through updateHandler on the main
 * thread. The fields set in onStartCommand are shared with the worker thread, so they must be
 * assigned before it starts.
 */
package com.brivolio.at.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.galnotor.at.ui.R;
import com.brivolio.at.ui.InstallActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateService extends Service {

	/* 下载完成 */
	private static final int DOWNLOAD_COMPLETE = 1;
	/* 下载失败 */
	private static final int DOWNLOAD_FAIL = 2;
	/**
	 * String resource id used for the saved file name; app_name when the intent has no titleId
	 * extra.
	 */
	private int titleID = 0;
	private File updateDir = null;
	private File updateFile = null;

	/* 通知栏 */
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	/* 通知栏跳转Intent */
	private PendingIntent updatePendingIntent = null;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			titleID = intent.getIntExtra("titleId", R.string.app_name);

			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState()))
			{
				// Only with mounted storage are updateDir and updateFile set; otherwise they keep
				// their previous values, null on a first start.
				updateDir = new File(Environment.getExternalStorageDirectory(),
						downloadDir);
				updateFile = new File(updateDir.getPath(), getResources()
						.getString(titleID) + ".apk");
			}

			this.updateNotificationManager = (NotificationManager) this
					.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			this.updateNotification = new Notification();

			this.updateNotification.icon = R.drawable.ic_launcher;
			this.updateNotification.tickerText = this.getResources().getString(
					R.string.download_tick);
			// updatePendingIntent is never assigned, so the notification gets a null
			// contentIntent.
			setLatestEventInfo(this.updateNotification,
					this.getString(R.string.download_tick), "0%",
					updatePendingIntent);
			this.updateNotificationManager.notify(0, updateNotification);

			Thread thread = new Thread(new UpdateRunnable());
			thread.start();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private String downloadDir = "app/download/";

	private Handler updateHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Only DOWNLOAD_COMPLETE has a case, so a DOWNLOAD_FAIL message is received and
			// ignored.
			switch (msg.what)
			{
			case DOWNLOAD_COMPLETE:
			{
				Intent installAPK = new Intent(UpdateService.this,
						InstallActivity.class);
				// NEW_TASK is required because the activity is started from a Service context
				// rather than an Activity.
				installAPK.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(installAPK);
			}
			}
		};
	};

	class UpdateRunnable implements Runnable
	{
		Message message = updateHandler.obtainMessage();

		public void run()
		{
			// Success is set up front, but the message is only sent when downloadUpdateFile
			// returns more than zero bytes, so a zero return sends nothing.
			message.what = DOWNLOAD_COMPLETE;

			try
			{
				if (!updateDir.exists())
				{
					updateDir.mkdirs();
				}
				if (!updateFile.exists())
				{
					updateFile.createNewFile();
				} else
				{
					updateFile.delete();
					updateFile.createNewFile();
				}
				// 通过Http协议下载
				if (downloadUpdateFile("http://www.remote-vendor.example/download/app_update.apk",
						updateFile) > 0)
				{
					// down success
					updateHandler.sendMessage(message);
				}
			} catch (Exception e)
			{
				// Any exception here, including one from updateDir or updateFile being null after
				// an unmounted start, sends the message as DOWNLOAD_FAIL.
				message.what = DOWNLOAD_FAIL;
				// 下载失败
				updateHandler.sendMessage(message);
			}

		}
	}

	/**
	 * Streams downloadUrl into saveFile, overwriting it, and returns the bytes written, or 0 after
	 * any failure. Progress goes to the shared notification, so updateNotification and its manager
	 * must already be set.
	 */
	public long downloadUpdateFile(String downloadUrl, File saveFile)
	{
		int downloadCount = 0;
		int currentSize = 0;
		long totalSize = 0;
		int updateTotalSize = 0;
		HttpURLConnection httpConnection = null;
		InputStream is = null;
		FileOutputStream fos = null;

		try
		{
			URL url = new URL(downloadUrl);
			httpConnection = (HttpURLConnection) url.openConnection();
			if (currentSize > 0)
			{
				httpConnection.setRequestProperty("RANGE", "bytes="
						+ currentSize + "-");
			}
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(20000);
			updateTotalSize = httpConnection.getContentLength();
			// Only 404 is rejected here; other error codes surface as an IOException from
			// getInputStream.
			if (httpConnection.getResponseCode() == 404)
			{
				throw new Exception("fail!");
			}
			is = httpConnection.getInputStream();
			fos = new FileOutputStream(saveFile, false);
			byte buffer[] = new byte[4096];
			int readsize = 0;
			while ((readsize = is.read(buffer)) > 0)
			{
				fos.write(buffer, 0, readsize);
				totalSize += readsize;
				// no progress without a length to count it against
				if (updateTotalSize > 0 && ((downloadCount == 0)
						|| (int) (totalSize * 100 / updateTotalSize) - 1 > downloadCount))
				{
					// Updates are throttled: for a 10,000,000-byte file the first 4096-byte read
					// posts 0% and sets the count to 1, the next post waits until 3% (3 - 1 > 1),
					// and after that about one per percent point.
					downloadCount += 1;

					setLatestEventInfo(updateNotification,
							this.getString(R.string.downloading), (int) (totalSize
									* 100 / updateTotalSize) + "%", updatePendingIntent);
					updateNotificationManager.notify(0, updateNotification);
				}
			}
		} catch (MalformedURLException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
			// a download cut short is no download
			totalSize = 0;
		} catch (Exception e)
		{
			e.printStackTrace();
			totalSize = 0;
		} finally
		{
			// Runs on success and failure alike; close errors are only printed, so they never
			// change the returned count.
			if (httpConnection != null)
			{
				httpConnection.disconnect();
			}
			if (is != null)
			{
				try
				{
					is.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (fos != null)
			{
				try
				{
					fos.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return totalSize;
	}

	/** Stands for Notification.setLatestEventInfo, which the platform no longer has. */
	private static void setLatestEventInfo(Notification notification, CharSequence title,
			CharSequence text, PendingIntent intent) {
		notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
		notification.contentIntent = intent;
	}
}
