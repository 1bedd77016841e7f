/*
 * Saves byte arrays as named files in a fengxiangkuaidi folder under the app's internal files
 * directory, and builds File handles in that folder. Both methods read GlobalVar.appContext, so it
 * must be set before any call, and both create the folder when it is absent.
 */
package com.brivatia.fengxiang.kuaidi.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCacheUtil {
    public static String saveFile(String filename, byte[] content) {
        String path = GlobalVar.appContext.getFilesDir().getPath();
        File dir = new File(path+"/fengxiangkuaidi");
        if (!dir.exists()) {
            // mkdir creates only this one level and its result is ignored, so a failed creation
            // shows up as the FileNotFoundException below.
            dir.mkdir();
        }
        File file = new File(dir, filename);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(content);
            fos.flush();
        } catch (FileNotFoundException e) {
            // Write errors are only printed; the path is still returned even if nothing, or only
            // part, was written.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file.getAbsolutePath();
    }

    public static File getCacheFile(String filename) {
    	
    	String path = GlobalVar.appContext.getFilesDir().getPath();
        File dir = new File(path+"/fengxiangkuaidi");
        if (!dir.exists()) {
            dir.mkdir();
        }
        // The file is not checked for existence, so the returned handle may point at nothing.
        File file = new File(dir, filename);
        
        return file;
    }
}
