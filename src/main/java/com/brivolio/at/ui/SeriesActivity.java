/*
 * Asks for a serial number split over input fields, checks it with a server, and gates the flow on
 * a wired headset. A HEADSET_PLUG receiver shows a cover and the insert-device dialog on unplug.
 * Dismissing that dialog with a headset present calls GoldenCheck.begin with mHandler, whose what
 * 0 and what 1 messages record the device type and either re-check the stored serial or open
 * NationActivity. checkSN sends the serial and a device id on a worker thread and posts the parsed
 * status to handler on the main thread. isFinished, first, sn and the dialogs are shared by these
 * callbacks.
 */
package com.brivolio.at.ui;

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
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.galnotor.at.ui.R;
import com.brivolio.at.entity.URLData;
import com.brivolio.at.utils.GoldenCheck;
import com.brivolio.at.utils.HttpObject;
import com.brivolio.at.utils.MediaPlayerUtil;
import com.brivolio.at.utils.NetUtil;
import com.brivolio.at.utils.SharedPreferencesHelper;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class SeriesActivity extends OrientationActivity implements View.OnClickListener,TextWatcher{

	private EditText snFirst;
	private EditText snSecond;
	private EditText snThird;
	private EditText snFour;
	private Button submitBtn;
	private GoldenCheck gc;
	/**
	 * Codes for handler: 1 carries the parsed status in obj, and 2 marks any failure of the
	 * request or the parse.
	 */
	private static final int MESSAGE_GETBINDSERIAL=1;
	private static final int MESSAGE_SERIALVALID=2;
	private HeadSetReceiver mReceiver;
	private ProgressDialog progressDialog;
	/**
	 * Counts repeats after a what 1 message on mHandler; 0 means begin has not yet been repeated.
	 */
	private int first = 0;
	private ImageView cover;
	private AlertDialog insertDeviceDialog;
	private AlertDialog hintDialog;
	/**
	 * Set by a second back press within 2000 ms on the insert dialog, or by onDestroy. With it set
	 * and no headset, onDismiss finishes the screen instead of reopening the dialog.
	 */
	private boolean isFinished = false;
	/**
	 * Time of the last back press that showed the toast; it opens the 2000 ms window for the
	 * second press.
	 */
	private long exitTime = 0;
	/**
	 * Serial from the last submit; handler stores it on status 0.
	 */
	private String sn;
	private String udid;
	private String strUrl;
	private AudioManager am;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.series);
		am=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
		NetUtil.checkInternet(SeriesActivity.this);
		
		// The dialog keeps the default cancelable setting, so back dismisses it and runs the
		// dismiss listener below.
		insertDeviceDialog = new AlertDialog.Builder(SeriesActivity.this)
		.setMessage(R.string.insert_device)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.create();
		insertDeviceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// onDestroy dismisses it too: a destroyed screen starts no probe.
				if(am.isWiredHeadsetOn() && !isDestroyed())
				{
					if(progressDialog != null)
						progressDialog.show();
					MediaPlayerUtil.setMaxVolume(SeriesActivity.this);
					gc.begin(mHandler);
				}else if(!isFinished){
					// With no headset and no exit flag, the dialog reopens, so the only ways past
					// it are plugging in or a double back press.
					insertDeviceDialog.show();
				}else{
					SeriesActivity.this.finish();
				}
			}
		});
		
		insertDeviceDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					// Example: a back press at 10000 ms with exitTime 0 shows the toast and sets
					// exitTime to 10000. Another press at 11500 ms falls within 2000 ms and sets
					// isFinished.
					if (System.currentTimeMillis() - exitTime > 2000) {
						Toast.makeText(SeriesActivity.this,getResources().getString(R.string.pressagain),Toast.LENGTH_SHORT).show();
						exitTime = System.currentTimeMillis();
					} else {
						isFinished = true;
					}
				}
				// Returning false keeps the dialog's default back handling, which dismisses it and
				// so runs onDismiss.
				return false;
			}
		});
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.dialog_message_check_sn));
		// Not cancelable, so only handler, mHandler or onDestroy close it.
		progressDialog.setCancelable(false);
		
		submitBtn=(Button) this.findViewById(R.id.button1);
		submitBtn.setOnClickListener(this);
		gc = new GoldenCheck();
		
		cover = (ImageView)this.findViewById(R.id.corver);
		mReceiver = new HeadSetReceiver();
        // HEADSET_PLUG is a sticky broadcast, so registering delivers the current plug state at
        // once. The insert dialog therefore appears right away if nothing is plugged in.
        IntentFilter mFilters = new IntentFilter("android.intent.action.HEADSET_PLUG");
        registerReceiver(mReceiver, mFilters);
        
        snFirst = (EditText)this.findViewById(R.id.editText1);
        snSecond = (EditText)this.findViewById(R.id.editText2);
        snThird = (EditText)this.findViewById(R.id.editText3);
        snFour = (EditText)this.findViewById(R.id.editText4);
        snFirst.addTextChangedListener(this);
        snSecond.addTextChangedListener(this);
        snThird.addTextChangedListener(this);
        snFour.addTextChangedListener(this);
	}


	public void onClick(View v) {
		// Without a connection only the warning appears, and the fields are not read.
		if(!NetUtil.hasInternet(this)){
			NetUtil.alertWaring(this);	
		}else{
		switch(v.getId())
		{
		case R.id.button1:
			String sn1 = snFirst.getText().toString();
			String sn2 = snSecond.getText().toString();
			String sn3 = snThird.getText().toString();
			String sn4 = snFour.getText().toString();
			// Only lengths of 4, 4 and 3 pass. Example: ABCD, EFGH and IJK give the 11-character
			// sn ABCDEFGHIJK. Any other lengths show the invalid-serial dialog, whose cancel
			// button only closes it.
			if(sn1.length() == 4 && sn2.length() == 4 && sn3.length() == 3)
			{
				sn = sn1+sn2+sn3;
				checkSN(sn);
			}else{
				AlertDialog.Builder builder=new AlertDialog.Builder(SeriesActivity.this);
				builder.setTitle(getResources().getString(R.string.invalidseries));
				builder.setPositiveButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
						
					}});
				builder.show();
			}
			break;
		default:
			break;
		}
		}
	}
	
	private void checkSN(String sn)
	{
		TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Takes the telephony device id, falling back to Settings.Secure.ANDROID_ID when it is
		// null or empty.
		udid = TelephonyMgr.getDeviceId();
		if(TextUtils.isEmpty(udid))
		{
			udid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		String snpart = "sn="+sn;
		String uuidpart="&udid="+udid;
		// The serial and the id travel in the query string; the POST body map is empty.
		strUrl = URLData.serialcheckurl+"?"+snpart+uuidpart;
		progressDialog.show();
		new Thread(){
			public void run()
			{
				// The Message comes from handler, so sendMessage below hands the result back to
				// the main thread while the request itself runs on this worker thread.
				Message message=handler.obtainMessage();
				try {
					InputStream in = HttpObject.sendHttpPostRequest(strUrl, new HashMap<String,String>());
					String jsonstr=new String(HttpObject.readStream(in));
					JSONObject jsonObject = new JSONObject(jsonstr);
					String status = jsonObject.getString("status");
					// The status text must parse as an int. A missing key, bad JSON or a
					// non-numeric value throws and ends up as MESSAGE_SERIALVALID.
					message.obj = Integer.parseInt(status);
					message.what=MESSAGE_GETBINDSERIAL;
				} catch (Exception e) {
					message.what=MESSAGE_SERIALVALID;
					e.printStackTrace();
				}
				handler.sendMessage(message);
			}
		}.start();
		
	}
	
	
	  /**
	   * Status 0 stores the rooturl_cn server and the serial, then opens ZipCodeActivity. Status 1
	   * shows the only-China message: its OK shows the cover and its Exit finishes the screen.
	   * Status 2 shows the invalid-serial message. Any other status only closes the progress
	   * dialog.
	   */
	  public Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
					case MESSAGE_GETBINDSERIAL:
						progressDialog.dismiss();
						int status = (Integer) msg.obj;
						if(status == 0)
						{
							SharedPreferencesHelper.setServer(SeriesActivity.this, URLData.rooturl_cn);
							SharedPreferencesHelper.setSn(SeriesActivity.this, sn);
							SeriesActivity.this.startActivity(new Intent(SeriesActivity.this, ZipCodeActivity.class));
					        SeriesActivity.this.finish();
						}else if(status == 1){
							// The isShowing check stops repeated replies from stacking hint
							// dialogs.
							if(hintDialog == null || !hintDialog.isShowing())
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(SeriesActivity.this);
								builder.setMessage(R.string.only_china_use);
								builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int which) 
									{
										SeriesActivity.this.finish();
									}
								});
								builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int which) 
									{
										dialog.dismiss();
										cover.setVisibility(View.VISIBLE);
									}
								});
								hintDialog = builder.create();
								hintDialog.show();
							}
						}else if(status == 2){
							if(hintDialog == null || !hintDialog.isShowing())
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(SeriesActivity.this);
								builder.setMessage(R.string.sn_invalid);
								builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int which) 
									{
										dialog.dismiss();
									}
								});
								hintDialog = builder.create();
								hintDialog.show();
							}
						}
						break;
					case MESSAGE_SERIALVALID:
						// The progress dialog may already be closed by this point, hence the
						// check.
						if(progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
						Toast.makeText(SeriesActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
						break;
					
				}
			}
		};
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			// isFinished is set before the insert dialog is dismissed below, so its dismiss
			// listener does not reopen it.
			isFinished = true;
			if(mReceiver != null) unregisterReceiver(mReceiver);
			if (gc != null)
				gc.destroy();
			if(insertDeviceDialog != null && insertDeviceDialog.isShowing())
				insertDeviceDialog.dismiss();
			
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		}


		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}


		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}


		/**
		 * The changed text is judged by which field has focus, which assumes the focused field is
		 * the one being edited. Focus moves on after 4, 4 and 3 characters, and the third field
		 * also hides the soft keyboard.
		 */
		public void afterTextChanged(Editable s) {
			if(snFirst.isFocused() && s.toString().length() == 4)
				snSecond.requestFocus();
			else if(snSecond.isFocused() && s.toString().length() == 4)
				snThird.requestFocus();
			else if(snThird.isFocused() && s.toString().length() == 3)
			{
				submitBtn.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS); 
			}else if(snFour.isFocused())
				;
				
			// The button enables at 10 or more characters in total, which is looser than onClick's
			// rule. For example, 4+4+2 = 10 enables it, yet a click still shows the invalid
			// dialog.
			if((snFirst.getText().length()+snSecond.getText().length()+snThird.getText().length()) >=10)
				submitBtn.setEnabled(true);
			else
				submitBtn.setEnabled(false);
		}
		
		private class HeadSetReceiver extends BroadcastReceiver
		{
			/**
			 * Volume goes to maximum on every plug broadcast, before the state is read. State 0
			 * shows the cover and the insert dialog and stores device type -1. State 1 hides the
			 * cover. A missing extra or any other value changes nothing more.
			 */
			public void onReceive(Context context, Intent intent) {
				MediaPlayerUtil.setMaxVolume(context);
		        	if(intent.hasExtra("state"))
		        	{
		        		if(intent.getIntExtra("state", 0)==0)//拔
		        		{
		        			cover.setVisibility(View.VISIBLE);
		        			insertDeviceDialog.show();
		        			SharedPreferencesHelper.setDeviceType(SeriesActivity.this, -1);
		        		}else if(intent.getIntExtra("state", 0)==1)//插
		        		{
		        			cover.setVisibility(View.GONE);
		        		}
		        	}
			}
		}
		/**
		 * Only what 0 and what 1 are handled. What 0 closes the progress dialog and stores device
		 * type 1. If the cover is showing, it also re-checks the serial saved by an earlier status
		 * 0 reply.
		 */
		private Handler mHandler = new Handler(){

			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what)
				{
				case 0:
					if(progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
					SharedPreferencesHelper.setDeviceType(SeriesActivity.this, 1);
					if(cover.getVisibility() == View.VISIBLE)
						checkSN(SharedPreferencesHelper.getSn(SeriesActivity.this));
					break;
				case 1:
					// The first what 1 message calls gc.begin once more and counts it; the next
					// one resets the counter, stores device type 0 and opens NationActivity.
					// Example: first = 0, so begin is called and first becomes 1; on the next what
					// 1, first goes back to 0 and the screen leaves.
					if(first<1)
					{
						gc.begin(mHandler);
						first++;
					}else
					{
						if(progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
					    first = 0;
						SharedPreferencesHelper.setDeviceType(SeriesActivity.this, 0);
						Intent str = new Intent(SeriesActivity.this, NationActivity.class);
						SeriesActivity.this.startActivity(str);
						SeriesActivity.this.finish();
					}

					break;
				}
			}
		};
}
