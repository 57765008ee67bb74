/*
 * Collects a zip code, checks its length against the server region stored by
 * SharedPreferencesHelper, saves it and opens the next screen. onCreate finds the views. Outside
 * the Europe server it limits the field to digits. onClick then routes back to a screen chosen by
 * the stored device type, or forward to a screen chosen by whether a zip code was already saved.
 * Every navigation calls finish(), so this activity does not stay on the back stack.
 */
package com.brivolio.at.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.NumberKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galnotor.at.ui.R;
import com.brivolio.at.entity.URLData;
import com.brivolio.at.utils.SharedPreferencesHelper;

public class ZipCodeActivity extends OrientationActivity implements
		View.OnClickListener {
	private Button button1, button_left;
	private EditText editText1;
	public boolean flag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zipcode);
		button1 = (Button) findViewById(R.id.button1);
		button_left = (Button) findViewById(R.id.button_left);
		// For every server except the Europe one, this field gets the digit-only listener below.
		// On the Europe server it keeps the layout's own input, which fits the any-length rule in
		// onClick.
		editText1 = (EditText) findViewById(R.id.editText1);
		// 调用数字键盘
		if (!URLData.rooturl_europe.equals(SharedPreferencesHelper
				.getServer(this)))
			editText1.setKeyListener(new NumberKeyListener() {
				@Override
				public int getInputType() {
					return android.text.InputType.TYPE_CLASS_PHONE;// 设置数字键盘
				}

				@Override
				protected char[] getAcceptedChars() {
					char[] numberChars = { '1', '2', '3', '4', '5', '6', '7',
							'8', '9', '0' };
					return numberChars;
				}
			});
		editText1.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent k) {
				// Hide the soft keyboard when Enter is pressed
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(ZipCodeActivity.this
							.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				// Returning false leaves the key event unconsumed, so the EditText still handles
				// Enter after the keyboard is hidden.
				return false;
			}
		});
		button1.setOnClickListener(this);
		button_left.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.button_left:
			int type = SharedPreferencesHelper.getDeviceType(this);
			// The stored device type picks the screen to return to: 0 opens NationActivity and 1
			// opens ControlActivity.
			if (type == 0) {
				intent = new Intent(this, NationActivity.class);
			} else if (type == 1) {
				intent = new Intent(this, ControlActivity.class);
			}
			startActivity(intent);
			finish();
			break;
		case R.id.button1:
			// Each failed length check shows the validzip toast and uses break to leave the
			// switch, so nothing is saved and the screen stays. For example, "12345" fails on the
			// China server (6 needed) but passes on any non-Europe server.
			String zipcode = editText1.getText().toString();
			// China->6 digits, Europe->any length, others->5 digits
			if (URLData.rooturl_cn.equals(SharedPreferencesHelper
					.getServer(this))) {
				if (zipcode.length() != 6) {
					Toast.makeText(this,
							getResources().getString(R.string.validzip),
							Toast.LENGTH_LONG).show();
					break;
				}
			} else if (!URLData.rooturl_europe.equals(SharedPreferencesHelper
					.getServer(this))) {
				if (zipcode.length() != 5) {
					Toast.makeText(this,
							getResources().getString(R.string.validzip),
							Toast.LENGTH_LONG).show();
					break;
				}
			}
			// Only the Europe branch can arrive here with an empty string, because the other two
			// already demanded 5 or 6 characters. Empty input gets the zipcode prompt instead of
			// being saved.
			if (zipcode.length() > 0) {
				// The earlier zip code is read before setZipcode overwrites it below. If one
				// already existed, SwitchDeviceActivity opens. On first entry, OnlineDemoActivity
				// opens with "go" and "resource" both set to 1.
				String code = SharedPreferencesHelper.getZipcode(this);
				if (code != null && code.length() > 0) {
					intent = new Intent(this, SwitchDeviceActivity.class);
				} else {
					intent = new Intent(this, OnlineDemoActivity.class);
					intent.putExtra("go", 1);
					intent.putExtra("resource", 1);
				}

				SharedPreferencesHelper.setZipcode(this, zipcode);
				startActivity(intent);
				finish();
			} else {
				Toast.makeText(this,
						getResources().getString(R.string.zipcode),
						Toast.LENGTH_LONG).show();
			}
			break;
		}
	}
}
