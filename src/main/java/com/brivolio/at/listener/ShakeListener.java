package com.brivolio.at.listener;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Accelerometer shake detector: onShake fires when the acceleration changes by more than 15 m/s²
 * between two readings at least 70 ms apart.
 */
public class ShakeListener {

	private static final float SHAKE_THRESHOLD = 15f;
	private static final long UPDATE_INTERVAL = 70;
	private Context mContext;
	private SensorManager sensorManager;
	private OnShakeListener onShakeListener;
	private long lastUpdateTime;
	private float lastX;
	private float lastY;
	private float lastZ;

	private SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			long now = SystemClock.elapsedRealtime();
			if (lastUpdateTime != 0 && now - lastUpdateTime < UPDATE_INTERVAL) {
				return;
			}
			float dx = event.values[0] - lastX;
			float dy = event.values[1] - lastY;
			float dz = event.values[2] - lastZ;
			boolean first = lastUpdateTime == 0;
			lastUpdateTime = now;
			lastX = event.values[0];
			lastY = event.values[1];
			lastZ = event.values[2];
			if (!first && Math.sqrt(dx * dx + dy * dy + dz * dz) > SHAKE_THRESHOLD
					&& onShakeListener != null) {
				onShakeListener.onShake();
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	public interface OnShakeListener {
		void onShake();
	}

	public ShakeListener(Context context) {
		mContext = context;
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	/**
	 * The first reading after start only sets the reference.
	 */
	public void start() {
		sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		lastUpdateTime = 0;
		sensorManager.registerListener(sensorListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
	}

	public void stop() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorListener);
		}
	}
}
