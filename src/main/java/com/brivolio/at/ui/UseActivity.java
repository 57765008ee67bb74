/*
 * Shows a swipeable guide in MyScrollLayout with two page dots. Page changes reported through
 * OnViewChangeListener update mCurSel and swap the dot drawables. The skip button or any key press
 * closes the screen.
 */
package com.brivolio.at.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.galnotor.at.ui.R;
import com.brivolio.at.listener.OnViewChangeListener;
import com.brivolio.at.utils.XLog;
import com.brivolio.at.view.MyScrollLayout;

public class UseActivity extends OrientationActivity implements OnViewChangeListener,View.OnClickListener{

	private MyScrollLayout mScrollLayout;
	private ImageView img1,img2;
	private Button skip;
	private int mViewCount;
	private int mCurSel;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.use);
	  
		init();
		XLog.v("@@@@@@", "this is in SwitchViewDemoActivity onClick()");
	    
	}

	private void init() {
		skip=(Button)this.findViewById(R.id.skip);
		skip.setOnClickListener(this);
		img1 = (ImageView) findViewById(R.id.img1);
		img2 = (ImageView) findViewById(R.id.img2);
		
		mScrollLayout = (MyScrollLayout) findViewById(R.id.ScrollLayout);
		
		// The page count is read once at setup, and setCurPoint uses it as the upper bound.
		mViewCount = mScrollLayout.getChildCount();
		
		mCurSel = 0;
		mScrollLayout.SetOnViewChangeListener(this);
		
		XLog.v("@@@@@@", "this is in  SwitchViewDemoActivity init()");
	}
	private void setCurPoint(int index) {
		// Drops indexes outside 0..mViewCount-1 and the current page. Example: with 2 pages, index
		// 2 or -1 changes nothing.
		if (index < 0 || index > mViewCount - 1 || mCurSel == index) {
			return;
		}
		mCurSel = index;

	}

	public void OnViewChange(int view) {
		setCurPoint(view);
		// Only pages 0 and 1 have dots; other indexes leave both dots as they are.
		if(view==0){
			img1.setBackgroundResource(R.drawable.pointselected);
			img2.setBackgroundResource(R.drawable.point);
		}
		if(view==1){
			img1.setBackgroundResource(R.drawable.point);
			img2.setBackgroundResource(R.drawable.pointselected);
		}
	}

	public void onClick(View v) {
		if(v.getId()==R.id.skip)
		{
			finish();
		}
		else{
			// Any other clicked view must carry an Integer tag naming its target page.
			int pos = (Integer) (v.getTag());
			setCurPoint(pos);
			mScrollLayout.snapToScreen(pos);
		}
	}
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
            // Every key closes the guide, and returning false reports the key as not handled.
            finish();
            return false;
    }
	
	
}
