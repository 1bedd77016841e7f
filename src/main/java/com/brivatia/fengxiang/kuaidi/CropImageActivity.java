/*
 * Lets the user crop the picture at the path in the file extra to a fixed aspect ratio, rotate it,
 * and return the crop as bytes. The OK button runs the crop in a background task behind a loading
 * dialog, then finishes with RESULT_OK and the bytes under the "data" extra. Cancel finishes
 * without setting a result.
 */
package com.brivatia.fengxiang.kuaidi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.ViewTreeObserver;

import com.brivatia.fengxiang.kuaidi.util.DialogUtil;
import com.brivatia.fengxiang.kuaidi.util.ImageUtil;
import com.edmodo.cropper.CropImageView;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_crop_image)
public class CropImageActivity extends BaseActivity{
	public static final int WIDTH = 120, HEIGHT = 120;
	public static final int DEST_IMG_SIZE = 100* 1024;//超过100K时缩小图片
	@ViewById
	CropImageView cropImageView;
	
	@Extra
	String file;

	@AfterViews
	public void init(){
		cropImageView.setFixedAspectRatio(true);
		// Without a file extra the view stays empty and originalSize stays 0.
		if (file != null) {
			Bitmap bmp = ImageUtil.getScaleDownImage(file);
			cropImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
				}
			});
			cropImageView.setImageBitmap(bmp);
			originalSize = new File(file).length();
		}
		

	}
	
	
	@Click
	public void rotate(){
		cropImageView.rotateImage(90);
	}
	
	@Click
	public void okBtn(){
		new AsyncTask<Object, Object, byte[]>() {
			protected void onPostExecute(byte[] result) {
				super.onPostExecute(result);
				// dialog is the field set in onPreExecute, which runs on the main thread before
				// the background work starts.
				dialog.dismiss();
				Intent intent = new Intent();
				intent.putExtra("data", result);
				setResult(RESULT_OK, intent);
				finish();
			}

			protected void onPreExecute() {
				super.onPreExecute();
				dialog = DialogUtil.showLoading(CropImageActivity.this, "正在裁剪...");
			}

			@Override
			protected byte[] doInBackground(Object... param) {
				System.gc();
				Bitmap bmp = cropImageView.getCroppedImage();
				byte[] buf = ImageUtil.bitmapToBytes(bmp);   
				// A 300 KB encoding exceeds 100 * 1024 = 102400 bytes, so the crop is scaled to
				// 120 x 120 and encoded again. Smaller encodings are returned unchanged, whatever
				// their pixel size.
				if (buf.length > DEST_IMG_SIZE) {
					buf = ImageUtil.bitmapToBytes(Bitmap.createScaledBitmap(bmp,
							WIDTH, HEIGHT, true));					
				}
				return buf;
			}
		}.execute();

	}
	@Click
	public void cancelBtn(){
		finish();
	}
	ProgressDialog dialog;
	long originalSize;
}
