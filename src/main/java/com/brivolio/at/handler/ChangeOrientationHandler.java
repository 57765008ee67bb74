/*
 * Main-thread handler that reads an angle in degrees from arg1 of a message whose what is 888 and
 * requests portrait or reverse portrait on the activity given at construction.
 */
package com.brivolio.at.handler;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;

public class ChangeOrientationHandler extends Handler {

	private Activity activity = null;
	
	public ChangeOrientationHandler(Activity ac)
	{
		this.activity = ac;
	}
	@Override
	public void handleMessage(Message msg) {
		if(msg.what == 888)
		{
			int orientation = msg.arg1;
			// angles strictly between 45 and 135 are ignored
			if (orientation <= 45 || orientation >= 135) {
				// 136 to 224 (e.g. 180) gives reverse portrait; 1 to 44 and 316 to 359 (e.g. 30)
				// give portrait; 0, 45, 135 and 225 to 315 change nothing.
				if (orientation > 135 && orientation < 225) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				} else if ((orientation <= 225 || orientation >= 315)
						&& (orientation > 315 && orientation < 360 || orientation > 0 && orientation < 45)) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
		}
		
		super.handleMessage(msg);
	}

}
