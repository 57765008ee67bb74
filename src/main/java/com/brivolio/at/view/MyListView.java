/*
 * Reveals a header row as the user drags down from the top of the list, and runs a four-state
 * machine from touch events. onTouchEvent records where the drag starts, turns the drag distance
 * into a state and a header padding, and on release either hides the header or enters REFRESHING
 * and calls the listener. changeHeaderViewByState turns each state into the header's icon, text
 * and padding. While REFRESHING, drags leave the state alone until the caller calls
 * onRefreshComplete.
 */
package com.brivolio.at.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnotor.at.ui.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ListView with a pull-to-refresh header (R.layout.head) as row 0. Pulling the header fully into
 * view and letting go calls OnRefreshListener.onRefresh; onRefreshComplete hides it again.
 */
public class MyListView extends ListView {
	private static final int RELEASE_TO_REFRESH = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int DONE = 3;
	// the header moves one pixel for every RATIO pixels the finger moves
	private static final int RATIO = 3;

	private LinearLayout headView;
	private TextView tipsTextview;
	private TextView lastUpdatedTextView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private int headContentHeight;
	/**
	 * True once a start Y has been taken for the current gesture; it is reset on up or cancel.
	 */
	private boolean isRecored;
	private int startY;
	private int state = DONE;
	private OnRefreshListener refreshListener;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.head, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		// Zero specs are MeasureSpec.UNSPECIFIED, so the header is measured at its natural height
		// before it is attached.
		headView.measure(0, 0);
		headContentHeight = headView.getMeasuredHeight();
		// A negative top padding equal to the header's height keeps it hidden above the first row.
		headView.setPadding(0, -headContentHeight, 0, 0);
		// false makes the header row unselectable.
		addHeaderView(headView, null, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A start point is taken only while the header row is the first visible row, so a drag
			// in the middle of the list only scrolls.
			if (getFirstVisiblePosition() == 0 && !isRecored) {
				isRecored = true;
				startY = (int) event.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int tempY = (int) event.getY();
			// A drag that scrolls the list back to its top starts recording from that point.
			if (!isRecored && getFirstVisiblePosition() == 0) {
				isRecored = true;
				startY = tempY;
			}
			if (state != REFRESHING && isRecored) {
				// With a header 60 px high, a 150 px drag gives pull 50, so PULL_TO_REFRESH with
				// padding -10. A 210 px drag gives pull 70, so RELEASE_TO_REFRESH with padding 10.
				int pull = (tempY - startY) / RATIO;
				int next = pull <= 0 ? DONE
						: pull < headContentHeight ? PULL_TO_REFRESH : RELEASE_TO_REFRESH;
				// Icons and text are redrawn only when the state changes, not on every move.
				if (next != state) {
					state = next;
					changeHeaderViewByState();
				}
				if (state != DONE) {
					// Keeps the list pinned at the header while it is being pulled.
					setSelection(0);
					headView.setPadding(0, pull - headContentHeight, 0, 0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Letting go before the header is fully shown snaps it back.
			if (state == PULL_TO_REFRESH) {
				state = DONE;
				changeHeaderViewByState();
			} else if (state == RELEASE_TO_REFRESH) {
				state = REFRESHING;
				changeHeaderViewByState();
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			}
			isRecored = false;
			break;
		}
		// Every event still reaches ListView, so normal scrolling and clicks keep working.
		return super.onTouchEvent(event);
	}

	private void changeHeaderViewByState() {
		switch (state) {
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			// A flipped arrow signals that letting go now will refresh.
			arrowImageView.setRotation(180);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText(R.string.loosentorefresh);
			break;
		case PULL_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText(R.string.refresh);
			break;
		case REFRESHING:
			// Zero padding shows the header at exactly its own height while loading.
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextview.setText(R.string.waitforload);
			break;
		case DONE:
			headView.setPadding(0, -headContentHeight, 0, 0);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText(R.string.refresh);
			break;
		}
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public interface OnRefreshListener {
		void onRefresh();
	}

	/** Hides the header again and shows the time of this update. */
	public void onRefreshComplete() {
		state = DONE;
		// The time is formatted in the device's default locale.
		lastUpdatedTextView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		changeHeaderViewByState();
	}
}
