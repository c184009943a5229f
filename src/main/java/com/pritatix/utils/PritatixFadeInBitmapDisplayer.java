package com.pritatix.utils;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.pritatix.view.PritatixDrawable;

public class PritatixFadeInBitmapDisplayer implements BitmapDisplayer {
  @Override
  public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
    // Only bitmaps not loaded from the memory cache are wrapped in PritatixDrawable. Cached bitmaps
    // are set directly.
    if (loadedFrom != LoadedFrom.MEMORY_CACHE) {
      PritatixDrawable pritatixDrawable = new PritatixDrawable(bitmap, null, false);
      imageAware.setImageDrawable(pritatixDrawable);
    } else {
      imageAware.setImageBitmap(bitmap);
    }
  }
}
