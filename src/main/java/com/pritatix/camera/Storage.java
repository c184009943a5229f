/*
 * Publishes an image file to the shared media store in one static call. It reads only the file's
 * header for type and size, inserts a media row under Pictures/{album}, and streams the file's
 * bytes into the new entry. If the copy fails, the row is deleted again and null is returned.
 */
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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Storage {
    private static final String TAG = "Storage";

    /**
     * Adds the image to the media store under Pictures/{album} and copies the file into it.
     * Returns the new media Uri, or null if the copy failed.
     */
    public static Uri addImage(ContentResolver resolver, String title, long date, File source,
            String album) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded, which gives the MIME type and size without loading pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), options);
        // Only GIF keeps its own type. Any other format, and a file whose type cannot be read, is
        // labelled JPEG.
        String mimeType = "image/gif".equals(options.outMimeType) ? "image/gif" : "image/jpeg";

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, title);
        // The file extension follows the same choice, for example "beach" becomes "beach.jpg".
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title + ("image/gif".equals(mimeType) ? ".gif" : ".jpg"));
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, date);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
        // For an album named "Trip" the relative path is "Pictures/Trip".
        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + album);
        values.put(MediaStore.Images.ImageColumns.WIDTH, options.outWidth);
        values.put(MediaStore.Images.ImageColumns.HEIGHT, options.outHeight);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (InputStream in = new FileInputStream(source);
             OutputStream out = resolver.openOutputStream(uri)) {
            // Copies in 8 KB chunks until read returns -1 at the end of the file.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Cannot copy " + source, e);
            // Deletes the entry just inserted, so no empty item is left in the media store.
            resolver.delete(uri, null, null);
            return null;
        }
        return uri;
    }
}
