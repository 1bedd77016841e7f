/*
 * Ties the camera to the activity lifecycle. onResume opens the camera with this activity as the
 * frame callback and starts the preview, surfaceCreated attaches the preview surface, and onPause
 * detaches the callback and releases the camera. Each preview frame is decoded from its luminance
 * bytes. The first successful read ends the activity with its text, and frames with nothing
 * readable are dropped.
 */
package com.google.zxing22.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Barcode scanner: decodes the camera's preview frames and returns the first text read as extra
 * "result" with RESULT_OK.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera camera;
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		setContentView(preview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Camera.open throws when the camera is busy or access is refused. With no camera the
		// screen finishes without setting a result, so the caller sees RESULT_CANCELED.
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			Log.e("CaptureActivity", "camera unavailable", e);
		}
		if (camera == null) {
			finish();
			return;
		}
		camera.setPreviewCallback(this);
		// Frames start once surfaceCreated hands the camera its surface.
		camera.startPreview();
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is cleared before release so that no frame arrives for a released
			// camera. The field is nulled so that surfaceCreated and the next onResume start
			// fresh.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (camera != null) {
				camera.setPreviewDisplay(holder);
			}
		} catch (IOException e) {
			Log.e("CaptureActivity", "no preview surface", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		Camera.Size size = cam.getParameters().getPreviewSize();
		// In the default NV21 preview format the first width times height bytes are the luminance
		// plane, and that plane is all the binarizer reads.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			setResult(RESULT_OK, new Intent().putExtra("result", result.getText()));
			finish();
		} catch (NotFoundException e) {
			// nothing readable in this frame: wait for the next one
		} finally {
			// Clears the reader's state after every attempt, whether or not it succeeded.
			reader.reset();
		}
	}
}
