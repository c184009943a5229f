/*
 * Shows a group's photos in a sticky-header grid, loaded by a CursorLoader from the content
 * provider and reloaded through a content observer whenever photos, comments or groups change. On
 * each resume it opens the preferred camera and hands it to the adapter, and it clears the
 * adapter's camera on pause. A guided flyout is chosen in showFlyoutIfNeeded from FlyoutManager's
 * flags but only built in showFlyout once an OnGlobalLayoutEvent has marked its anchor view ready.
 * A click on the flyout target leads to the gallery picker, the GroupActivity popup or the camera.
 * The event bus, registered from onCreate to onDestroy, delivers upload, layout, dialog and camera
 * events, and recentlyUploadedPhotos is shared with the adapter.
 */
package com.pritatix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.GridView;

import com.flurry.android.FlurryAgent;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ActionBarViewWrapper;
import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.github.amlcurran.showcaseview.targets.Reflector;
import com.github.amlcurran.showcaseview.targets.ReflectorFactory;
import com.pritatix.GalleryPickerActivity;
import com.pritatix.GroupActivity;
import com.pritatix.PritaTix;
import com.pritatix.R;
import com.pritatix.adapter.GroupPhotoAdapter;
import com.pritatix.camera.Camera;
import com.pritatix.camera.CameraSettings;
import com.pritatix.camera.ComboPreferences;
import com.pritatix.camera.easycamera.DefaultEasyCamera;
import com.pritatix.camera.easycamera.EasyCamera;
import com.pritatix.event.OnGlobalLayoutEvent;
import com.pritatix.event.OnGroupPhotoCameraReopenEvent;
import com.pritatix.event.OnShareAlbumDialogCancelEvent;
import com.pritatix.event.UploadCompletedEvent;
import com.pritatix.event.UploadDidCompletedEvent;
import com.pritatix.provider.PritatixContract;
import com.pritatix.utils.FlyoutManager;
import com.pritatix.utils.FlyoutManager.Type;
import com.pritatix.utils.GroupUtils;
import com.pritatix.utils.WindowUtils;
import com.pritatix.view.FlyoutView;
import com.pritatix.view.OffsetViewTarget;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;

/**
 * Display photos in a group
 */
public class GroupPhotoFragment extends BaseGridFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, FlyoutView.OnCustomShowcaseEventListener,
        AbsListView.OnScrollListener {

    private static final String TAG = "GroupPhotoFragment";

    // Extra on intent
    private static final String ARG_GROUP = "com.pritatix.extra.GROUP";
    /**
     * Used both as the fragment argument key and as the extra read back from the gallery picker's
     * result in onActivityResult.
     */
    private static final String ARG_PHOTOS_COUNT = "com.pritatix.extra.photos_count";

    // restarts the photo loader when photos, comments or groups change
    private final ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() != null) {
                // The getActivity check skips the restart when the fragment has no host. Null args
                // means the default query is rebuilt.
                getLoaderManager().restartLoader(CURSOR_PHOTO_LOADER_ID, null, GroupPhotoFragment.this);
            }
        }
    };

    public static final int LAUNCH_GALLERY_REQUEST = 2;
    public static final int OPEN_CAMERA_REQUEST = 3;
    private static final int CURSOR_PHOTO_LOADER_ID = 1;

    private GroupPhotoAdapter adapter;
    private EasyCamera camera;
    private Uri groupUri;
    /**
     * Stays -1 until onActivityCreated reads the argument. After that it is updated from each
     * loader result and from the gallery result; only a value of 0 lets the empty flyout be
     * chosen.
     */
    private int photosCount = -1;
    /**
     * Created lazily by getMainHandler and bound to the main looper, so posted flyout work runs on
     * the UI thread.
     */
    private Handler mainHandler;
    private FlyoutView flyoutView;
    /**
     * The flyout kind picked by showFlyoutIfNeeded and read by showFlyout and the layout events;
     * destroyFlyout resets it to null.
     */
    private FlyoutManager.Type type;
    /**
     * Set by hideFlyout. When true, onShowcaseViewDidHide destroys the flyout once it has finished
     * hiding, and showFlyoutIfNeeded will not re-show it.
     */
    private boolean destroy;
    /**
     * These readiness flags are set by OnGlobalLayoutEvent for each flyout's anchor view.
     * showFlyout returns early for a type whose flag is still false.
     */
    private boolean isEmptyFlyoutReady;
    private boolean isGreatPhotosFlyoutReady;
    private boolean isSnapItFlyoutReady;
    /**
     * The same list instance is passed to the adapter, so ids added or removed by the upload
     * events are seen there.
     */
    private ArrayList<String> recentlyUploadedPhotos = new ArrayList<>();
    /**
     * Limits reopenCamera to one retry of openCamera per fragment instance; nothing in this class
     * sets it back to false.
     */
    private boolean isCameraReopened;

    /**
     * @param groupUri The URI of the specific group
     * @return A new instance of fragment GroupPhotoFragment.
     */
    public static Fragment newFromGroupUri(Uri groupUri, int photosCount) {
        GroupPhotoFragment fragment = new GroupPhotoFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_GROUP, groupUri);
        args.putInt(ARG_PHOTOS_COUNT, photosCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_group_photo, container, false);
    }

    /**
     * Restarts the photo loader with a page number in its args, and does nothing if the loader has
     * not been created yet.
     */
    private void loadNextPage(int page) {
        Loader<Object> loader = getLoaderManager().getLoader(CURSOR_PHOTO_LOADER_ID);
        if (loader != null) {
            Bundle args = new Bundle();
            args.putInt("page", page);
            getLoaderManager().restartLoader(CURSOR_PHOTO_LOADER_ID, args, this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so bus events arrive even while the
        // fragment is stopped.
        PritaTix.getEventBus().register(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.logEvent("PhotoList_Landed");
    }

    @Override
    public void onStop() {
        // Passing false hides the flyout but keeps it, so showFlyoutIfNeeded shows the same view
        // again on the next resume.
        hideFlyout(false);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter already exists here because onActivityCreated runs before onResume. The
        // camera is opened on every resume and cleared from the adapter in onPause.
        openCamera();
        adapter.onResume();
        showFlyoutIfNeeded();
    }

    private void openCamera() {
        ComboPreferences preferences = new ComboPreferences(getActivity());
        // The global preferences are upgraded before the preferred camera id is read from them.
        CameraSettings.upgradeGlobalPreferences(preferences.getGlobal());
        final int cameraId = CameraSettings.readPreferredCameraId(preferences);

        try {
            camera = DefaultEasyCamera.open(cameraId);
            adapter.setCamera(camera, cameraId);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            // On any failure it retries once through reopenCamera. If the retry also fails,
            // reopenCamera finds its flag set and returns, so the failure cannot loop.
            reopenCamera();
        }

    }

    @Override
    public void onPause() {
        // Passing a null camera and id -1 detaches the camera from the adapter before the
        // adapter's own pause handling runs.
        adapter.setCamera(null, -1);
        adapter.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        PritaTix.getEventBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the three registrations in onActivityCreated.
        getActivity().getContentResolver().unregisterContentObserver(observer);
    }

    public void onEventMainThread(UploadCompletedEvent event) {
        // Adds the new photo id to the list the adapter shares, then redraws the grid.
        recentlyUploadedPhotos.add(event.newPhotoId);
        adapter.notifyDataSetChanged();
    }

    public void onEventMainThread(UploadDidCompletedEvent event) {
        // Removes the first entry equal to this id. No redraw is requested here.
        recentlyUploadedPhotos.remove(event.photoId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.WHITE);
        getGridView().setCacheColorHint(Color.WHITE);
        // Needed for onScroll, which stops the camera preview once the grid has scrolled down.
        getGridView().setOnScrollListener(this);
        ((StickyGridHeadersGridView) getGridView()).setStickyHeaderIsTranscluent(true);
    }

    /**
     * Picks at most one flyout, in the order empty, great photos, snap it, and only when no target
     * group is set or the target is this group. If the empty flag is set but photos exist, the
     * else-if chain shows nothing. If a flyout already exists and no destroy is pending, it is
     * shown again on the main thread.
     */
    public void showFlyoutIfNeeded() {
        if (flyoutView == null) {
            final String groupId = PritatixContract.Groups.getGroupId(groupUri);
            FlyoutManager flyoutManager = FlyoutManager.getInstance(getActivity());
            if (flyoutManager.getTargetGroupId() == null
                    || flyoutManager.getTargetGroupId().equals(groupId)) {
                if (flyoutManager.needShowEmptyFlyout()) {
                    if (photosCount == 0) {
                        // Example: with the empty flag set and photosCount 0, this group becomes
                        // the target, so other groups skip all flyouts until the target changes.
                        flyoutManager.setTargetGroupId(groupId);
                        type = FlyoutManager.Type.GROUP_ACTIVITY_EMPTY;
                        showFlyout();
                    }
                } else if (flyoutManager.needShowGreatPhotosFlyout()) {
                    type = FlyoutManager.Type.GROUP_ACTIVITY_GREAT_PHOTOS;
                    showFlyout();
                } else if (flyoutManager.needShowSnapItFlyout()) {
                    type = FlyoutManager.Type.GROUP_ACTIVITY_SNAP_IT;
                    showFlyout();
                }
            }
        } else if (!destroy) {
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    flyoutView.show();
                }
            });
        }
    }

    private Handler getMainHandler() {
        if (mainHandler == null) {
            // Double-checked locking ensures only one main-thread Handler is created, even if two
            // threads race here.
            synchronized (GroupPhotoFragment.this) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return mainHandler;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The grid has no adapter until onLoadFinished delivers the first cursor.
        setGridAdapter(null);
        isEmptyFlyoutReady = false;
        isGreatPhotosFlyoutReady = false;

        // groupUri must be set here, before showFlyoutIfNeeded in onResume and the gallery and
        // camera launchers read it.
        groupUri = getArguments().getParcelable(ARG_GROUP);
        final String groupId = PritatixContract.Groups.getGroupId(groupUri);
        adapter = new GroupPhotoAdapter(getActivity(), groupId, false, recentlyUploadedPhotos);

        photosCount = getArguments().getInt(ARG_PHOTOS_COUNT);

        // Passing true for descendants means a change to any row URI under these three tables
        // fires the observer.
        getActivity().getContentResolver().registerContentObserver(PritatixContract.Photos.CONTENT_URI, true, observer);
        getActivity().getContentResolver().registerContentObserver(PritatixContract.Comments.CONTENT_URI, true, observer);
        getActivity().getContentResolver().registerContentObserver(PritatixContract.Groups.CONTENT_URI, true, observer);

        // initLoader reuses an existing loader with this id rather than starting a new query.
        getLoaderManager().initLoader(CURSOR_PHOTO_LOADER_ID, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == LAUNCH_GALLERY_REQUEST) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Takes the photo count from the picker's result, defaulting to 0. Any non-zero
                // count clears the need for the empty flyout.
                photosCount = data.getIntExtra(ARG_PHOTOS_COUNT, 0);
                if (photosCount != 0) {
                    FlyoutManager.getInstance(getActivity()).setNeedEmptyFlyout(false);
                }
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case CURSOR_PHOTO_LOADER_ID:
                if (args != null) {
                    args.getInt("page", 0);
                }

                final String[] projection = GroupPhotoAdapter.GroupPhotosQuery.PROJECTION;
                // Leaves out deleted photos and rows that have a gif id.
                final String selection = "photo_deleted=0 AND photo_gif_id IS NULL";
                // Newest date taken comes first, and photos with the same date are ordered by
                // descending id.
                final String order = "photo_date_taken DESC, photos.photo_id DESC";

                groupUri = getArguments().getParcelable(ARG_GROUP);
                final String groupId = PritatixContract.Groups.getGroupId(groupUri);
                loader = new CursorLoader(getActivity(), PritatixContract.Groups.buildPhotosDirUri(groupId),
                        projection, selection, null, order);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (isAdded()) {
            switch (loader.getId()) {
                case CURSOR_PHOTO_LOADER_ID:
                    // The adapter is attached only once, on the first result; later loads just
                    // swap the cursor.
                    if (getGridAdapter() == null) {
                        setGridAdapter(adapter);
                    }

                    adapter.swapCursor(data);
                    // The count is refreshed on each load. An empty result while the empty flyout
                    // is pending tries to show it, which still waits for the anchor to be ready.
                    photosCount = data.getCount();
                    if (photosCount == 0 && Type.GROUP_ACTIVITY_EMPTY == type) {
                        showFlyout();
                    }
                    break;
            }
        }
    }

    /**
     * Builds the flyout only once, targeting the add-photo item, the QR item or a point in the
     * grid. It returns without building anything if that type's anchor is not ready yet, and any
     * type other than the first two falls into the snap-it branch.
     */
    public void showFlyout() {
        if (flyoutView == null) {
            if (Type.GROUP_ACTIVITY_EMPTY == type) {
                if (!isEmptyFlyoutReady) {
                    return;
                }
                flyoutView = new FlyoutView.Builder(getActivity(), type)
                        .setTarget(new OffsetViewTarget(getActivity(), R.id.action_add_photo, 3))
                        .build();
            } else if (Type.GROUP_ACTIVITY_GREAT_PHOTOS == type) {
                if (!isGreatPhotosFlyoutReady) {
                    return;
                }
                flyoutView = new FlyoutView.Builder(getActivity(), type)
                        .setTarget(new OffsetViewTarget(getActivity(), R.id.action_qr_code, 3))
                        .build();
            } else {
                if (!isSnapItFlyoutReady) {
                    return;
                }
                Point point = WindowUtils.getDisplaySize(getActivity());
                // Example: with a display 1080 wide, size is 360 and x is 180. y is the camera
                // holder top plus 360 minus the offset, so the target sits in the middle of the
                // first column.
                int size = point.x / 3;
                int x = size / 2;
                int y = (int) (getCameraHolderTop() + size -
                        getResources().getDimension(R.dimen.group_snap_it_vertical_offset));
                flyoutView = new FlyoutView.Builder(getActivity(), type)
                        .setTarget(new PointTarget(x, y))
                        .build();
            }
            flyoutView.setOnCustomShowcaseEventListener(this);
            // Showing is posted to the main thread. After showing, the overlay for the empty or QR
            // flyout is placed at the action item's position in the window, using that item's
            // height.
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    flyoutView.show();
                    if (Type.GROUP_ACTIVITY_EMPTY == type) {
                        View menuItemView = getMenuItemView(R.id.action_add_photo);
                        int location[] = new int[2];
                        menuItemView.getLocationInWindow(location);
                        flyoutView.setOverlayView(R.id.flyout_add_photo, new Point(location[0], location[1]),
                                menuItemView.getHeight());
                    } else if (Type.GROUP_ACTIVITY_GREAT_PHOTOS == type) {
                        View menuItemView = getMenuItemView(R.id.action_qr_code);
                        int location[] = new int[2];
                        menuItemView.getLocationInWindow(location);
                        flyoutView.setOverlayView(R.id.flyout_qr_code, new Point(location[0], location[1]),
                                menuItemView.getHeight());
                    }
                }
            });
        }
    }

    /**
     * Finds an action bar item view through the showcase library's reflector, returning null when
     * there is no reflector or no action bar view.
     */
    private View getMenuItemView(int actionItemId) {
        View view = null;
        Reflector reflector = ReflectorFactory.getReflectorForActivity(getActivity());
        ViewParent actionBarView = reflector == null ? null : reflector.getActionBarView();
        if (actionBarView != null) {
            ActionBarViewWrapper actionBarViewWrapper = new ActionBarViewWrapper(actionBarView);
            view = actionBarViewWrapper.getActionItem(actionItemId);
        }
        return view;
    }

    private int getCameraHolderTop() {
        int location[] = new int[2];
        getGridView().getLocationInWindow(location);
        // The camera holder's top is the grid's top in the window plus the header height.
        return (int) (location[1] + getResources().getDimension(R.dimen.grid_view_header_height));
    }

    /**
     * Records whether the flyout should be destroyed after hiding, which onShowcaseViewDidHide
     * acts on; the hide itself is posted to the main thread.
     */
    private void hideFlyout(boolean destroy) {
        this.destroy = destroy;
        if (flyoutView != null) {
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    flyoutView.hide();
                }
            });
        }
    }

    private void destroyFlyout() {
        if (flyoutView != null) {
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    flyoutView.destroy(getActivity());
                    // Clearing both fields lets showFlyoutIfNeeded build a fresh flyout and pick
                    // its type again.
                    flyoutView = null;
                    type = null;
                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onGridItemClick(GridView g, View v, int position, long id) {

    }

    public void reopenCamera() {
        if (!isCameraReopened) {
            isCameraReopened = true;
            openCamera();
        }
    }

    @Override
    public void onTargetClicked(Type type) {
        if (Type.GROUP_ACTIVITY_EMPTY == type) {
            destroyFlyout();
            showGalleryPickerForResult();
        } else if (Type.GROUP_ACTIVITY_GREAT_PHOTOS == type) {
            FlyoutManager.getInstance(getActivity()).setNeedGreatPhotosFlyout(false);
            hideFlyout(true);
            ((GroupActivity) getActivity()).showProgress();
            ((GroupActivity) getActivity()).showSelectPicPopupWindow();
        } else if (Type.GROUP_ACTIVITY_SNAP_IT == type) {
            FlyoutManager.getInstance(getActivity()).setNeedSnapItFlyout(false);
            destroyFlyout();
            launchCameraForResult();
        }
    }

    /**
     * Marks a flyout's anchor view as laid out, matching on the view id, and shows the flyout at
     * once if that type is already pending.
     */
    public void onEvent(OnGlobalLayoutEvent event) {
        if (event.getViewId() == R.id.action_add_photo) {
            isEmptyFlyoutReady = true;
            if (Type.GROUP_ACTIVITY_EMPTY == type) {
                showFlyout();
            }
        } else if (event.getViewId() == R.id.action_qr_code) {
            isGreatPhotosFlyoutReady = true;
            if (Type.GROUP_ACTIVITY_GREAT_PHOTOS == type) {
                showFlyout();
            }
        } else if (event.getViewId() == mGrid.getId()) {
            isSnapItFlyoutReady = true;
            if (Type.GROUP_ACTIVITY_SNAP_IT == type) {
                showFlyout();
            }
        }
    }

    public void onEvent(OnShareAlbumDialogCancelEvent event) {
        showFlyoutIfNeeded();
    }

    public void onEvent(OnGroupPhotoCameraReopenEvent event) {
        reopenCamera();
    }

    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {

    }

    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        // destroy is true only after hideFlyout(true). It is reset here so that later hides keep
        // the flyout.
        if (destroy) {
            destroyFlyout();
            destroy = false;
        }
    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {

    }

    private void showGalleryPickerForResult() {
        GroupUtils.setSelectedGroup(getActivity(), PritatixContract.Groups.getGroupId(groupUri));
        final Intent newIntent = GalleryPickerActivity.newIntent(getActivity(), GalleryPickerActivity.EXTRA_FROM_GROUP);
        startActivityForResult(newIntent, LAUNCH_GALLERY_REQUEST);
    }

    public void launchCameraForResult() {
        // Records the selected group before launching the camera activity for its result.
        GroupUtils.setSelectedGroup(getActivity(), PritatixContract.Groups.getGroupId(groupUri));
        final Intent intent = new Intent(getActivity(), Camera.class);
        intent.putExtra("fromGroupList", true);
        startActivityForResult(intent, OPEN_CAMERA_REQUEST);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: with 3 columns, once the first visible item's index is 4 or more, the adapter's
        // preview is stopped.
        if (firstVisibleItem > getGridView().getNumColumns()) {
            adapter.stopPreview();
        }
    }
}
