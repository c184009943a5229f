/*
 * Shows device gallery items in a grid and passes the pick made in ImageActivity back to whoever
 * started this screen. Items load through the support LoaderManager from GalleryLoader and go to
 * GalleryPickerAdapter, which draws thumbnails via MediaThumbnailLoader backed by a BitmapCache.
 * Tapping an item opens ImageActivity for a result with the item id and the caller's origin code;
 * when that returns RESULT_OK, the same data becomes this activity's result and it finishes.
 */
package com.pritatix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pritatix.adapter.GalleryPickerAdapter;
import com.pritatix.loader.GalleryLoader;
import com.pritatix.model.GalleryItem;
import com.pritatix.utils.BitmapCache;
import com.pritatix.utils.MediaThumbnailLoader;

import java.util.List;

public class GalleryPickerActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<GalleryItem>>, AdapterView.OnItemClickListener
{
    /**
     * Origin codes stored by newIntent and forwarded unchanged to ImageActivity;
     * EXTRA_FROM_NOWHERE is used when the extra is missing.
     */
    public static final int EXTRA_FROM_NOWHERE = 0;
    public static final int EXTRA_FROM_CAMERA = 1;
    public static final int EXTRA_FROM_CREATE_GROUP = 2;
    public static final int EXTRA_FROM_GROUP = 3;
    public static final String ARG_PHOTOS_COUNT = "com.pritatix.extra.photos_count";

    private MediaThumbnailLoader thumbnailLoader;

    private GalleryPickerAdapter adapter;

    private static final int REQUEST_CODE_IMAGE = 102;

    private static final String EXTRA_FROM_WHERE = "com.pritatix.GalleryPickerActivity.fromWhere";

    public static Intent newIntent(Context context, int fromWhere)
    {
        Intent intent = new Intent(context, GalleryPickerActivity.class);
        intent.putExtra(EXTRA_FROM_WHERE, fromWhere);
        return intent;
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Any other result, such as a cancel in ImageActivity, keeps the picker open so another
        // item can be chosen.
        if (requestCode == REQUEST_CODE_IMAGE &&
                resultCode == RESULT_OK) {
            // Received result from the ImageActivity
            // Pass the result on to the caller
            setResult(RESULT_OK, data);
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);


        // The bitmap cache is obtained through the fragment manager and shared by the loader that
        // fills grid thumbnails.
        thumbnailLoader = new MediaThumbnailLoader(getContentResolver(), BitmapCache.getInstance(getSupportFragmentManager()));

        GridView listView = (GridView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);

        adapter = new GalleryPickerAdapter(this, R.layout.grid_item_album, thumbnailLoader);
        listView.setAdapter(adapter);

        // Loader id 0; initLoader reuses an existing loader with this id instead of starting a new
        // load.
        getSupportLoaderManager().initLoader(0, null, this);

        // Set the title
        getSupportActionBar().setTitle(R.string.add_photos);
    }

    @Override
    protected void onDestroy() {
        // Stops thumbnail loading before the activity goes away.
        thumbnailLoader.stop();
        PritaTix.getEventBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public Loader<List<GalleryItem>> onCreateLoader(int id, Bundle args) {
        return new GalleryLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<GalleryItem>> loader, List<GalleryItem> data) {
        // Replaces the adapter's items with each finished load.
        adapter.setItems(data);
    }

    @Override
    public void onLoaderReset(Loader<List<GalleryItem>> loader) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GalleryItem item = adapter.getItem(position);
        // The origin code this picker was started with is passed on so ImageActivity knows its
        // caller.
        Intent intent = ImageActivity.newIntent(this, item.getId(), getIntent().getIntExtra(EXTRA_FROM_WHERE, EXTRA_FROM_NOWHERE));
        startActivityForResult(intent, REQUEST_CODE_IMAGE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Finishing here sets no result, so the caller receives RESULT_CANCELED.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
