/*
 * Bitmap helpers. A bounds-only pass measures a file so it can be decoded at a reduced
 * power-of-two sample, and bitmaps are encoded as lossless PNG bytes.
 */
package com.brivatia.fengxiang.kuaidi.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;

public class ImageUtil {

	/** Decodes the file at a power-of-two scale that brings it within the screen's size. */
	public static Bitmap getScaleDownImage(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		DisplayMetrics dm = GlobalVar.appContext.getResources().getDisplayMetrics();
		int sample = 1;
		// Doubles the sample while halving once more would leave either side at or above the
		// screen's. Example: 4000x3000 on a 1080x1920 screen stops at 2 and decodes 2000x1500.
		while (opts.outWidth / (sample * 2) >= dm.widthPixels || opts.outHeight / (sample * 2) >= dm.heightPixels) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	public static byte[] bitmapToBytes(Bitmap bmp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
