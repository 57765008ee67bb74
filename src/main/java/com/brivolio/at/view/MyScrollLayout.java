/*
 * Pages sideways through children that are each as large as this view. onMeasure sizes each child
 * exactly, onLayout places visible children edge to edge, and the horizontal scroll offset selects
 * the page. Drags move the offset directly. On release, the velocity picks the next page, and
 * snapToScreen animates there with a Scroller that mScrollStep advances once per animation frame.
 * onInterceptTouchEvent takes over a gesture from the children only after it has moved sideways
 * past the touch slop.
 */
package com.brivolio.at.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.brivolio.at.listener.OnViewChangeListener;

/**
 * Lays its children side by side, each as large as this view, and pages through them by
 * swiping. A fast fling turns one page; a slow drag settles on the page that shows most.
 */
public class MyScrollLayout extends ViewGroup {
	/**
	 * Pixels per second, compared with the velocity from computeCurrentVelocity(1000).
	 */
	private static final int SNAP_VELOCITY = 600;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	/**
	 * Index of the page last snapped to.
	 */
	private int mCurScreen = 0;
	private float mLastMotionX;
	private float mDownX;
	private int mTouchSlop;
	private OnViewChangeListener mOnViewChangeListener;

	public MyScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int childLeft = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.layout(childLeft, 0, childLeft + width, b - t);
				childLeft += width;
			}
		}
		// After a size change, the offset is realigned to the current page unless an animation is
		// still running. On page 2 with a new width of 1280, it scrolls to 2560.
		if (changed && mScroller.isFinished()) {
			scrollTo(mCurScreen * width, 0);
		}
	}

	/** Scrolls to page whichScreen and reports it when it differs from the current one. */
	public void snapToScreen(int whichScreen) {
		// With 3 children, 5 becomes 2 and -1 becomes 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// The duration is twice the distance in ms, so 360 px takes 720 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		// The Scroller only computes positions; mScrollStep applies them to the view.
		postOnAnimation(mScrollStep);
		if (whichScreen != mCurScreen) {
			mCurScreen = whichScreen;
			if (mOnViewChangeListener != null) {
				mOnViewChangeListener.OnViewChange(mCurScreen);
			}
		}
	}

	// moves one animation frame towards the page that snapToScreen chose
	private final Runnable mScrollStep = new Runnable() {
		public void run() {
			// computeScrollOffset returns false once the animation has finished or been aborted,
			// which ends the chain of posts.
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
				postOnAnimation(this);
			}
		}
	};

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mLastMotionX = mDownX;
		}
		// From a move past the slop onwards, the rest of the gesture goes to onTouchEvent, which
		// scrolls from the down point saved here.
		return ev.getAction() == MotionEvent.ACTION_MOVE
				&& Math.abs(ev.getX() - mDownX) > mTouchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A touch during an animation stops it where it is.
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving left gives a positive delta and scrolls towards the next page.
			int deltaX = (int) (mLastMotionX - x);
			int maxX = (getChildCount() - 1) * getWidth();
			// Dragging cannot go past the first or last page.
			scrollTo(Math.max(0, Math.min(getScrollX() + deltaX, maxX)), 0);
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			// A positive velocity means the finger moved right, so the previous page is shown.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				// Rounds to the nearest page: with width 720, scrollX 1000 gives (1000+360)/720 =
				// 1, and scrollX 1100 gives 2.
				snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
			}
			// Each gesture gets a new tracker, obtained on its first event.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;
		}
		// Consuming every event keeps the rest of the gesture coming here.
		return true;
	}

	public void SetOnViewChangeListener(OnViewChangeListener listener) {
		mOnViewChangeListener = listener;
	}
}
