/*
 * Shows avatar images through the shared image loader, taken from bundled assets, local files or
 * the image server. The asset name list is read once, when the class is first used, from the app
 * context held in the shared globals, so that context must be set before any avatar method runs.
 * Every display call here uses the large-radius options, cached in memory and on disk.
 */
package com.brivatia.fengxiang.kuaidi;

import android.content.res.AssetManager;
import android.widget.ImageView;

import com.brivatia.fengxiang.kuaidi.http.RequestFactory;
import com.brivatia.fengxiang.kuaidi.util.GlobalVar;
import com.brivatia.fengxiang.kuaidi.util.LogX;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.IOException;
import java.util.Random;

public class AvatarManager {
	/**
	 * A 500 px corner radius is used for round avatars; dipRect below rounds by only 5 px.
	 */
	static DisplayImageOptions dip = new DisplayImageOptions.Builder()
	.cacheInMemory(true).cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(500))
	.build();
	static DisplayImageOptions dipRect = new DisplayImageOptions.Builder()
	.cacheInMemory(true).cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(5))
	.build();
	static String[] fileNames;
	static {
		AssetManager assets = GlobalVar.appContext.getAssets();
		try {
			// If listing fails, fileNames stays null, and the methods that index it then throw.
			fileNames = assets.list("avatar");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static String getRandomAvatar(){
		Random r = new Random();
		// nextInt needs a positive bound, so an empty avatar folder makes this throw.
		int index = r.nextInt(fileNames.length);
		return fileNames[index];
	}
	
	public static void setRandomAvatar(ImageView iconV) {
		String path = "assets://avatar/" + getRandomAvatar();
		ImageLoader.getInstance().displayImage(path, iconV,dip);
	}
	
	public static void setWelcomePageAvatar(ImageView imgs[]) {
		// Takes the first imgs.length asset names in list order, so the folder must hold at least
		// as many files as there are views.
		for (int i = 0; i < imgs.length; i++) {		
			String path = "assets://avatar/" + fileNames[i];
			ImageLoader.getInstance().displayImage(path, imgs[i],dip);
		}		
	}
	
	public static void setAvatar(ImageView iconV, String filePath) {
		String path = "file:///" + filePath;
		ImageLoader.getInstance().displayImage(path, iconV,dip);
	}
	
	public static void setHttpAvatar(ImageView iconV, String fileName) {
		if (fileName.length() != 0 ) {
			String path;
			if (fileName.startsWith("http://")) {
				path = fileName;
			}else {
				path = RequestFactory.SERVER_IMAGE_FOLDER+fileName;
			}
			LogX.print("path="+path);
			ImageLoader.getInstance().displayImage(path, iconV,dip);
		}
		
	}
}
