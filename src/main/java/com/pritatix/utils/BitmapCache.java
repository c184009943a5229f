/*
 * Serves an image loader's memory cache from an LruCache held in a headless fragment. getInstance
 * finds the fragment by tag or adds a new one, and retaining the instance keeps the cached bitmaps
 * across activity re-creation.
 */
package com.pritatix.utils;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * A memory cache of bitmaps, an eighth of the heap, kept in a retained fragment so it outlives
 * configuration changes.
 */
public class BitmapCache extends Fragment implements ImageLoader.ImageCache {
    private static final String TAG = "BitmapCache";

    private final LruCache<String, Bitmap> mCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Measured in KB to match the budget's unit, so a 100 x 100 ARGB_8888 bitmap
                    // counts as 39.
                    return bitmap.getByteCount() / 1024;
                }
            };

    public static BitmapCache getInstance(FragmentManager fragmentManager) {
        BitmapCache cache = (BitmapCache) fragmentManager.findFragmentByTag(TAG);
        if (cache == null) {
            cache = new BitmapCache();
            fragmentManager.beginTransaction().add(cache, TAG).commitAllowingStateLoss();
        }
        return cache;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public Bitmap getBitmap(String key) {
        return mCache.get(key);
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        mCache.put(key, bitmap);
    }
}
