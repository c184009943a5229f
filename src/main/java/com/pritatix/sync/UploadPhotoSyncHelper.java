/*
 * Pushes local photo changes to the server and updates the "com.pritatix" provider from the
 * results. performSync reads every row waiting for upload or deletion in _id order. Deletions go
 * to the server unless the row was never uploaded. Uploads send the file, after a download or
 * resize when needed, and then copy the returned id and URLs into the photo, star and comment rows
 * in one batch. A successful upload also starts face detection, posts two upload events and
 * removes the sent file. A RetrofitError skips the remaining rows for this run; they are read
 * again on the next run because their flags are unchanged.
 */
package com.pritatix.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.RemoteException;
import android.util.Log;

import com.pritatix.PritaTix;
import com.pritatix.event.UploadCompletedEvent;
import com.pritatix.event.UploadDidCompletedEvent;
import com.pritatix.model.Photo;
import com.pritatix.model.networkResult.ApiResult;
import com.pritatix.model.networkResult.CreatePhotoResult;
import com.pritatix.network.PritaTixService;
import com.pritatix.network.RestAdapterFactory;
import com.pritatix.provider.PritatixContract;
import com.pritatix.utils.BitmapUtils;
import com.pritatix.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public class UploadPhotoSyncHelper {

    private static final String TAG = "UploadPhotoSyncHelper";
    private Context mContext;

    public UploadPhotoSyncHelper(Context context) {
        mContext = context;
    }

    /**
     * An IOException raised in the loop leaves the method after the finally block closes the
     * cursor; nothing is done while offline.
     */
    public void performSync() throws IOException {

        final ContentResolver resolver = mContext.getContentResolver();
        ApiResult result;
        if (isOnline()) {
            final PritaTixService service = buildPritaTixService();
            // AND binds tighter than OR, so the selection matches rows that are not uploaded and
            // have a non-empty path, or any row marked deleted, including one already uploaded.
            final Cursor cursor = mContext.getContentResolver()
                    .query(PritatixContract.Photos.CONTENT_URI,
                            new String[]{
                                    "_id", "group_id", "photo_file_path", "photo_date_taken",
                                    "photo_deleted",
                                    "photo_id", "photo_latitude", "photo_longitude",
                                    "photo_type", "photo_pending_count", "photo_uuid",
                                    "photo_is_selfie", "photo_is_flash_light"
                            },
                            "photo_uploaded=0" + " AND " + "photo_file_path" + " !=''" + " OR " + "photo_deleted" + "=1", // only photos pending upload or deletion.
                            null, "_id" + " ASC");
            try {
                while (cursor.moveToNext()) {
                    String photoBaseId = cursor.getString(0);
                    String groupId = cursor.getString(1);
                    String localFilePath = cursor.getString(2);
                    String dateTaken = cursor.getString(3);
                    boolean deleted = cursor.getInt(4) == 1 ? true : false;
                    String photoId = cursor.getString(5);
                    double location_latitude = cursor.getDouble(6);
                    double location_longitude = cursor.getDouble(7);
                    String photoType = cursor.getString(8);
                    String pendingCount = cursor.getString(9);
                    String uuid = cursor.getString(10);
                    boolean isSelfie = cursor.getInt(11) == 1 ? true : false;
                    int flashMode = cursor.getInt(12);
                    if (deleted) {
                        // A non-null uuid means no upload succeeded, since a successful upload
                        // sets photo_uuid to null, so the row is only removed locally.
                        if (uuid != null) {
                            resolver.delete(PritatixContract.Photos.buildBaseUri(photoBaseId), null, null);
                        } else {
                            // The local row is removed only when the server accepts the delete;
                            // otherwise it stays marked and is tried again on the next run.
                            result = service.deletePhoto(photoId, groupId);
                            if (result.isSuccess()) {
                                resolver.delete(PritatixContract.Photos.buildBaseUri(photoBaseId), null, null);
                            }
                        }
                    } else {
                        File file;
                        // make new file resize 750x750
                        if (localFilePath.startsWith("http") || localFilePath.startsWith("https")) {
                            file = new File(mContext.getCacheDir(), "temp");
                            file = BitmapUtils.getFileFromUrl(localFilePath, file);
                            file = BitmapUtils.resizeImageFile(mContext, file, photoBaseId, 750, 750);
                        } else {
                            file = new File(localFilePath);
                            // Only gallery photos are resized; local files of any other type are
                            // sent as they are.
                            if (photoType.equals("gallery")) {
                                file = BitmapUtils.resizeImageFile(mContext, file, photoBaseId, 750, 750);
                            }
                        }
                        // Every field is sent as a multipart string part, with the selfie flag as
                        // "1" or "0" and the flash mode as its number.
                        CreatePhotoResult photoResult = service.createPhoto(groupId, new TypedString(uuid),
                                new TypedString(String.valueOf(location_latitude)),
                                new TypedString(String.valueOf(location_longitude)),
                                new TypedString(dateTaken),
                                new TypedFile("image/*", file), new TypedString(photoType),
                                new TypedString(pendingCount),
                                new TypedString(isSelfie ? "1" : "0"),
                                new TypedString(String.valueOf(flashMode)));
                        if (photoResult.isSuccess()) {
                            Photo photo = photoResult.getPhoto();
                            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                            // All three updates go in one batch; the star and comment rows are
                            // addressed by the uuid, which the third update sets to null on the
                            // photo row.
                            ContentProviderOperation.Builder builder =
                                    ContentProviderOperation.newUpdate(PritatixContract.Photos.buildStarUri(uuid));
                            builder.withValue("photo_id", photo.getId());
                            operations.add(builder.build());
                            //update comments
                            builder = ContentProviderOperation.
                                    newUpdate(PritatixContract.Photos.buildCommentUri(uuid));
                            builder.withValue("photo_id", photo.getId());
                            operations.add(builder.build());
                            // update Photo
                            builder = ContentProviderOperation.
                                    newUpdate(PritatixContract.Photos.buildBaseUri(photoBaseId));
                            builder.withValue("photo_id", photo.getId());
                            builder.withValue("photo_thumbnail_url", photo.getThumbnailUrl());
                            builder.withValue("photo_cover_url", photo.getCoverUrl());
                            builder.withValue("photo_large_url", photo.getLargeUrl());
                            builder.withValue("photo_date_taken", photo.getDateTaken());
                            builder.withValue("photo_location", photo.getLocation());
                            builder.withValue("photo_date", photo.getDate());
                            // Resets the orientation to 0 and sets photo_uploaded to 1, which
                            // keeps the row out of the query on later runs.
                            builder.withValue("photo_orientation", 0);
                            builder.withValue("photo_uuid", null);
                            builder.withValue("photo_uploaded", 1);
                            operations.add(builder.build());
                            try {
                                // If the batch fails, the exception is only printed, and the
                                // events and the file removal below still run.
                                mContext.getContentResolver().applyBatch("com.pritatix", operations);
                                Intent faceDetectionSync = new Intent(mContext, FaceDetectionSyncService.class);
                                mContext.startService(faceDetectionSync);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            } catch (OperationApplicationException e) {
                                e.printStackTrace();
                            }
                            // Carries both the local photo_id and the server id; the second event
                            // follows about one second later, and the sleep blocks this thread for
                            // each uploaded photo.
                            PritaTix.getEventBus().post(new UploadCompletedEvent(photoId, photo.getId()));
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                Log.i(TAG, "Upload thread interrupted");
                            }
                            PritaTix.getEventBus().post(new UploadDidCompletedEvent(photo.getId()));
                            // Deletes the file that was sent; for a local path that is not a
                            // gallery photo, this is the original file itself.
                            FileUtils.removeFilePath(file.getAbsolutePath());

                        } else {
                            // On failure only a gallery photo's file is removed; files of other
                            // types stay where they are.
                            if (photoType.equals("gallery")) {
                                FileUtils.removeFilePath(file.getAbsolutePath());
                            }
                            // Duplicate and wrong-format rejections delete the local row so it is
                            // not sent again; any other failure leaves photo_uploaded at 0, so the
                            // row is read again on the next run.
                            if ("er_dup_photo".equals(photoResult.getMessageCode()) || "er_wrong_format".equals(photoResult.getMessageCode())) {
                                resolver.delete(PritatixContract.Photos.buildBaseUri(photoBaseId), null, null);
                            }
                        }

                    }
                }
            } catch (RetrofitError e) {
                // A network or HTTP error ends the loop, so the later rows wait for the next run.
                Log.i(TAG, "Cannot upload image", e);
            } finally {
                cursor.close();
            }
        }
    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Also returns false when no ConnectivityManager is available, and counts a connecting
        // network as online.
        return cm != null &&
                cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    protected PritaTixService buildPritaTixService() {
        PritaTix pritatix = PritaTix.get(mContext);
        RestAdapter restAdapter = RestAdapterFactory.provideAdapter(pritatix);
        return restAdapter.create(PritaTixService.class);
    }
}
