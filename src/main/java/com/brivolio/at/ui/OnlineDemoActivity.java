/*
 * Plays a looping, full-screen GIF demo. The "resource" extra picks which one: 1 gives the
 * add-remote animation on the bg background, anything else gives the shake animation on black. The
 * skip button and the back key both end the demo. When the "go" extra is above 0, skipping first
 * opens SwitchDeviceActivity. The lifecycle methods pause, restart and free the animation.
 */
package com.brivolio.at.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnotor.at.ui.R;
import com.brivolio.at.gif.GifDrawable;
import com.brivolio.at.gif.GifView;

public class OnlineDemoActivity extends OrientationActivity implements
		View.OnClickListener {

	private GifView gifView = null;
	private GifDrawable drawableGif = null;
	private LinearLayout layout = null;
	private int resource = 0;
	private Button skip;
	private int go = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.onlinedemo);

		layout = (LinearLayout) findViewById(R.id.gif_show);

		// Without extras both values stay 0: the shake demo plays and skipping opens no further
		// screen.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			resource = bundle.getInt("resource");
			go = bundle.getInt("go");
		}
		newGifView();
		if (resource == 1) {
			layout.setBackgroundResource(R.drawable.bg);
			gifView.setGifImage(R.drawable.addremote);
		} else {
			layout.setBackgroundResource(R.color.black);
			gifView.setGifImage(R.drawable.shake);
		}

		gifView.setLoopAnimation();
		// Clears whatever the layout already holds, so the GIF view is the only child.
		layout.removeAllViews();
		layout.addView(gifView);

		skip = (Button) findViewById(R.id.skip);
		skip.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.skip:
			System.gc();
			// Only a positive "go" leads on to SwitchDeviceActivity; otherwise the demo just
			// closes.
			if (go > 0) {
				Intent intent = new Intent(OnlineDemoActivity.this,
						SwitchDeviceActivity.class);
				startActivity(intent);
			}
			OnlineDemoActivity.this.finish();
			break;
		default:
			break;
		}

	}

	private void destroyGif() {
		if (gifView != null) {

			gifView.destroy();
		}
		gifView = null;
	}

	private void destroyDrawable() {
		if (drawableGif != null) {

			drawableGif.destroy();
		}
		drawableGif = null;
	}

	private void newGifView() {
		// Any earlier view is freed before a new one is built, so repeated calls keep one live GIF
		// view.
		destroyGif();
		destroyDrawable();
		gifView = new GifView(this);
		ViewGroup.LayoutParams g = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		gifView.setLayoutParams(g);
		gifView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (gifView != null) {
			gifView.restartGifAnimation();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (gifView != null) {

			gifView.pauseGifAnimation();
		}
		if (drawableGif != null) {

			drawableGif.pauseGifAnimation();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyGif();
		destroyDrawable();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// back skips the demo; other keys, such as the volume, keep their own work
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// Back runs the same path as the skip button, and returning without calling super bypasses
		// the base class's press-twice exit.
		onClick(skip);
		return false;
	}
}
