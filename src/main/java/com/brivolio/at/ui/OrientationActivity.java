/*
 * Base activity that locks the screen to portrait and feeds accelerometer readings to
 * ChangeOrientationHandler. It watches headset plug broadcasts: pulling the device out covers the
 * UI and sets the stored device type to -1. Plugging it back in while the type is -1 starts a
 * device-type check that reports to mHandler. Device type 1 leads to a serial-number check
 * (SnCheckTask), whose status code mHandler turns into showing the UI, a dialog or a toast. Back
 * must be pressed twice within 2 seconds to stop HeadsetService and finish.
 */
package com.brivolio.at.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.galnotor.at.ui.R;
import com.brivolio.at.entity.URLData;
import com.brivolio.at.handler.ChangeOrientationHandler;
import com.brivolio.at.listener.OrientationSensorListener;
import com.brivolio.at.utils.CommunicationUtil;
import com.brivolio.at.utils.HttpObject;
import com.brivolio.at.utils.SharedPreferencesHelper;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class OrientationActivity extends Activity {

	private OrientationSensorListener listener;
	private SensorManager sm;
	private Sensor sensor;
	private AlertDialog dialog;
	public static final int MESSAGE_FW_TYPE = 1;
	public static final int MESSAGE_CHECK_SN = 2;
	private Handler handler;
	private HeadSetReceiver mReceiver;

	private ProgressDialog progressDialog;
	/**
	 * Handles MESSAGE_FW_TYPE, a device type in obj, and MESSAGE_CHECK_SN, a status code in obj,
	 * on the main thread; both obj values must be Integers.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MESSAGE_FW_TYPE:
				int deviceType = (Integer) msg.obj;
				// Type 1 needs a saved serial number: none goes to SeriesActivity, an existing one
				// is checked on the server.
				if (deviceType == 1) {
					SharedPreferencesHelper.setDeviceType(
							OrientationActivity.this, 1);
					String sn = SharedPreferencesHelper
							.getSn(OrientationActivity.this);
					if (TextUtils.isEmpty(sn)) {
						Intent intent = new Intent(OrientationActivity.this,
						SeriesActivity.class);

						OrientationActivity.this.startActivity(intent);
						OrientationActivity.this.finish();
					} else {		 
						new SnCheckTask(OrientationActivity.this, sn, mHandler)
						.execute();
					}
					
				} else if (deviceType == 2) {
					SharedPreferencesHelper.setDeviceType(
							OrientationActivity.this, 0);
					setUIVisible(true);
				}
				break;
			case MESSAGE_CHECK_SN:
				int result = (Integer) msg.obj;
				if (result == 0) {
					setUIVisible(true);
				} else if (result == 1) {
					// A dialog already showing is left alone, so repeated results never stack
					// dialogs.
					if (dialog != null && dialog.isShowing()) {
						return;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(
							OrientationActivity.this);
					builder.setMessage(R.string.only_china_use);
					builder.setNegativeButton(R.string.exit,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									OrientationActivity.this.finish();
								}
							});
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					dialog = builder.create();
					dialog.show();
				} else if (result == 2) {
					if (dialog != null && dialog.isShowing()) {
						return;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(
							OrientationActivity.this);
					builder.setMessage(R.string.sn_invalid);
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											OrientationActivity.this,
											SeriesActivity.class);
									OrientationActivity.this
											.startActivity(intent);
									dialog.dismiss();
									OrientationActivity.this.finish();
								}
							});
					dialog = builder.create();
					dialog.show();
				} else if (result == -1) {
					Toast.makeText(OrientationActivity.this,
							R.string.connection_error, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			default:
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		progressDialog = new ProgressDialog(OrientationActivity.this);
		progressDialog.setMessage("Loading...");
		handler = new ChangeOrientationHandler(this);

		// The listener registered here is unregistered in onPause and registered again in
		// onResume.
		sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		listener = new OrientationSensorListener(handler);
		sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI);
	}

	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// After the screen's layout is set: the sticky broadcast may arrive at once.
		mReceiver = new HeadSetReceiver();
		registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}

	protected void onStart() {
		super.onStart();

		// Started by action with this package set, so the intent resolves inside this app.
		Intent i = new Intent("com.brivolio.at.service.HeadsetService");
		i.setPackage(getPackageName());
		startService(i);
	}

	protected void onResume() {
		// 添加加速器传感器的监听器
		sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI);
		super.onResume();
	}

	protected void onPause() {
		// 解除加速器传感器的监听器
		sm.unregisterListener(listener);
		super.onPause();
	}

	/**
	 * Time of the last back press that only showed the hint; 0 at first, so the first press always
	 * shows it.
	 */
	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitapp();

		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent i = new Intent("com.brivolio.at.service.HeadsetService");
			i.setPackage(getPackageName());
			stopService(i);

		}

		return false;
	}

	public void exitapp() {
		// Presses more than 2000 ms apart only show the hint; for example a second press 1500 ms
		// after the first stops the service and finishes.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			Toast.makeText(
					this,
					this.getResources().getString(R.string.pressagain),
					Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			Intent i = new Intent("com.brivolio.at.service.HeadsetService");
			i.setPackage(getPackageName());
			stopService(i);
			finish();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onPostCreate.
		unregisterReceiver(mReceiver);
	}

	private void setUIVisible(boolean visible) {
		// true hides the corver image so the screen beneath shows; false puts the cover back over
		// it.
		ImageView iv = (ImageView) findViewById(R.id.corver);

		if (visible) {
			iv.setVisibility(View.GONE);
		} else {
			iv.setVisibility(View.VISIBLE);
		}
	}

	private class HeadSetReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			ImageView iv = (ImageView) findViewById(R.id.corver);

			// A "state" of 0 means unplugged and 1 means plugged in.
			if (intent.hasExtra("state")) {
				if (intent.getIntExtra("state", 0) == 0) {
					setUIVisible(false);
					Toast.makeText(context, R.string.insert_device,
							Toast.LENGTH_SHORT).show();
					// -1 marks the device as removed, which the plug-in branch below looks for.
					SharedPreferencesHelper.setDeviceType(
							OrientationActivity.this, -1);
				} else if (intent.getIntExtra("state", 0) == 1) {
					int deviceTypeData = SharedPreferencesHelper
							.getDeviceType(OrientationActivity.this);
					// Plugged in again after it was pulled out: check the device anew.
					if (deviceTypeData == -1) {
						CommunicationUtil.checkDeviceType(mHandler,
								OrientationActivity.this);
					}
				}
			}
		}
	}

	/**
	 * Checks the saved serial number against the server and posts the status to the given handler
	 * as MESSAGE_CHECK_SN.
	 */
	class SnCheckTask extends AsyncTask<Void, Void, Integer> {

		String url;
		String sn;
		Context context;
		Handler handler;

		public SnCheckTask(Context context, String sn, Handler handler) {
			this.context = context;
			this.sn = sn;
			this.handler = handler;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String udid = tm.getDeviceId();
			// Falls back to ANDROID_ID when the telephony device id is null or empty.
			if (udid == null || udid.length() == 0) {
				udid = Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			}
			String snpart = "sn=" + sn;
			String uuidpart = "&udid=" + udid;
			url = URLData.serialcheckurl + "?" + snpart + uuidpart;
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Stays -1 when the request, the JSON or the number parse fails; for example
			// {"status":"2"} yields 2, the invalid-serial dialog.
			int result = -1;

			try {

				InputStream in;
				String string;

				in = HttpObject.sendHttpPostRequest(url,
						new HashMap<String, String>());
				string = new String(HttpObject.readStream(in));

				JSONObject obj = new JSONObject(string);
				result = Integer.valueOf(obj.getString("status"));

			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Dismisses the dialog shown in onPreExecute before handing the result to mHandler.
			progressDialog.dismiss();
			Message msg = handler.obtainMessage();
			msg.what = MESSAGE_CHECK_SN;
			msg.obj = result;
			msg.sendToTarget();
		}

	}
}
