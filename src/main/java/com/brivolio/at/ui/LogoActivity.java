/*
 * Runs a startup screen that first checks for a newer app version, then requires a wired headset
 * and runs a GoldenCheck before opening the next screen. Version results arrive on handler through
 * handleMessage, and both upgrade-dialog buttons and the no-network path send
 * MESSAGE_HAS_NO_NEW_VERSION, which starts the headset stage. GoldenCheck reports to mHandler,
 * which retries or stores a device type and calls finishAni. finishAni picks ControlActivity,
 * SeriesActivity or GuideActivity from the stored server, serial and device type. The
 * insert-device dialog and isFinished tie the back key, headset state and onDestroy into the same
 * flow.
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
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.galnotor.at.ui.R;
import com.brivolio.at.entity.URLData;
import com.brivolio.at.service.UpdateService;
import com.brivolio.at.utils.GoldenCheck;
import com.brivolio.at.utils.MediaPlayerUtil;
import com.brivolio.at.utils.NetUtil;
import com.brivolio.at.utils.SharedPreferencesHelper;
import com.brivolio.at.utils.VersionUtil;
import com.brivolio.at.utils.XLog;

public class LogoActivity extends Activity implements Handler.Callback {

	private static final String TAG = LogoActivity.class.getSimpleName();
	/**
	 * Reopens itself from its dismiss listener until a wired headset is found or isFinished is
	 * set.
	 */
	private AlertDialog insertDevice;
	private GoldenCheck gc;
	/**
	 * Counts GoldenCheck retries for message 1; it is reset to 0 when the fallback to device type
	 * 0 is taken.
	 */
	private int first = 0;
	/**
	 * Set by a second quick back press or by onDestroy; it stops the insert-device and upgrade
	 * dialogs from being shown again.
	 */
	private boolean isFinished = false;
	/**
	 * Time of the last back press that showed the press-again toast.
	 */
	private long exitTime = 0;
	private AlertDialog mVersionDialog;
	private AudioManager am;
	private HeadSetReceiver mReceiver;
	private ProgressDialog progressDialog;

	/**
	 * Receives only the version-check messages, which are handled in handleMessage below.
	 */
	private Handler handler;
	/**
	 * Receives GoldenCheck results, because gc.begin is always given this handler.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0: {
					// A result that arrives while the insert-device dialog is showing is dropped,
					// so no device type is stored then.
					if (insertDevice == null
							|| (insertDevice != null && !insertDevice.isShowing())) {
						SharedPreferencesHelper.setDeviceType(LogoActivity.this,
								1);
						finishAni();
					}
					break;
				}
				case 1: {
					// Because of the first test this reduces to the dialog being non-null and
					// showing; a result in that state is ignored.
					if (insertDevice != null
							&& (insertDevice == null || insertDevice
									.isShowing())) {
						break;
					} else {
						// retry the check before falling back to device type 0
						if (first < 2) {
							gc.begin(mHandler);
							first++;
						} else {
							// With first starting at 0, the first two failures call gc.begin
							// again, and the third stores type 0.
							first = 0;
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							SharedPreferencesHelper.setDeviceType(LogoActivity.this,
									0);
							finishAni();
						}

					}
					break;
				}

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.logo);
		am = (AudioManager) getSystemService(AUDIO_SERVICE);

		insertDevice = new AlertDialog.Builder(this)
				.setMessage(getText(R.string.insert_device))
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		// Tapping OK or pressing back both dismiss the dialog and reach this listener.
		insertDevice.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// onDestroy dismisses it too: a destroyed screen starts no check.
				if (am.isWiredHeadsetOn() && !isDestroyed()) {
					if (progressDialog != null)
						progressDialog.show();
					MediaPlayerUtil.setMaxVolume(LogoActivity.this);
					gc.begin(mHandler);
				} else {
					if (!isFinished) {
						insertDevice.show();
					} else {
						finish();
					}

				}
			}
		});
		insertDevice.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// The first press, or one more than 2000 ms after the last toast, only warns; a
				// press within 2000 ms marks the screen finished.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					if (System.currentTimeMillis() - exitTime > 2000) {
						Toast.makeText(
								LogoActivity.this,
								LogoActivity.this.getResources().getString(
										R.string.pressagain), Toast.LENGTH_SHORT)
								.show();
						exitTime = System.currentTimeMillis();
					} else {
						isFinished = true;
					}
				}

				// Returning false lets the dialog handle back itself, which dismisses it and runs
				// the dismiss listener. That listener reopens the dialog, or finishes the screen
				// once isFinished is set.
				return false;
			}
		});

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(
				R.string.waitforload));
		progressDialog.setCancelable(false);
		
		handler = new Handler(this);
		// Upgrade dialog, shown on MESSAGE_HAS_NEW_VERSION; both buttons send
		// MESSAGE_HAS_NO_NEW_VERSION so the headset stage still runs.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.software_upgrade_title);
		builder.setMessage(R.string.software_upgrade_msg);
		builder.setPositiveButton(R.string.software_upgrade,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				Intent updateIntent = new Intent(LogoActivity.this,
						UpdateService.class);
				updateIntent.putExtra("titleId", R.string.app_name);
				startService(updateIntent);
				handler.obtainMessage(VersionUtil.MESSAGE_HAS_NO_NEW_VERSION).sendToTarget();
			}
		});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				handler.obtainMessage(VersionUtil.MESSAGE_HAS_NO_NEW_VERSION).sendToTarget();
			}
		});
		// Not cancelable, so one of the two buttons must be pressed for startup to continue.
		builder.setCancelable(false);
		mVersionDialog = builder.create();
		// MESSAGE_HAS_NO_NEW_VERSION is handled only after onCreate returns, so gc, created below, is
		// set by then.
		if(!NetUtil.hasInternet(this)){
			handler.obtainMessage(VersionUtil.MESSAGE_HAS_NO_NEW_VERSION).sendToTarget();
		}else{
			if(progressDialog!=null)progressDialog.show();
			VersionUtil.check(this, 1, handler, VersionUtil.getVersion(this));
		}
		// gc must exist before any MESSAGE_HAS_NO_NEW_VERSION is handled, since its case and onDismiss
		// call gc.begin.
		gc = new GoldenCheck();
	}

	/**
	 * Routes to the next screen in a Runnable posted to a new Handler on the calling thread's
	 * looper. The activity then finishes.
	 */
	public void finishAni() {
		Handler handler = new Handler();
		handler.post(new Runnable() {

			@Override
			public void run() {
				String rooDomain = SharedPreferencesHelper
						.getServer(LogoActivity.this);
				String sn = SharedPreferencesHelper.getSn(LogoActivity.this);
				int deviceType = SharedPreferencesHelper
						.getDeviceType(LogoActivity.this);
				Intent intent;

				// For example, type 1 with a saved server but an empty serial opens
				// SeriesActivity. Type 1 with no server saves rooturl_cn and opens GuideActivity.
				switch (deviceType) {
					case 0: {
						if (!TextUtils.isEmpty(rooDomain)) {

							intent = new Intent(LogoActivity.this,
									ControlActivity.class);
						} else {
							SharedPreferencesHelper.setServer(
									LogoActivity.this, URLData.rooturl_en);
							intent = new Intent(LogoActivity.this,
									GuideActivity.class);
						}

						break;
					}

					case 1: {
						if (!TextUtils.isEmpty(rooDomain)) {
							if (!TextUtils.isEmpty(sn)) {
								intent = new Intent(LogoActivity.this,
										ControlActivity.class);
								SharedPreferencesHelper.setServer(
										LogoActivity.this, URLData.rooturl_cn);
							} else {
								intent = new Intent(LogoActivity.this,
										SeriesActivity.class);
							}
						} else {
							SharedPreferencesHelper.setServer(
									LogoActivity.this, URLData.rooturl_cn);
							intent = new Intent(LogoActivity.this,
									GuideActivity.class);
						}
						break;
					}

					// Type -1, which the headset-missing paths store, reaches here if this
					// Runnable runs before a check stores 0 or 1.
					default:
						throw new IllegalArgumentException(
								"illegal device type");

				}
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set before the dialogs are dismissed, so the insert-device dismiss listener finishes
		// instead of reopening the dialog.
		isFinished = true;
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		if (gc != null) {
			gc.destroy();
		}
		if (insertDevice != null && insertDevice.isShowing()) {
			insertDevice.dismiss();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (mVersionDialog != null && mVersionDialog.isShowing()) {
			mVersionDialog.dismiss();
		}
	}

	/**
	 * Registered only when the headset stage starts without a headset; it reopens the
	 * insert-device dialog on unplug.
	 */
	private class HeadSetReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Volume is raised on every headset broadcast, whatever its state.
			MediaPlayerUtil.setMaxVolume(context);
			if (intent.hasExtra("state")) {
				XLog.d(TAG,
						"onreceive state = " + intent.getIntExtra("state", 0));
				// state 0: headset unplugged
				if (intent.getIntExtra("state", 0) == 0) {
					SharedPreferencesHelper.setDeviceType(LogoActivity.this,
							-1);
					insertDevice.show();
				}
			}
		}

	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		
		case VersionUtil.MESSAGE_HAS_NO_NEW_VERSION:
			// Clearing a pending MESSAGE_HAS_NEW_VERSION keeps the upgrade dialog from popping up once
			// the headset check has started.
			handler.removeMessages(VersionUtil.MESSAGE_HAS_NEW_VERSION);
			handler.removeMessages(VersionUtil.MESSAGE_HAS_NO_NEW_VERSION);
			// With a headset present, the check starts at once behind the non-cancelable progress
			// dialog.
			if (am.isWiredHeadsetOn()) {
				if (progressDialog != null)
					progressDialog.show();
				MediaPlayerUtil.setMaxVolume(this);
				gc.begin(mHandler);
			} else {
				// Stores type -1 until a GoldenCheck result replaces it with 0 or 1.
				SharedPreferencesHelper.setDeviceType(this, -1);
				insertDevice.show();
				mReceiver = new HeadSetReceiver();
				IntentFilter filter = new IntentFilter(
						Intent.ACTION_HEADSET_PLUG);
				registerReceiver(mReceiver, filter);
			}
			break;
			
		case VersionUtil.MESSAGE_HAS_NEW_VERSION:
			// Clearing a pending MESSAGE_HAS_NO_NEW_VERSION leaves the headset check to the upgrade
			// dialog buttons, which both send it.
			handler.removeMessages(VersionUtil.MESSAGE_HAS_NO_NEW_VERSION);
			if(progressDialog!=null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			// Skipped after a double back press or onDestroy, so a late version result cannot
			// reopen the upgrade dialog.
			if(mVersionDialog!=null && !isFinished){
				mVersionDialog.show();
			}
			break;

		}
		// Returning false lets Handler run its own handleMessage as well; handler is a plain
		// Handler, so that step adds nothing.
		return false;
	}
}
