/*
 * Offers gallery or camera in a dialog, starts the chosen one for a result, and in
 * onActivityResult turns the returned image into a 320-pixel square JPEG in the cache directory,
 * on a new background thread. Subclasses call selectImage and implement onImageChosen and onError,
 * and both callbacks run on that background thread, not the UI thread. Gallery images are copied
 * to a temporary file and downsampled while decoding. Camera results use the bitmap delivered in
 * the result's "data" extra.
 */
package com.pritatix;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import com.pritatix.imagechooser.api.ChosenImage;
import com.pritatix.utils.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import static com.pritatix.utils.LogUtils.LOGE;

/**
 * Lets the user pick a picture from the gallery or take one with the camera. The result is copied
 * to a file, reduced to a square thumbnail and handed to onImageChosen on a background thread.
 */
public abstract class SelectImageActivity extends BaseActivity {

    private static final String TAG = "SelectImageActivity";
    /**
     * Protected, so subclasses can recognise a gallery pick by the requestCode passed to
     * onImageChosen.
     */
    protected static final int REQUEST_PICK_PICTURE = 291;
    private static final int REQUEST_CAPTURE_PICTURE = 294;
    /**
     * Edge of the square thumbnail in pixels, and also the smallest shorter side the downsampled
     * gallery image is allowed to reach.
     */
    private static final int THUMBNAIL_SIZE = 320;

    protected void selectImage() {
        new AlertDialog.Builder(this)
                .setItems(new CharSequence[]{getString(R.string.select_image_gallery),
                        getString(R.string.select_image_camera)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the gallery item, following the order of the items array
                        // above.
                        if (which == 0) {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            startActivityForResult(intent, REQUEST_PICK_PICTURE);
                        } else {
                            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAPTURE_PICTURE);
                        }
                    }
                })
                .show();
    }

    public abstract void onImageChosen(int requestCode, ChosenImage chosenImage);

    public abstract void onError(String error);

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, cancelled results and results without an intent stop here, so
        // neither callback is called.
        if ((requestCode != REQUEST_PICK_PICTURE && requestCode != REQUEST_CAPTURE_PICTURE)
                || resultCode != RESULT_OK || data == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap;
                    if (requestCode == REQUEST_PICK_PICTURE) {
                        // The content stream can be read only once, so it is copied to a file that
                        // is then decoded twice: once for bounds, once for pixels.
                        File original = new File(getCacheDir(), "picked_" + System.currentTimeMillis());
                        BitmapUtils.copy(getContentResolver().openInputStream(data.getData()), original);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Reads only the image size, allocating no pixel memory.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(original.getPath(), options);
                        // Doubles while the shorter side would still be at least 320 after another
                        // halving. For 3000×4000 it goes 1→2 (1500), 2→4 (750), 4→8 (375), then
                        // stops because 3000/16 = 187, so the bitmap decodes at about 375×500.
                        int sampleSize = 1;
                        while (Math.min(options.outWidth, options.outHeight) / (sampleSize * 2) >= THUMBNAIL_SIZE) {
                            sampleSize *= 2;
                        }
                        // Fresh options, so inJustDecodeBounds is off and pixels are really
                        // decoded.
                        options = new BitmapFactory.Options();
                        options.inSampleSize = sampleSize;
                        bitmap = BitmapFactory.decodeFile(original.getPath(), options);
                        // Only the temporary copy is removed; the thumbnail file below is kept for
                        // the subclass.
                        original.delete();
                    } else {
                        // A capture intent started without an output location returns its picture
                        // as a small bitmap in this extra.
                        bitmap = (Bitmap) data.getExtras().get("data");
                    }
                    // A failed decode becomes an exception, so it reaches onError through the
                    // catch below.
                    if (bitmap == null) {
                        throw new IOException("The image cannot be read");
                    }
                    File thumbnail = new File(getCacheDir(), "thumb_" + System.currentTimeMillis() + ".jpg");
                    OutputStream out = new FileOutputStream(thumbnail);
                    try {
                        // extractThumbnail scales and centre-crops to the square before it is
                        // written as JPEG at quality 90.
                        ThumbnailUtils.extractThumbnail(bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE)
                                .compress(Bitmap.CompressFormat.JPEG, 90, out);
                    } finally {
                        // The stream is closed even if compressing throws.
                        out.close();
                    }
                    onImageChosen(requestCode, new ChosenImage(thumbnail.getAbsolutePath()));
                } catch (Exception e) {
                    LOGE(TAG, "Cannot read the chosen image", e);
                    onError(e.getMessage());
                }
            }
        }).start();
    }
}
