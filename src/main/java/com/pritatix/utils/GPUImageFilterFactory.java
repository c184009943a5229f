/*
 * Maps integer filter codes to configured GPUImage filters and supplies the list of choices to
 * show. getFilterList builds, only once, parallel lists of display names and codes. A caller picks
 * an index and passes that code to createFilterFromType, which builds a new filter and, for lookup
 * and hard-light blend filters, decodes and attaches a bitmap resource. The three-argument
 * overload also rotates blend overlays to match an image orientation given in degrees.
 */
package com.pritatix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pritatix.R;

import java.util.LinkedList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHardLightBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.Rotation;

public class GPUImageFilterFactory {
  /**
   * These codes are stored in FilterList and switched on in createFilterFromType, so both places
   * must change together when a filter is added.
   */
  private interface FilterType {
    int NONE = 0;
    int AMATORKA = 1;
    int MISS_ETIKATE = 2;
    int GRAYSCALE = 3;
    int LOLLIPOP = 4;
    int DISCO = 5;
  }

  /**
   * Cached after the first getFilterList call, so the names keep the strings resolved from the
   * Context used on that first call.
   */
  public static FilterList filterList = null;

  public static FilterList getFilterList(Context context) {
    if (filterList == null) {
      filterList = new FilterList();

      filterList.addFilter(context.getString(R.string.camera_filter_none), FilterType.NONE);
      filterList.addFilter(context.getString(R.string.camera_filter_cinematic), FilterType.AMATORKA);
      filterList.addFilter(context.getString(R.string.camera_filter_nirvana), FilterType.MISS_ETIKATE);
      filterList.addFilter(context.getString(R.string.camera_filter_noir), FilterType.GRAYSCALE);
      filterList.addFilter(context.getString(R.string.camera_filter_lollipop), FilterType.LOLLIPOP);
      filterList.addFilter(context.getString(R.string.camera_filter_disco), FilterType.DISCO);
    }

    return filterList;
  }

  /**
   * Only hard-light blend filters get a rotation. Orientation 90, 180 or 270 maps to the matching
   * Rotation, and any other value, such as 0 or 45, leaves NORMAL.
   */
  public static GPUImageFilter createFilterFromType(Context context, int type, int orientation) {
    GPUImageFilter filter = createFilterFromType(context, type);
    if (filter instanceof GPUImageHardLightBlendFilter) {
      Rotation rotation = Rotation.NORMAL;
      switch (orientation) {
        case 90:
          rotation = Rotation.ROTATION_90;
          break;
        case 180:
          rotation = Rotation.ROTATION_180;
          break;
        case 270:
          rotation = Rotation.ROTATION_270;
          break;
      }
      ((GPUImageHardLightBlendFilter) filter).setRotation(rotation, false, true);
    }
    return filter;
  }

  /**
   * Each call decodes its bitmap again and returns a new filter instance. Any code not handled in
   * the switch ends in the exception below.
   */
  public static GPUImageFilter createFilterFromType(Context context, int type) {
    GPUImageFilter filter = null;
    switch (type) {
      case FilterType.AMATORKA:
        filter = new GPUImageLookupFilter();
        Bitmap bitmap = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.lookup_amatorka);
        ((GPUImageLookupFilter)filter).setBitmap(bitmap);
        break;
      case FilterType.LOLLIPOP:
        filter = new GPUImageHardLightBlendFilter();
        bitmap = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.filter_heliotrope);
        ((GPUImageHardLightBlendFilter)filter).setBitmap(bitmap);
        break;
      case FilterType.DISCO:
        filter = new GPUImageHardLightBlendFilter();
        bitmap = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.filter_trippy);
        ((GPUImageHardLightBlendFilter)filter).setBitmap(bitmap);
        break;
      case FilterType.GRAYSCALE:
        filter = new GPUImageGrayscaleFilter();
        break;
      case FilterType.MISS_ETIKATE:
        filter = new GPUImageLookupFilter();
        bitmap = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.lookup_miss_etikate);
        ((GPUImageLookupFilter)filter).setBitmap(bitmap);
        break;
      case FilterType.NONE:
        filter = new GPUImageFilter();
        break;
      default:
        throw new IllegalStateException("No filter of that type!");
    }

    return filter;
  }

  /**
   * addFilter fills names and filterTypes together, so index i in one list matches index i in the
   * other; for example, index 3 holds the noir name and GRAYSCALE.
   */
  public static class FilterList {
    public List<String> names;
    public List<Integer> filterTypes;

    public FilterList() {
      names = new LinkedList<String>();
      filterTypes = new LinkedList<Integer>();
    }

    public void addFilter(final String name, final int filterType) {
      names.add(name);
      filterTypes.add(filterType);
    }
  }

}
