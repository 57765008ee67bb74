/*
 * Collects a target area, device type, brand and model for a new remote model, then starts
 * ModelLearnActivity with them. The two spinners share one selection listener that records the
 * chosen indexes. The OK button's listener reads both text fields and checks them. If both are
 * filled, it packs all four values into a Bundle and replaces this screen with the learning
 * screen.
 */
package com.brivolio.at.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.galnotor.at.ui.R;
import com.brivolio.at.utils.AlertDialogUtil;

public class AddModelActivity extends Activity {
	private static final String TAG =  AddModelActivity.class
			.getSimpleName();
	private Spinner mSpArea;
	private Spinner mSpDevice;
	private EditText mEtBrand;
	private EditText mEtModel;
	private String mBrand;
	private String mModel;
	private Button mBtOk;
	private ArrayAdapter<String> mAdapterArea;
	private ArrayAdapter<String> mAdapterDevice;
	/**
	 * These initial arrays are replaced in onCreate by localized strings; the spinner order set
	 * there fixes which index means which item.
	 */
	private String[] mArea = { "China", "USA", "Taiwan" };
	private String[] mDevice = { "TV", "STB", "DVD"};
	/**
	 * Starts at 1 to match the first device entry (TV), so an untouched spinner still yields a
	 * valid id. Device ids map as TV=1, STB=2, DVD=3.
	 */
	private int mDeviceID = 1;
	/**
	 * Index into the area list built in onCreate: 0 China, 1 USA, 2 Taiwan, 3 Europe, 4 other.
	 */
	private int mAreaID = 0;
	/**
	 * Bundle keys that the receiving activity must read with the same names.
	 */
	private static final String DEVICEID = "deviceid";
	private static final String BRAND = "brand";
	private static final String MODEL = "model";
	private static final String AREA = "area";
	private AdapterView.OnItemSelectedListener mListener = new AdapterView.OnItemSelectedListener(){
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			if(parent == mSpArea){
				mAreaID = position;
			}else if(parent == mSpDevice){
				// device ids start at 1
				mDeviceID = position + 1;
			}
		}
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};	
	private View.OnClickListener mClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			mBrand = mEtBrand.getText().toString();
			mModel = mEtModel.getText().toString();
			// Brand is checked before model, so only the first empty field is reported. The check
			// is on length only, so a value of just spaces passes.
			if(mBrand.length() == 0){
				AlertDialogUtil.alertMessage(AddModelActivity.this, getResources().getString(R.string.brand_warn_info));
				return;
			}else if(mModel.length() == 0){
				AlertDialogUtil.alertMessage(AddModelActivity.this, getResources().getString(R.string.model_warn_info));
				return;
			}
			Intent intent = new Intent(AddModelActivity.this,ModelLearnActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt(DEVICEID, mDeviceID);
			bundle.putString(BRAND, mBrand);
			bundle.putString(MODEL, mModel);
			bundle.putInt(AREA, mAreaID);
			intent.putExtras(bundle);
			startActivity(intent);
			// Finishing removes this form from the back stack, so going back from the learning
			// screen skips it.
			finish();
		}
		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.addmodel);
		mSpArea = (Spinner)findViewById(R.id.spinner_area);
		mSpDevice = (Spinner)findViewById(R.id.spinner_device);	
		mEtBrand = (EditText) findViewById(R.id.et_brand);
		mEtModel = (EditText) findViewById(R.id.et_model);
		mBtOk = (Button) findViewById(R.id.bt_ok);
		mBtOk.setOnClickListener(mClickListener);
		String cn = this.getResources().getString(R.string.china);
		String us = this.getResources().getString(R.string.us);
		String tw = this.getResources().getString(R.string.taiwan);
		String europe = this.getResources().getString(R.string.europe);
		String other = this.getResources().getString(R.string.other);
		String tv = this.getResources().getString(R.string.tv);
		String stb = this.getResources().getString(R.string.stb);
		String dvd = this.getResources().getString(R.string.dvd);
		mArea = new String[] {cn,us,tw,europe,other};
		mDevice = new String[] {tv,stb,dvd};
		mAdapterArea = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,mArea);
		mAdapterArea.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpArea.setAdapter(mAdapterArea);
		mSpArea.setOnItemSelectedListener(mListener);
		mAdapterDevice = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,mDevice);
		mAdapterDevice.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpDevice.setAdapter(mAdapterDevice);
		mSpDevice.setOnItemSelectedListener(mListener);
		
		
		
		super.onCreate(savedInstanceState);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
