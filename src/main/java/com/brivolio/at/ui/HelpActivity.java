package com.brivolio.at.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galnotor.at.ui.R;

/**
 * Help, opened from BrandActivity, NationActivity and ControlActivity, which all stay below it,
 * so back only finishes. Its two entries open the usage guide and the shake demo.
 */
public class HelpActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		findViewById(R.id.button_left).setOnClickListener(this);
		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.button2).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.button_left:
			finish();
			break;
		case R.id.button1:
			intent = new Intent(this, UseActivity.class);
			startActivity(intent);
			break;
		case R.id.button2:
			// resource 0 is the shake GIF; without "go" its skip only closes it.
			intent = new Intent(this, OnlineDemoActivity.class);
			intent.putExtra("resource", 0);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
