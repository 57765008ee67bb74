package com.brivolio.at.listener;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;

/**
 * Sends what 888 with arg1 = the screen's rotation from upright in degrees, 0..359 clockwise as
 * OrientationEventListener counts it (0 portrait, 180 upside down), or -1 when the phone lies flat.
 */
public class OrientationSensorListener implements SensorEventListener {

	private Handler rotateHandler;

	public OrientationSensorListener(Handler handler) {
		rotateHandler = handler;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = -event.values[0];
		float y = -event.values[1];
		float z = -event.values[2];
		int orientation = -1;
		// tilted enough from flat to tell
		if ((x * x + y * y) * 4 >= z * z) {
			orientation = 90 - Math.round((float) Math.toDegrees(Math.atan2(-y, x)));
			while (orientation >= 360) {
				orientation -= 360;
			}
			while (orientation < 0) {
				orientation += 360;
			}
		}
		rotateHandler.obtainMessage(888, orientation, 0).sendToTarget();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
