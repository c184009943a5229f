/*
 * Shows the signed-in user's album list from a local content provider and handles album joins that
 * arrive through links or sign-up. onCreate sends users without an access token to the landing
 * screen. Otherwise it starts migration and sync services, sends join or add requests for any
 * short code in the intent, and calls init, which wires the adapter, content observers and
 * loaders. Content changes and several bus events force loader 0 to reload. Sync start and
 * complete events toggle two flags that together drive the pull-to-refresh indicator. A successful
 * join writes the membership locally, fetches the group's info and then opens GroupActivity; a
 * one-album list can also show a pointer flyout over the first row.
 */
package com.pritatix;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.pritatix.adapter.GroupAdapter;
import com.pritatix.camera.Camera;
import com.pritatix.event.AppSyncedEvent;
import com.pritatix.event.CompleteSyncEvent;
import com.pritatix.event.CompleteSyncGroupAllPhotosEvent;
import com.pritatix.event.NoInternetConnectionEvent;
import com.pritatix.event.StartSyncEvent;
import com.pritatix.event.StartSyncGroupAllPhotosEvent;
import com.pritatix.event.UpdateProgressEvent;
import com.pritatix.event.UpdateSelectedGroupEvent;
import com.pritatix.fragment.dialog.PritaTixDialogFragment;
import com.pritatix.gcm.GcmIntentService;
import com.pritatix.model.CurrentUser;
import com.pritatix.model.Group;
import com.pritatix.model.networkResult.AddPeopleResult;
import com.pritatix.model.networkResult.GetProfileResult;
import com.pritatix.model.networkResult.GroupInfoResult;
import com.pritatix.network.AddPeopleRequest;
import com.pritatix.network.GetProfileRequest;
import com.pritatix.network.GroupInfoRequest;
import com.pritatix.network.PritaTixRequestListener;
import com.pritatix.provider.PritatixContract;
import com.pritatix.sync.ContactSyncHelper;
import com.pritatix.sync.EventSyncHelper;
import com.pritatix.sync.FaceDetectionSyncService;
import com.pritatix.sync.SyncGroupAllPhotosService;
import com.pritatix.utils.AppUtils;
import com.pritatix.utils.FlyoutManager;
import com.pritatix.utils.GroupUtils;
import com.pritatix.utils.MigrateActivityPhotoIdsService;
import com.pritatix.utils.MigrateGroupPhotoSelfStarredService;
import com.pritatix.utils.PritaTixCroutonStyle;
import com.pritatix.utils.UserUtils;
import com.pritatix.utils.WindowUtils;
import com.pritatix.view.FlyoutView;
import com.pritatix.view.PritaTixSwipeRefreshLayout;

import java.util.ArrayList;

/**
 * Network calls, progress display and crouton messages come from RegisterGcmActivity, because
 * getSpiceManager, showProgress, hideProgress and makeCrouton are not declared here.
 */
public class MainActivity extends RegisterGcmActivity implements
        LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener,
        PritaTixSwipeRefreshLayout.OnRefreshListener,
        FlyoutView.OnCustomShowcaseEventListener {

    /**
     * The key is this class's fully qualified name; a true boolean under it in onNewIntent opens
     * the landing screen and finishes the activity.
     */
    public static final String EXTRA_LOGOUT = MainActivity.class.getName();
    /**
     * Milliseconds to wait before showing a dialog requested by a new intent.
     */
    private static final long DELAY_SHOW_DIALOG = 500L;

    /**
     * Created on the thread that builds the activity, the main thread. Flyout, refresh indicator
     * and dialog work is posted here so it runs on that thread whatever thread calls the posting
     * method.
     */
    private Handler handler = new Handler();
    
    private PritaTixSwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private View emptyView;

    private GroupAdapter adapter;

    private View loadingView;
    private TextView initializingView;
    /**
     * Set by the start-sync and complete-sync events. The refresh indicator is turned off only
     * when this flag and isGroupAllPhotosSyncing are both false.
     */
    private boolean isEventSyncing;
    private boolean isGroupAllPhotosSyncing;

    private Object syncObserverHandle;

    private FlyoutView flyoutView;

    /**
     * Set by hideFlyout. While true, showFlyoutIfNeeded will not show the flyout again, and once
     * the flyout finishes hiding it is destroyed and the flag is reset.
     */
    private boolean destroyFlyout;

    /**
     * When non-null, the next non-empty group load opens the album with this id and then clears
     * the field.
     */
    private String pendingOpenAlbumId;

    /**
     * Registered in init on the groups, photos and users URIs with descendants included. Any
     * change there forces loader 0 to reload, and the main-thread Handler means onChange runs on
     * the main thread.
     */
    private final ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            reloadLoader();
        }
    };

    /**
     * Every call in this class passes false for the disable-up extra.
     */
    private void launchCreateGroup(boolean disableUp) {
        Intent intent = new Intent(this, CreateGroupActivity.class);
        intent.putExtra("com.pritatix.extra.disable_up", disableUp);
        startActivity(intent);
    }

    public void onEvent(UpdateSelectedGroupEvent event) {
        reloadLoader();
    }

    /**
     * getLoader(0) returns null until init has called initLoader, so reload requests that arrive
     * earlier are ignored.
     */
    private void reloadLoader() {
        Loader<Cursor> loader = getSupportLoaderManager().getLoader(0);
        if (loader != null) {
            loader.forceLoad();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        FlurryAgent.logEvent("GroupList_Landed");

        // Marks this activity as the current one while it is started; onStop clears it.
        PritaTix.get(this).setCurrentClass(MainActivity.class.getName());
    }

    @Override
    protected void onStop() {
        PritaTix.get(this).clearCurrentClass();

        // Passing false only hides the flyout, so onPostResume can show it again when the user
        // returns.
        hideFlyout(false);

        super.onStop();
    }

    /**
     * Records whether the hidden flyout should be destroyed. The hide is posted to the handler,
     * and onShowcaseViewDidHide acts on the flag afterwards.
     */
    private void hideFlyout(final boolean shouldDestroy) {
        destroyFlyout = shouldDestroy;
        if (flyoutView != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    flyoutView.hide();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration happens before super.onCreate and stays in place on the early-finish path
        // below; onDestroy unregisters.
        PritaTix.getEventBus().register(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        listView = (ListView) findViewById(android.R.id.list);
        emptyView = findViewById(android.R.id.empty);
        loadingView = findViewById(R.id.loading);
        initializingView = (TextView) findViewById(R.id.initializing);
        swipeRefreshLayout = (PritaTixSwipeRefreshLayout) findViewById(R.id.refresh_layout);

        // Tapping the empty view opens album creation.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchCreateGroup(false);
            }
        });

        // Without an access token nothing below runs: no services, requests, observers or loaders
        // are set up, and the activity finishes after opening the landing screen.
        if (PritaTix.get(this).getAccessToken() == null) {
            launchLanding();
            finish();
            return;
        }

        // The default is true, so each migration service starts only when its preference has been
        // stored explicitly as false.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("com.pritatix.has_migrate_activity_photo_id", true)) {
            startService(new Intent(this, MigrateActivityPhotoIdsService.class));
        }

        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("com.pritatix.has_migrate_group_photo_self_starred", true)) {
            startService(new Intent(this, MigrateGroupPhotoSelfStarredService.class));
        }

        // The profile request is asynchronous. Its listener stores the user id later, and the join
        // requests below read AppUtils.getUserId at the time they are built.
        fetchUserIdIfNeeded();

        // Both handlers read the activity's current intent. onNewIntent replaces that intent
        // before calling them again.
        createAlbumIfNeeded();
        joinAlbumIfNeeded();

        scheduleNextGroupSync();

        startFaceDetection();

        init();
    }

    /**
     * The service starts without a group id, and only when GroupUtils reports a group still
     * waiting for a full photo sync.
     */
    private void scheduleNextGroupSync() {
        if (GroupUtils.getNextPendingSyncGroup(this) != null) {
            startService(new Intent(this, SyncGroupAllPhotosService.class));
        }
    }

    private void startFaceDetection() {
        startService(new Intent(this, FaceDetectionSyncService.class));
    }

    private void createAlbumIfNeeded() {
        String shortCode = null;

        Uri uri = getIntent().getData();
        if (uri != null && uri.getScheme().equals("pritatix") && uri.getHost().equals("addalbum")) {
            shortCode = getIntent().getData().getLastPathSegment();
        }

        if (shortCode != null) {

            showProgress();

            AddPeopleRequest request = new AddPeopleRequest(shortCode,
                    String.valueOf(AppUtils.getUserId(this)), null, null, null, null, true);

            getSpiceManager().execute(request, new AddPeopleRequestListener(this));
        }
    }

    private void joinAlbumIfNeeded() {
        String shortCode = null;

        Uri uri = getIntent().getData();
        // Web links are accepted only as https on pritatix.co or plain http on pritatix.cn. Any other
        // link falls through to the sign-up short code.
        if (uri != null && (("pritatix.co".equals(uri.getHost()) && "https".equalsIgnoreCase(uri.getScheme())) ||  ("pritatix.cn".equals(uri.getHost()) && "http".equalsIgnoreCase(uri.getScheme())))) {
            shortCode = uri.getLastPathSegment();
        } else if (AppUtils.isFromSignUp(this)) {
            shortCode = PritaTix.get(this).getShortCode();
            // Clearing the saved code means a later onCreate or onNewIntent will not send the same
            // join again.
            PritaTix.get(this).setShortCode(null);
        }

        if (shortCode != null) {
            long userId = AppUtils.getUserId(this);

            showProgress();

            AddPeopleRequest request = new AddPeopleRequest(shortCode,
                    String.valueOf(userId), null, null, null, null, true);

            // The cache key is per user, and ALWAYS_EXPIRED makes the request go to the network
            // rather than reuse a cached result.
            getSpiceManager().execute(request, "pritatix-" + userId, DurationInMillis.ALWAYS_EXPIRED, new AddPeopleRequestListener(this));
        }
    }

    private void fetchUserIdIfNeeded() {
        // A stored user id of 0 is treated as not yet known, so the profile is fetched to learn
        // it.
        if (AppUtils.getUserId(this) == 0) {

            GetProfileRequest request = new GetProfileRequest();

            getSpiceManager().execute(request, "pritatix-fetch-user-id", DurationInMillis.ALWAYS_EXPIRED, new GetProfileRequestListener(this));
        }
    }

    /**
     * Called from onPostResume to show again a flyout that was only hidden. Nothing happens if no
     * flyout exists or it is due for destruction.
     */
    private void showFlyoutIfNeeded() {
        if (flyoutView != null && !destroyFlyout) {
            handler.post(new Runnable()  {
                @Override
                public void run() {
                    flyoutView.show();
                }
            });
        }
    }

    /**
     * Builds the flyout once and hides the adapter's add-group row. The target's x is half the
     * display width and its y is the content top plus one row height. For example, a display 1080
     * px wide, content top 210 px and row height 240 px give a point at 540 and 450.
     */
    private void showFlyout(FlyoutManager.Type type) {

        if (flyoutView == null) {
            if (FlyoutManager.Type.MAIN_ACTIVITY == type) {
                // onTargetClicked turns the add-group row back on.
                adapter.setHasAddGroup(false);
                Point size = new Point();
                getWindowManager().getDefaultDisplay().getSize(size);
                int left = size.x / 2;
                int top = WindowUtils.getContentViewTop(this) + getListViewItemHeight();
                flyoutView = new FlyoutView.Builder(this, FlyoutManager.Type.MAIN_ACTIVITY)
                        .setTarget(new PointTarget(left, top)).build();
                flyoutView.setOnCustomShowcaseEventListener(this);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        flyoutView.show();
                    }
                });
            }
        }
    }

    /**
     * The dimension resource converted to pixels, with the fraction dropped by the int cast.
     */
    private int getListViewItemHeight() {
        return (int) getResources().getDimension(R.dimen.list_item_group_height);
    }

    private void startCameraView() {
        Intent intent = new Intent(this, Camera.class);
        startActivity(intent);
        // Passing 0 for both animations opens the camera with no transition.
        overridePendingTransition(0, 0);
    }

    protected void init() {

        swipeRefreshLayout.setColorScheme(R.color.group_color_scheme_green, R.color.group_color_scheme_orange, R.color.group_color_scheme_blue,  R.color.group_color_scheme_purple);
        swipeRefreshLayout.setOnRefreshListener(this);

        adapter = new GroupAdapter(this);
        // The animation adapter wraps GroupAdapter so rows swing in from the bottom; it needs the
        // list view set on it to run.
        SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(adapter);
        animationAdapter.setAbsListView(listView);
        listView.setAdapter(animationAdapter);
        listView.setOnItemClickListener(this);

        getSupportActionBar().setTitle(R.string.albums);

        // Passing true also reports changes on URIs below these three, for example a single group
        // or photo.
        getContentResolver().registerContentObserver(PritatixContract.Groups.CONTENT_URI, true, observer);
        getContentResolver().registerContentObserver(PritatixContract.Photos.CONTENT_URI, true, observer);
        getContentResolver().registerContentObserver(PritatixContract.Users.CONTENT_URI, true, observer);

        // Loader 0 feeds the album list. Loader 1, device photos, is started only while the main
        // flyout is still needed.
        getSupportLoaderManager().initLoader(0, null, this);

        if (FlyoutManager.getInstance(this).needShowMainFlyout()) {
            getSupportLoaderManager().initLoader(1, null, this);
        }

        matchContacts();

        // Shows the initializing text at 0%; UpdateProgressEvent updates the number later.
        initializingView.setText(String.format("%s %d%%", getString(R.string.initializing), 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Clear notifications when the user enters MainActivity
        PritaTix.clearNotification();
        // Cancels the push notification posted under GcmIntentService's id.
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(GcmIntentService.NOTIFICATION_ID);

        // Each return to the foreground asks for a manual event sync on the app account.
        EventSyncHelper.requestManualSync(PritaTix.get(this).getAccount());
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Shows again a flyout that onStop hid, once the resume has fully finished.
        showFlyoutIfNeeded();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Once the app has synced, the from-sign-up flag is cleared. This ends the one-time group
        // pre-selection in onLoadFinished and the sign-up short-code path.
        if (AppUtils.isSynced(this)) {
            AppUtils.setFromSignUp(this, false);
        }

        if (syncObserverHandle != null) {
            ContentResolver.removeStatusChangeListener(syncObserverHandle);
            syncObserverHandle = null;
        }
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(observer);
        PritaTix.getEventBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> cursorLoader;

        switch (id) {
            case 0:
                cursorLoader = new CursorLoader(this,
                        PritatixContract.Groups.buildSummaryUri(),
                        GroupAdapter.GroupsQuery.PROJECTION,
                        null, null,
                        "group_updated_at DESC");
                break;
            case 1:
                cursorLoader =  new CursorLoader(this,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        GroupAdapter.PictureQuery.PROJECTION,
                        "(mime_type in (?, ?))",
                        new String[]{"image/jpeg", "image/png"},
                        "datetaken DESC");
                break;
            default:
                throw new IllegalArgumentException("No such loader id");
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == 0) {
            if (data.getCount() > 0 && AppUtils.isSynced(this)) {
                // Only on the first load after sign-up, and only if no group is selected yet, is a
                // default group chosen.
                if (AppUtils.isFromSignUp(this) && GroupUtils.getSelectedGroup(this) == null) {
                    preSelectGroup(data);
                }

                // With exactly one album the flyout is posted for display. With two or more the
                // need flag is cleared, so the flyout is never offered again.
                if (FlyoutManager.getInstance(this).needShowMainFlyout()) {
                    if (data.getCount() == 1) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showFlyout(FlyoutManager.Type.MAIN_ACTIVITY);
                            }
                        });
                    } else {
                        FlyoutManager.getInstance(this).setNeedMainFlyout(false);
                    }
                }
                adapter.swapCursor(data);
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.INVISIBLE);

                // This runs after swapCursor, on the same cursor the adapter now holds.
                checkPendingAlbumId(data);
            } else {
                adapter.swapCursor(data);
                listView.setVisibility(View.INVISIBLE);

                // This covers both an empty result and an unsynced app: the cursor is still handed
                // to the adapter, but the list is hidden.
                if (!AppUtils.isSynced(this) && AppUtils.isHasGroup(this)) {
                    emptyView.setVisibility(View.INVISIBLE);
                    loadingView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            adapter.setPhotoFilePaths(data);
        }
    }

    /**
     * The cursor is rewound to before the first row because earlier code may have moved it. Every
     * row whose id matches is launched, and the pending id is cleared after one pass whether or
     * not it matched.
     */
    private void checkPendingAlbumId(Cursor data) {
        if (pendingOpenAlbumId != null) {
            data.moveToPosition(-1);

            while (data.moveToNext()) {
                String groupId = data.getString(GroupAdapter.GroupsQuery.GROUP_ID);

                if (groupId.equals(pendingOpenAlbumId)) {
                    String groupName = data.getString(GroupAdapter.GroupsQuery.GROUP_NAME);
                    launchGroup(groupId, groupName, -1, -1);
                }
            }

            pendingOpenAlbumId = null;
        }
    }

    /**
     * Reads onward from the cursor's current position and keeps the group with the most users. The
     * strict > means the earlier row wins a tie; for user counts 3, 5, 5 the second row is chosen.
     * If no row is read, nothing is stored.
     */
    private void preSelectGroup(Cursor data) {
        int maxNumber = Integer.MIN_VALUE;
        String selectedGroupId = null;
        while (data.moveToNext()) {
            String groupId = data.getString(GroupAdapter.GroupsQuery.GROUP_ID);
            int number = data.getInt(GroupAdapter.GroupsQuery.USERS_COUNT);
            if (number > maxNumber) {
                maxNumber = number;
                selectedGroupId = groupId;
            }
        }

        if (selectedGroupId != null) {
            GroupUtils.setSelectedGroup(this, selectedGroupId);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only loader 0's reset clears the adapter, and it drops both the group cursor and the
        // photo paths.
        if (loader.getId() == 0) {
            adapter.swapCursor(null);
            adapter.setPhotoFilePaths(null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == parent.getCount() - 1) {
            launchCreateGroup(false);
        } else {
            openGroupPage((Cursor)adapter.getItem(position));
        }
    }

    private void launchGroup(String groupId, int launchDialogType) {
        launchGroup(groupId, null, launchDialogType, -1);
    }

    /**
     * Callers pass -1 where they have no dialog type or image count, and a null name when only the
     * id is known.
     */
    private void launchGroup(String groupId, String groupName, int launchDialogType, int imageCount) {
        startActivity(GroupActivity.newIntent(groupId, groupName, launchDialogType, imageCount));
    }

    private void openGroupPage(Cursor cursor) {
        String groupId = cursor.getString(GroupAdapter.GroupsQuery.GROUP_ID);
        String groupName = cursor.getString(GroupAdapter.GroupsQuery.GROUP_NAME);
        int imageCount = cursor.getInt(GroupAdapter.GroupsQuery.PHOTOS_COUNT);

        launchGroup(groupId, groupName, -1, imageCount);
    }

    private void matchContacts() {
        ContactSyncHelper.requestManualSync(PritaTix.get(this).getAccount());
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        setIntent(intent);
        // A dialog type of -1 or a missing extra means no dialog. Otherwise the dialog is shown
        // after DELAY_SHOW_DIALOG with the group name extra.
        final int dialogType = intent.getIntExtra("com.pritatix.extra.pritatix_dialog_type", -1);
        if (dialogType != -1) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPritaTixDialog(dialogType, intent.getStringExtra("com.pritatix.extra.pritatix_dialog_group_name"));
                }
            }, DELAY_SHOW_DIALOG);
        }
        
        // Clear notifications when the user enters MainActivity
        PritaTix.clearNotification();
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(GcmIntentService.NOTIFICATION_ID);
        
        // finish() does not return from this method, so the link handlers below still run on this
        // intent.
        if (intent.getBooleanExtra(EXTRA_LOGOUT, false)) {
            launchLanding();
            finish();
        }

        createAlbumIfNeeded();
        joinAlbumIfNeeded();
    }

    private void showPritaTixDialog(int dialogType, String groupName) {
        PritaTixDialogFragment dialog = PritaTixDialogFragment.newInstance(dialogType, groupName);
        dialog.show(getSupportFragmentManager(), PritaTixDialogFragment.class.getSimpleName());
    }

    private void launchLanding() {
        Intent intent = new Intent(this, LandingActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing landing activity and removes activities
        // stacked above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The actions menu is added only after the app has synced. AppSyncedEvent calls
        // invalidateOptionsMenu, so the menu appears once sync completes.
        if (AppUtils.isSynced(this)) {
            getMenuInflater().inflate(R.menu.root_activity_actions, menu);
        }

        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_add_group:
                launchCreateGroup(false);
                break;
            case R.id.menu_profile:
                openSettings();
                break;
            // The action bar's home button opens the camera instead of navigating up.
            case android.R.id.home:
                startCameraView();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void triggerManualSync() {
        EventSyncHelper.requestManualSync(PritaTix.get(this).getAccount());
    }

    private void openSettings() {
        Intent intent = new Intent(this, ProfileActivity.class);
        startActivity(intent);
    }

    //region EventBus callbacks
    public void onEventMainThread(AppSyncedEvent event) {
        invalidateOptionsMenu();
        reloadLoader();
    }

    /**
     * Clears the event-sync flag, stops the indicator only if the full photo sync is also idle,
     * then starts face detection again.
     */
    public void onEvent(CompleteSyncEvent event) {
        isEventSyncing = false;

        if (!isSyncing()) {
            setSwipeRefreshLayoutRefreshing(false);
        }

        startFaceDetection();
    }

    /**
     * Posted because the sync events that call this may arrive off the main thread.
     */
    private void setSwipeRefreshLayoutRefreshing(final boolean refreshing) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(refreshing);
            }
        });
    }

    /**
     * True while either the event sync or the full photo sync is still running.
     */
    private boolean isSyncing() {
        return isGroupAllPhotosSyncing || isEventSyncing;
    }

    public void onEventMainThread(UpdateProgressEvent event) {
        initializingView.setText(String.format("%s %d%%", getString(R.string.initializing), event.progress));
    }

    public void onEventMainThread(NoInternetConnectionEvent event) {
        makeCrouton(getString(R.string.no_internet_connection), PritaTixCroutonStyle.ALERT);
    }

    /**
     * Pull-to-refresh turns the indicator on and requests an event sync; CompleteSyncEvent turns
     * it off.
     */
    @Override
    public void onRefresh() {
        setSwipeRefreshLayoutRefreshing(true);
        triggerManualSync();
    }

    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {

    }

    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        // Destruction requested through hideFlyout happens only after the hide animation has
        // finished, and the flag is then reset.
        if (destroyFlyout) {
            destroyFlyout();
            destroyFlyout = false;
        }
    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {

    }

    @Override
    public void onTargetClicked(FlyoutManager.Type type) {
        // Restores the add-group row, records that the flyout is no longer needed, removes it and
        // opens the first row. That is the single album, because the flyout is only shown when
        // there is exactly one.
        if (type == FlyoutManager.Type.MAIN_ACTIVITY) {
            adapter.setHasAddGroup(true);
            FlyoutManager.getInstance(this).setNeedMainFlyout(false);
            destroyFlyout();
            openGroupPage((Cursor) adapter.getItem(0));
        }
    }

    /**
     * The flyout field is nulled inside the posted runnable, so it stays non-null until that
     * runnable runs.
     */
    private void destroyFlyout() {
        if (flyoutView != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    flyoutView.destroy(MainActivity.this);
                    flyoutView = null;
                }
            });
        }
    }

    /**
     * Does nothing until the app has synced. Otherwise it requests an event sync and a full photo
     * sync for the given group.
     */
    private void startGroupAllPhotosSync(String groupId) {
        if (AppUtils.isSynced(this)) {
            triggerManualSync();

            startService(SyncGroupAllPhotosService.newIntent(this, groupId));
        }
    }

    /**
     * Clears the photo-sync flag; the indicator stops only if the event sync has also finished.
     */
    public void onEvent(CompleteSyncGroupAllPhotosEvent completeSyncGroupAllPhotosEvent) {
        isGroupAllPhotosSyncing = false;

        if (!isSyncing()) {
            setSwipeRefreshLayoutRefreshing(false);
        }
    }

    /**
     * Both start events set their flag and turn the indicator on; each complete event clears only
     * its own flag.
     */
    public void onEvent(StartSyncGroupAllPhotosEvent startSyncGroupAllPhotosEvent) {
        isGroupAllPhotosSyncing = true;

        setSwipeRefreshLayoutRefreshing(true);
    }

    public void onEvent(StartSyncEvent startSyncEvent) {
        isEventSyncing = true;

        setSwipeRefreshLayoutRefreshing(true);
    }
    //endregion

    //region Requests callbacks
    public final class AddPeopleRequestListener extends PritaTixRequestListener<AddPeopleResult> {

        public AddPeopleRequestListener(Activity activity) {
            super(activity);
        }

        /**
         * Any failure hides progress and shows dialog type 2. The dialog type numbers in this
         * class go to PritaTixDialogFragment unchanged.
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            hideProgress();

            // The dialog type numbers used in this file (0 to 3) are passed to
            // PritaTixDialogFragment as they are.
            showPritaTixDialog(2, null);
        }

        @Override
        public void onRequestSuccess(AddPeopleResult result) {
            if (result != null && result.isSuccess()) {
                String groupId = result.getGroupId();

                insertUserIntoGroup(result);

                if (groupId != null) {
                    getGroupInfo(groupId);

                    startGroupAllPhotosSync(groupId);
                } else {
                    hideProgress();
                }

                EventSyncHelper.requestManualSync(PritaTix.get(MainActivity.this).getAccount());
            } else {
                // An already-member code opens the group with dialog type 1, and an expired-code
                // message shows dialog type 3. Anything else, including a null result, goes to the
                // superclass handler.
                if (result != null && getResources().getString(R.string.pritatix_already_member_msg_code).equals(result.getMessageCode())) {
                    // user already in group
                    String groupId = result.getGroupId();
                    if (groupId != null) {
                        launchGroup(groupId, 1);
                    }
                } else if (result != null && getResources().getString(R.string.pritatix_short_code_expired_msg_code).equals(result.getMessageCode())) {
                    showPritaTixDialog(3, null);
                } else {
                    super.onRequestSuccess(result);
                }

                hideProgress();
            }
        }
    }

    /**
     * The fixed cache key is shared by every group info request, and ALWAYS_EXPIRED means a cached
     * result is never used.
     */
    private void getGroupInfo(String groupId) {
        GroupInfoRequest request = new GroupInfoRequest(groupId);

        getSpiceManager().execute(request, "pritatix-group-info", DurationInMillis.ALWAYS_EXPIRED, new GroupInfoRequestListener(this));
    }

    private class GroupInfoRequestListener extends PritaTixRequestListener<GroupInfoResult> {

        public GroupInfoRequestListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // A NoNetworkException cause gets the no-internet message; any other failure gets the
            // server-error message.
            hideProgress();

            if (spiceException.getCause() instanceof NoNetworkException) {
                makeCrouton(getString(R.string.no_internet_connection), PritaTixCroutonStyle.ALERT);
            } else {
                makeCrouton(getString(R.string.server_error), PritaTixCroutonStyle.ALERT);
            }

        }

        @Override
        public void onRequestSuccess(GroupInfoResult result) {
            // The superclass handler runs first, then progress is hidden. Only a successful result
            // opens the group, with dialog type 0 and the id and name taken from the returned
            // group.
            super.onRequestSuccess(result);

            hideProgress();

            if (result.isSuccess()) {
                Group group = result.getGroup();

                String groupId = String.valueOf(group.getId());

                String groupName = group.getName();

                launchGroup(groupId, groupName, 0, -1);
            }
        }
    }

    /**
     * Builds one batch. A result with a user id gives a single membership row marked registered.
     * Without one, an unregistered user row keyed by an id derived from the phone number is added,
     * followed by its membership row. Both cases use non-admin, active memberships.
     */
    private void insertUserIntoGroup(AddPeopleResult result) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        String groupId = result.getGroupId();

        if (result.getUserId() != null) {
            ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newInsert(PritatixContract.Groups.buildUsersDirUri(groupId));
            builder.withValue("group_id", groupId);
            builder.withValue("user_id", result.getUserId());
            builder.withValue("registered", true);
            builder.withValue("is_admin", false);
            builder.withValue("active", true);

            ops.add(builder.build());
        } else {
            // Need to build a fake user
            ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newInsert(PritatixContract.Users.CONTENT_URI);
            builder.withValue("updated", System.currentTimeMillis());
            // The same phone number gives the same id, and that id is used for both the user row
            // and the membership row.
            int userId = UserUtils.genIdFromPhoneNumber(result.getPhone());

            builder.withValue("user_id", userId);
            builder.withValue("user_name", result.getPhone());
            builder.withValue("user_phone", result.getPhone());
            builder.withValue("user_updated_at", System.currentTimeMillis());
            builder.withValue("user_regiser", false);

            ops.add(builder.build());

            // build fake group user relation
            builder =
                    ContentProviderOperation.newInsert(PritatixContract.Groups.buildUsersDirUri(String.valueOf(groupId)));
            builder.withValue("group_id", groupId);
            builder.withValue("user_id", userId);
            builder.withValue("registered", false);
            builder.withValue("is_admin", false);
            builder.withValue("active", true);

            ops.add(builder.build());
        }

        try {
            // Both inserts go in one batch to the com.pritatix authority. Failures are only logged,
            // and the join flow carries on.
            getContentResolver().applyBatch("com.pritatix", ops);
        } catch (RemoteException e) {
            Log.e(RegisterGcmActivity.class.getSimpleName(), "Cannot insert group user record", e);
        } catch (OperationApplicationException e) {
            Log.e(RegisterGcmActivity.class.getSimpleName(), "Cannot insert group user record", e);
        }
    }

    private class GetProfileRequestListener extends PritaTixRequestListener<GetProfileResult> {
        /**
         * Failures are ignored, so the stored id stays 0 and the next onCreate fetches the profile
         * again.
         */
        public GetProfileRequestListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Silent
        }

        @Override
        public void onRequestSuccess(GetProfileResult result) {
            // Only a successful result stores the user id for later requests.
            if (result.isSuccess()) {
                CurrentUser user = result.getUser();
                AppUtils.setUserId(MainActivity.this, user.getId());
            }
        }
    }

    //endregion
}
