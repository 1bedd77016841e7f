/*
 * Runs the camera round trip for one activity. startCapture picks a new file on external storage,
 * asks the camera app to write the photo there, and remembers the callback. The activity must
 * forward its onActivityResult to onCaptureResult, which reports that same file. The file and
 * callback fields hold only the latest capture.
 */
package com.brivatia.fengxiang.kuaidi.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * Takes a photo with the camera app into a file and hands that file to the callback. Results
 * for other request codes are ignored.
 */
public class ImageCapturer {
	public static final int REQ_CAPTURE = 401;

	public interface CaptureResultCallback {
		void onResult(File file);

		void onResult(Bitmap bmp);
	}

	private final Activity activity;
	private CaptureResultCallback callback;
	private File file;

	public ImageCapturer(Activity activity) {
		this.activity = activity;
	}

	public void setCaptureCallback(CaptureResultCallback callback) {
		this.callback = callback;
	}

	public void startCapture(CaptureResultCallback callback) {
		this.callback = callback;
		// The timestamp in the name gives each capture its own file.
		file = new File(Environment.getExternalStorageDirectory(), "capture" + System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		activity.startActivityForResult(intent, REQ_CAPTURE);
	}

	public void onCaptureResult(int requestCode, int resultCode, Intent data) {
		// data is not read, because the camera writes the photo to the EXTRA_OUTPUT file. A
		// cancelled capture or another request code reports nothing.
		if (requestCode == REQ_CAPTURE && resultCode == Activity.RESULT_OK && callback != null) {
			callback.onResult(file);
		}
	}
}
