/*
 * Shows the device's JPEG and PNG images, optionally limited to one bucket, in a grid with date
 * headers, and lets the user select photos to queue for upload. A loader supplies the cursor to
 * the adapter. Tapping an item or a header adds or removes entries in a map that the adapter also
 * reads to draw selection state, and the title shows how many are selected. The upload action
 * turns that map into one batch of inserts in the app's provider and requests a sync. It then
 * navigates according to the caller recorded in the launching intent.
 */
package com.pritatix;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.flurry.android.FlurryAgent;
import com.pritatix.adapter.GalleryPhotoAdapter;
import com.pritatix.camera.Camera;
import com.pritatix.loader.GalleryPhotoLoader;
import com.pritatix.model.GalleryImage;
import com.pritatix.provider.PritatixContract;
import com.pritatix.sync.EventSyncHelper;
import com.pritatix.utils.AppUtils;
import com.pritatix.utils.BitmapCache;
import com.pritatix.utils.GroupUtils;
import com.pritatix.utils.MediaThumbnailLoader;
import com.pritatix.utils.UIUtils;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Presents a GridView that shows thumbnail images from the user's local Gallery.
 *
 */
public class ImageActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor>,StickyGridHeadersGridView.OnHeaderClickListener, AdapterView.OnItemClickListener{

    /**
     * Selection used when no bucket is given; its two placeholders take the two MIME types passed
     * in onCreateLoader.
     */
    private static final String WHERE_CLAUSE = "(" + MediaStore.Images.ImageColumns.MIME_TYPE + " in (?, ?))";

    /**
     * Same MIME filter plus a bucket match, so the third selection argument must be the bucket and
     * must come after the two MIME types.
     */
    private static final String WHERE_CLAUSE_WITH_BUCKET_ID = "(" + MediaStore.Images.ImageColumns.MIME_TYPE
            + " in (?, ?)) AND " + MediaStore.Images.ImageColumns.BUCKET_ID + " = ?";

    // Our adapter that glues our GridView and cursor data together.
    private GalleryPhotoAdapter adapter;

    // The MediaThumbnailLoader that we use to load the thumbnail bitmaps.
    private MediaThumbnailLoader thumbnailLoader;

    // Reference to our GridView.
    private GridView gridView;

    /**
     * Bucket id taken from the intent; null means the query covers every bucket.
     */
    private String bucket;

    /**
     * Columns requested from MediaStore, with fixed positions that the cursor reads in this class
     * rely on.
     */
    public interface ImageQuery {
        @SuppressLint("InlinedApi")
        String[] PROJECTION = {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.LATITUDE,
                MediaStore.Images.ImageColumns.LONGITUDE,
                MediaStore.Images.ImageColumns.ORIENTATION,
                MediaStore.Images.ImageColumns.WIDTH,
                MediaStore.Images.ImageColumns.HEIGHT
        };

        /**
         * Positional indices into PROJECTION; reordering the array means renumbering all of these.
         */
        int _ID = 0;
        int DATE_TAKEN = 1;
        int DATA = 2;
        int LATITUDE = 3;
        int LONGITUDE = 4;
        int ORIENTATION = 5;
        int WIDTH = 6;
        int HEIGHT = 7;
    }

    public static final String EXTRA_BUCKET = "bucket";
    /**
     * Key of the extra that names the caller; uploadImages reads it to decide where to go after a
     * successful batch.
     */
    private static final String EXTRA_FROM_WHERE = "com.pritatix.ImageActivity.fromWhere";
    /**
     * Value used when the extra is missing, which leads uploadImages to open the group view.
     */
    public static final int EXTRA_FROM_NOWHERE = 0;
    public static final int EXTRA_FROM_CAMERA = 1;
    public static final int EXTRA_FROM_CREATE_GROUP = 2;
    public static final int EXTRA_FROM_GROUP = 3;

    /**
     * Bucket may be null to show every image; fromWhere should be one of the EXTRA_FROM_ constants
     * so that uploadImages can pick its navigation.
     */
    public static Intent newIntent(Context ctx, String bucket,int fromWhere) {
        Intent intent = new Intent(ctx, ImageActivity.class);
        intent.putExtra(EXTRA_BUCKET, bucket);
        intent.putExtra(EXTRA_FROM_WHERE, fromWhere);
        return intent;
    }

    /**
     * Selected photos keyed by MediaStore _ID and shared with the adapter, so every change here is
     * followed by notifyDataSetChanged. The linked order keeps selection order, which is the order
     * the pending counts are handed out in uploadImages.
     */
    private Map<Long, GalleryImage> selectedPhotos = new LinkedHashMap<Long, GalleryImage>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        // Extras may be absent, in which case bucket stays null and every image is shown.
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            bucket = bundle.getString(EXTRA_BUCKET);
        }

        // The view is later cast to StickyGridHeadersGridView, so the layout must supply that type
        // under this id.
        gridView = (GridView) findViewById(android.R.id.list);

        // A thumbnail loader to load our photos. See our MediaThumbnailLoader class for more details.
        thumbnailLoader = new MediaThumbnailLoader(getContentResolver(),
                BitmapCache.getInstance(getSupportFragmentManager()));

        // The adapter gets its cursor later, once the loader has finished.
        adapter = new GalleryPhotoAdapter(this, thumbnailLoader,
                selectedPhotos);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        ((StickyGridHeadersGridView) gridView).setOnHeaderClickListener(ImageActivity.this);

        // Sets the title before any data loads, so it starts by reporting 0 selected.
        updateTitle();
        // Loader id 0; the callbacks below create the query and feed its cursor to the adapter.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onDestroy() {
        // We should stop our image loader, so that we stop any unprocessed requests.
        thumbnailLoader.stop();
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Results are sorted newest first by DATE_TAKEN. The arguments array has three entries
        // only when a bucket is set, matching the three placeholders of the clause chosen beside
        // it.
        return new GalleryPhotoLoader(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ImageQuery.PROJECTION, bucket == null ? WHERE_CLAUSE : WHERE_CLAUSE_WITH_BUCKET_ID,
                bucket == null ? new String[]{"image/jpeg", "image/png"} : new String[]{"image/jpeg", "image/png",bucket},
                MediaStore.Images.Media.DATE_TAKEN + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor newCursor) {
        // The adapter redraws the grid from the newly loaded cursor.
        adapter.swapCursor(newCursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter's cursor is cleared so that it stops reading rows from the loader's data.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.image_activity_actions, menu);
        super.onCreateOptionsMenu(menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the upload action is handled here; every other item goes to the base class.
        switch (item.getItemId()){
            case R.id.action_upload:
                uploadImages();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds one batch containing an insert into Photos for each selected photo, followed by an
     * insert on the group's info uri, and applies it under the "com.pritatix" authority. With
     * nothing selected, count starts at -1 and the batch holds only the group insert.
     */
    private void uploadImages() {
        Iterator<Map.Entry<Long, GalleryImage>> iterator = selectedPhotos.entrySet().iterator();
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

        Map.Entry<Long, GalleryImage> mapEntry;
        GalleryImage photo;
        // We use a counter for the pending count of each item
        int count = selectedPhotos.size() - 1;

        // We need a single time to use for all the items in the list
        long updatedAt = System.currentTimeMillis();
        // One group id is shared by every photo row and by the trailing group insert.
        String groupId = GroupUtils.getSelectedGroup(this);
        // Each row gets a count that runs from size-1 down to 0. With 3 photos, the pending counts
        // are 2, 1, 0.
        while (iterator.hasNext()){
            mapEntry = iterator.next();
            photo = mapEntry.getValue();

            // Create a builder to insert into Photos, giving each photo item its own temporary ID.
            ContentProviderOperation.Builder builder = ContentProviderOperation
                                                    .newInsert(PritatixContract.Photos.CONTENT_URI);
            // Until an upload happens, the local file path also stands in as the large and
            // thumbnail url.
            builder.withValue("photo_file_path", photo.filePath);
            builder.withValue("photo_large_url", photo.filePath);
            builder.withValue("photo_thumbnail_url", photo.filePath);
            builder.withValue("photo_width", photo.width);
            builder.withValue("photo_height", photo.height);
            // photo_date_taken gets seconds and updated gets milliseconds from the same instant;
            // for example, 5000 ms stores 5.
            builder.withValue("photo_date_taken", updatedAt/1000);
            builder.withValue("updated", updatedAt);
            builder.withValue("group_id", groupId);
            // Each row starts out marked as not uploaded.
            builder.withValue("photo_uploaded", 0);
            builder.withValue("photo_owner_id", AppUtils.getUserId(this));
            builder.withValue("photo_orientation", photo.rotation);
            builder.withValue("photo_type", "gallery");
            builder.withValue("photo_pending_count", count);
            String uuid = UUID.randomUUID().toString();
            builder.withValue("photo_uuid", uuid);
            // The uuid is also the temporary photo_id, by which the upload re-keys stars and comments
            builder.withValue("photo_id", uuid);
            operationList.add(builder.build());
            count--;
        }

        // Insert into the selected group's info uri
        ContentProviderOperation.Builder updateGroupPhotoOperation = ContentProviderOperation
                .newInsert(PritatixContract.Groups.buildInfoUri(groupId));
        // Added last, so it runs after all the photo inserts in the batch.
        operationList.add(updateGroupPhotoOperation.build());


        try {
            // A failed batch is logged and the screen stays with its selection, so the upload can
            // be tried again; no sync, event or navigation follows.
            getContentResolver().applyBatch("com.pritatix", operationList);
        } catch (RemoteException e) {
            e.printStackTrace();
            return;
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            return;
        }

        // A sync is requested only after the batch has applied.
        EventSyncHelper.requestManualSync(PritaTix.get(this).getAccount());

        FlurryAgent.logEvent("Photo_Added");

        // Camera callers get the Camera screen brought to the top, with the activities above it
        // cleared. Group and create-group callers get a result holding the photo count, and this
        // screen finishes. Every other caller gets the group view for groupId.
        if(getIntent().getIntExtra(EXTRA_FROM_WHERE, EXTRA_FROM_NOWHERE) == EXTRA_FROM_CAMERA) {
            Intent camera = new Intent(this, Camera.class);
            camera.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(camera);
        }
        else if(getIntent().getIntExtra(EXTRA_FROM_WHERE, EXTRA_FROM_NOWHERE) == EXTRA_FROM_CREATE_GROUP
                || getIntent().getIntExtra(EXTRA_FROM_WHERE, EXTRA_FROM_NOWHERE) == EXTRA_FROM_GROUP) {
            Intent intent = new Intent();
            // The map is not cleared after the upload, so this count equals the number of photo
            // rows inserted.
            intent.putExtra("com.pritatix.extra.photos_count", selectedPhotos.size());
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Uri groupUri = PritatixContract.Groups.buildGroupUri(groupId);

            Intent groupIntent = new Intent(Intent.ACTION_VIEW, groupUri);

            groupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(groupIntent);
        }

    }

    /**
     * Toggles one photo. The id parameter is the map key, while the stored GalleryImage takes its
     * id from the cursor's _ID, so the adapter's item ids must be MediaStore _IDs.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
                            final int position, final long id) {

        // The cursor returned for this position is read before anything else moves it.
        Cursor cursor = (Cursor) adapter.getItem(position);
        GalleryImage photo;
        if(selectedPhotos.containsKey(id))
            selectedPhotos.remove(Long.valueOf(id));
        else {
            photo = new GalleryImage(
                    cursor.getLong( ImageQuery._ID),
                    cursor.getString(ImageQuery.DATA),
                    cursor.getLong( ImageQuery.DATE_TAKEN ),
                    cursor.getInt( ImageQuery.ORIENTATION ),
                    cursor.getInt( ImageQuery.WIDTH ),
                    cursor.getInt( ImageQuery.HEIGHT)
            );
            selectedPhotos.put(id,photo);
        }
        // Redraws the grid so its selection marks match the map.
        adapter.notifyDataSetChanged();
        updateTitle();
    }

    /**
     * Formats R.string.selected with the selection count passed as a string.
     */
    private void updateTitle(){
        int numOfPhotos = selectedPhotos.size();
        String title = getString(R.string.selected, String.valueOf(numOfPhotos));
        getSupportActionBar().setTitle(title);
    }

    /**
     * Tapping a header selects every photo of that header's day, or deselects them all if every
     * one is already selected. Photos are matched by comparing the header's tagged id with
     * UIUtils.dateInMillis of each row's DATE_TAKEN.
     */
    @Override
    public void onHeaderClick(AdapterView<?> parent, View view, long id) {

        // A header dataIdentifier is a unix timestamp
        final long headerId = ((Long) view.getTag(R.id.header_id)).longValue();
        final Cursor cursor = adapter.getCursor();

        // Stays true only if every matching row is already selected. For example, with 3 photos
        // under a header and 2 of them selected, the first pass finds the unselected one and sets
        // it to false, so the second pass adds all 3.
        boolean isDeleting = true;
        // Moving to -1 makes the first moveToNext land on row 0.
        cursor.moveToPosition(-1);
        while(cursor.moveToNext()){
            final long dataIdentifier = UIUtils.dateInMillis(cursor.getLong(ImageQuery.DATE_TAKEN));
            if(dataIdentifier == headerId){
                final long photoId = cursor.getLong(ImageQuery._ID);
                if(!selectedPhotos.containsKey(photoId)) {
                    isDeleting = false;
                    break;
                }
            }
        }

        // Resets again because the first pass may have stopped partway through the cursor.
        cursor.moveToPosition(-1);
        while(cursor.moveToNext()){
            final long dataIdentifier = UIUtils.dateInMillis(cursor.getLong(ImageQuery.DATE_TAKEN));
            if(dataIdentifier == headerId) {
                if (isDeleting)
                    selectedPhotos.remove(Long.valueOf(cursor.getLong(ImageQuery._ID)));
                else{
                    final GalleryImage photo = new GalleryImage(
                            cursor.getLong( ImageQuery._ID),
                            cursor.getString(ImageQuery.DATA),
                            cursor.getLong( ImageQuery.DATE_TAKEN ),
                            cursor.getInt( ImageQuery.ORIENTATION ),
                            cursor.getInt( ImageQuery.WIDTH ),
                            cursor.getInt( ImageQuery.HEIGHT)
                    );
                    // put replaces the entries of rows already selected, so a photo never appears
                    // twice in the map.
                    selectedPhotos.put(cursor.getLong(ImageQuery._ID),photo);
                }
            }
        }
        adapter.notifyDataSetChanged();
        updateTitle();
    }
}
