package com.brivolio.at.ui;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galnotor.at.ui.R;
import com.brivolio.at.utils.MediaPlayerUtil;
import com.brivolio.at.utils.XLog;

/**
 * Opened by a shake in ControlActivity: shows the camera's preview and, once it runs, sends the
 * key whose wave is in extra "path", so the emitter's light can be watched. Back closes it and
 * ControlActivity's onResume starts its shake listener again.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback {

	private Camera camera;
	private String path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_view);
		path = getIntent().getStringExtra("path");
		SurfaceView cameraView = (SurfaceView) findViewById(R.id.CameraView);
		cameraView.getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// null without a back camera; throws when the camera cannot be opened.
			camera = Camera.open();
			if (camera != null) {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			}
		} catch (Exception e) {
			XLog.e("CameraActivity", "no preview: " + e);
		}
		MediaPlayerUtil.play(path);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseCamera();
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
