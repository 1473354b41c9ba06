/*
 * Static helpers for reading and writing bitmaps in the app cache directory and strings in
 * app-private files, plus deleting a file by path. Each method catches its own exceptions: loaders
 * return null or the caller's fallback, and savers only print a stack trace.
 */
package com.symetec.android.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class FileUtils {
    /**
     * Returns null when the file is absent or cannot be decoded as an image.
     */
    public static Bitmap loadBitmapFromCache(String src, Context context) {
        Bitmap image = null;
        try {
            File cache = new File(context.getCacheDir(), src);
            if (cache.exists()) {
                image = BitmapFactory.decodeFile(cache.getAbsolutePath());
            } else {
                return null;
            }
        } catch (Exception e) {
            return image;
        }
        return image;
    }

    public static void saveBitmapToCache(String src, Bitmap bmp, Context context) {
        try {
            File file = new File(context.getCacheDir(), src);
            FileOutputStream fOut = new FileOutputStream(file);
            // Stored as PNG, so the file keeps full quality and any transparency.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveStringToFile(String fileName, String data, Context context) {
        try {
            // MODE_PRIVATE replaces any existing file of the same name.
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(data.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The data argument is a fallback that comes back unchanged if the file cannot be opened or
     * read. Characters are decoded one at a time with the platform default charset.
     */
    public static String loadStringFromFile(String fileName, String data, Context context) {
        try {
            FileInputStream inputStream = context.openFileInput(fileName);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            int c;
            while ((c = bufferedReader.read()) != -1) {
                stringBuilder.append((char) c);
            }
            data = stringBuilder.toString();
            inputStream.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public static void removeWhenExist(String path) {
        if (path!= null) {
            File file = new File(path);
            if (file.exists())
                file.delete();
        }
    }
}
