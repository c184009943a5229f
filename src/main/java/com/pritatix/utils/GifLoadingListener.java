/*
 * Listens to an image load and, once the picture has loaded, replaces the still bitmap in its
 * ImageView with an animated drawable decoded from the disk-cached file. Only completion is
 * handled, and start, failure and cancellation do nothing. If decoding throws an IOException, any
 * other Exception or an OutOfMemoryError, the still bitmap that was loaded is shown instead.
 */
package com.pritatix.utils;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;
import java.io.IOException;

public class GifLoadingListener implements ImageLoadingListener {
    /**
     * The view given at construction is the one updated, and the view passed to the callbacks is
     * not used.
     */
    private final ImageView imageView;

    public GifLoadingListener(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // Relies on the loader having written this URI's file to its disk cache, because the
        // animation is decoded from that file rather than from the bitmap.
        File imageFile = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache());
        try {
            GifAnimationDrawable animGif = new GifAnimationDrawable(imageFile, false);
            imageView.setImageDrawable(animGif);
        } catch (IOException e) {
            e.printStackTrace();
            imageView.setImageBitmap(loadedImage);
        } catch (Exception e) {
            e.printStackTrace();
            imageView.setImageBitmap(loadedImage);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            imageView.setImageBitmap(loadedImage);
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {

    }
}
