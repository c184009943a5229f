package com.pritatix.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.pritatix.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Storage {
    private static final String TAG = "Storage";

    /**
     * Copies the image file into the public Pictures/{album} folder and adds it to the media
     * store. Returns the new media Uri, or null if the copy failed.
     */
    public static Uri addImage(ContentResolver resolver, String title, long date, File source,
            String album) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), options);
        String mimeType = "image/gif".equals(options.outMimeType) ? "image/gif" : "image/jpeg";

        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), album);
        dir.mkdirs();
        File file = new File(dir, title + ("image/gif".equals(mimeType) ? ".gif" : ".jpg"));
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Cannot copy " + source, e);
            return null;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, title);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, date);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
        values.put(MediaStore.Images.ImageColumns.WIDTH, options.outWidth);
        values.put(MediaStore.Images.ImageColumns.HEIGHT, options.outHeight);
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
}
