package com.pritatix.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.FaceDetector;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.pritatix.provider.PritatixContract;

/**
 * This class is not a Sync Helper in the usual way, since it does not communicate with the server. It tries to detect
 * the number of faces in a given picture and stores the information in the photo table
 */
public class FaceDetectionSyncHelper {

    private static final int MAX_FACES = 10;
    private static final int IMAGE_SIZE = 200;
    private final Context mContext;
    private DisplayImageOptions options;
    private ImageSize imageSize;

    public FaceDetectionSyncHelper(Context context) {
        mContext = context;
        //IMPORTANT: use EXACTLY to exact scale as defined in image size
        options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        // FaceDetector only accepts RGB_565 bitmaps, hence the bitmap config above.
        imageSize = new ImageSize(IMAGE_SIZE, IMAGE_SIZE);
    }

    public void performSync() {
        Cursor cursor;
        String[] projection = {"photo_id", "photo_thumbnail_url"};
        // -1 marks a photo whose faces were never counted. Each pass writes a count of 0 or more,
        // which takes the row out of this selection.
        String selection = "photo_faces= -1";
        // LIMIT rides on the sort order, so each query returns only the newest unprocessed photo.
        // Photos are handled newest first, one query each.
        String sortedBy = "photo_date_taken DESC LIMIT 1";
        do {
            cursor = mContext.getContentResolver()
                    .query(PritatixContract.Photos.CONTENT_URI, projection, selection, null, sortedBy);
            if (cursor == null) {
                break;
            }
            if (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String path = cursor.getString(1);
                // An empty URL or a failed load yields 0. That value is still stored, so the photo
                // is not tried again.
                int faceNumber = getFacesFromUrl(path);
                updatePhotoFaces(faceNumber, id);
                cursor.close();
            } else {
                cursor.close();
                break;
            }
        } while (true);
    }

    /**
     * Loads the image at the given URL and counts the faces detected with enough confidence.
     */
    private int getFacesFromUrl(String url) {
        int faceNumber = 0;
        if (!TextUtils.isEmpty(url)) {
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(url.startsWith("http") ? url : "file://" + url, imageSize, options);
            if (bitmap != null) {
                FaceDetector faceDetector = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), MAX_FACES);
                FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
                faceDetector.findFaces(bitmap, faces);
                //Count faces with enough confidence
                for (FaceDetector.Face face : faces) {
                    // Empty slots in the array are null. Only detections with at least 0.4
                    // confidence are counted.
                    if (face != null && face.confidence() >= 0.4f) {
                        faceNumber++;
                    }
                }
            }
        }
        return faceNumber;
    }

    private void updatePhotoFaces(int faceNumber, String photoId) {
        ContentValues values = new ContentValues();
        values.put("photo_faces", faceNumber);
        String selection = "photo_id=?";
        String[] selectionArgs = {photoId};
        mContext.getContentResolver().update(PritatixContract.Photos.CONTENT_URI, values, selection, selectionArgs);
    }

}
