/*
 * Callback reporting a MyScrollView change with old and new string values and an x, y position.
 */
package com.brivolio.at.listener;

import com.brivolio.at.view.MyScrollView;

public interface OnMyScrollChangeListener {

	void onChanged(MyScrollView p, String oldValue,
			String newValue, int x, int y);
}
