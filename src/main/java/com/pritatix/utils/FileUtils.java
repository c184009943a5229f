package com.pritatix.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;

public class FileUtils {
  private static final String LOG_TAG = "FileUtils";

  private FileUtils() {
  }

  /**
   * Get the external app's directory on external storage.
   *
   * @param context the application context.
   * @param directoryType may be null.
   * @return the requested directory, or null if an error occurred.
   */
  public static File getStorageDir(Context context, String directoryType) {
    File result = null;
    // The first entry is the primary external storage. It is null when that storage is
    // unavailable.
    final File[] extDirs = ContextCompat.getExternalFilesDirs(context, directoryType);
    if (extDirs != null && extDirs[0] != null) {
      // mkdirs() also returns false when the directory already exists, so the log does not imply
      // failure. The directory is returned either way.
      if (!extDirs[0].mkdirs()) {
        Log.e(LOG_TAG, "Directory not created");
      }
      result = extDirs[0];
    }

    return result;
  }

  /**
   * Returns false when the file does not exist or could not be deleted.
   */
  public static boolean removeFilePath(final String filePath) {
    final File file = new File(filePath);
    return file.delete();
  }
}
