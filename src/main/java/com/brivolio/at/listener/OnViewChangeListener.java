/*
 * Callback receiving a single int view value when the view changes.
 */
package com.brivolio.at.listener;

public interface OnViewChangeListener {
	public void OnViewChange(int view);
}
