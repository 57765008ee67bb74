/*
 * Two-page swipe guide. MyScrollLayout reports page changes to OnViewChange, which moves the
 * selected dot between img1 and img2. On arriving at page 1 it arms a two-second timer that opens
 * SeriesActivity or NationActivity, depending on the stored device type, and closes the guide.
 * Tapping a view tagged with a page index snaps to that page.
 */
package com.brivolio.at.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.galnotor.at.ui.R;
import com.brivolio.at.listener.OnViewChangeListener;
import com.brivolio.at.utils.SharedPreferencesHelper;
import com.brivolio.at.utils.XLog;
import com.brivolio.at.view.MyScrollLayout;

import java.util.Timer;
import java.util.TimerTask;

public class GuideActivity extends OrientationActivity implements
		OnViewChangeListener, View.OnClickListener {
	private MyScrollLayout mScrollLayout;
	private ImageView img1;
	private ImageView img2;
	private int mViewCount;
	private int mCurSel;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_show);
		init();
		XLog.v("@@@@@@", "this is in SwitchViewDemoActivity onClick()");
	}

	private void init() {
		img1 = (ImageView) findViewById(R.id.img1);
		img2 = (ImageView) findViewById(R.id.img2);
		mScrollLayout = (MyScrollLayout) findViewById(R.id.ScrollLayout);
		mViewCount = mScrollLayout.getChildCount();
		mCurSel = 0;
		mScrollLayout.SetOnViewChangeListener(this);
		XLog.v("@@@@@@", "this is in  SwitchViewDemoActivity init()");

	}

	private void setCurPoint(int index) {
		// Ignores indexes outside 0..mViewCount-1 and repeats of the current page; for example,
		// with two children, 2 or -1 leave mCurSel unchanged.
		if (index < 0 || index > mViewCount - 1 || mCurSel == index) {
			return;
		}
		mCurSel = index;
	}

	@Override
	public void OnViewChange(int view) {
		setCurPoint(view);
		if(view == 0){
			img1.setBackgroundResource( R.drawable.pointselected);
			img2.setBackgroundResource( R.drawable.point);
		}
		if(view == 1){
			img1.setBackgroundResource( R.drawable.point);
			img2.setBackgroundResource( R.drawable.pointselected);
			// one move on, two seconds after the last arrival on this page
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			 timer.schedule(new TimerTask() { 
		            @Override
		            public void run() {
		            	Intent intent = null;
		            	// Runs on the Timer's background thread; device type 1 opens
		            	// SeriesActivity and 0 opens NationActivity.
		            	int devicetype = SharedPreferencesHelper.getDeviceType(GuideActivity.this);
		            	if(devicetype == 1){
		            		intent = new Intent(GuideActivity.this,SeriesActivity.class);
		            	}else if(devicetype == 0){
		            		intent = new Intent(GuideActivity.this,NationActivity.class);
		            	}
		            	startActivity(intent);
		            	finish();
		            }
		        }, 2000); 
		}
	}
	private Timer timer;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the pending task keeps a guide closed within the two seconds from still
		// launching the next screen.
		if (timer != null) {
			timer.cancel();
		}
	}
	@Override
	public void onClick(View v) {
		// The tag must hold an Integer page index; otherwise the cast throws.
		int pos = (Integer) v.getTag();
		setCurPoint(pos);
		mScrollLayout.snapToScreen(pos);
	}
}
