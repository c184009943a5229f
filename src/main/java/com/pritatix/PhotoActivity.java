/*
 * Shows a swipeable pager of one group's photos, of its starred photos, or of a single photo
 * opened from the activity feed, with top and bottom bars for star, comment, share, download and
 * delete. Loader 0 queries the photo rows. onLoadFinished finds the requested photo, hands the
 * cursor to the pager adapter and calls onPageSelected. onPageSelected fills the bars, restarts
 * loader 1 to read the user's star for that photo, clears read-status bits and may queue a pending
 * comment screen. A content observer on photos and comments restarts loader 0 when they change, so
 * such changes re-run this path. Onboarding flyouts, the comment overlay and the photo code popup
 * are driven on the main thread through MainHandler messages and posted runnables.
 */
package com.pritatix;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.pritatix.adapter.BaseCursorPagerAdapter;
import com.pritatix.apprater.AppRater;
import com.pritatix.camera.Camera;
import com.pritatix.camera.Storage;
import com.pritatix.fragment.AlertDialogFragment;
import com.pritatix.fragment.CommentFragment;
import com.pritatix.fragment.ImageFragment;
import com.pritatix.fragment.PhotoCodeFragment;
import com.pritatix.gcm.GcmIntentService;
import com.pritatix.network.ClearBlueDotRequest;
import com.pritatix.network.TrackSurveyRequest;
import com.pritatix.provider.PritatixContract;
import com.pritatix.sync.EventSyncHelper;
import com.pritatix.utils.AppUtils;
import com.pritatix.utils.FlyoutManager;
import com.pritatix.utils.GroupUtils;
import com.pritatix.utils.TimeUtils;
import com.pritatix.view.FlyoutView;
import com.pritatix.view.OffsetViewTarget;
import com.pritatix.view.PritaTixPhotoLayout;
import com.pritatix.view.PhotoCodeRelativeLayout;
import com.pritatix.view.UploadIndicatorView;

import java.io.File;

/**
 * Acts as its own listener for the loaders, the pager, bar clicks, child fragments, the flyout
 * view and the rating prompt, so all of them share the cursor and the state fields below.
 */
public class PhotoActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener,
        View.OnClickListener, CommentFragment.OnCommentCloseListener, AlertDialogFragment.AlertDialogListener,
        ImageFragment.OnImageClickListener, PritaTixPhotoLayout.OverscrollContainerListener,
        FlyoutView.OnCustomShowcaseEventListener, PhotoCodeRelativeLayout.OnPopUpPhotoCodeListener,
        PhotoCodeFragment.OnDismissPhotoCodeListener, AppRater.TrackSurveyListener {

    private static final String TAG = PhotoActivity.class.getSimpleName();
    /**
     * Intent extras read in onCreate, onLoadFinished and isFromActivities. EXTRA_POSITION is the
     * row index where the caller expects the photo, and onLoadFinished uses it to narrow the
     * search.
     */
    public static final String EXTRA_FROM_NOTIFICATION = "com.pritatix.extra.fromNotification";
    public static final String EXTRA_SHOW_COMMENT = "com.pritatix.extra.showComment";
    public static final String EXTRA_SHOW_COMMENT_ID = "com.pritatix.extra.showCommentId";
    public static final String EXTRA_STAR = "com.pritatix.extra.star";
    public static final String EXTRA_POSITION = "com.pritatix.extra.position";
    public static final String EXTRA_FROM_ACTIVITIES = "com.pritatix.extra.fromActivities";
    /**
     * Private key read from the launch intent and from saved state to decide whether the photo
     * code popup should be open.
     */
    private static final String EXTRA_PHOTO_CODE = "com.pritatix.extra.photo_code";
    /**
     * Message codes handled by MainHandler: run the stored pending action, open the photo code
     * popup, or close the comment overlay.
     */
    private static final int START_PENDING_ACTION = 1;
    private static final int POP_UP_PHOTO_CODE = 2;
    private static final int CLOSE_COMMENT = 3;
    private PhotoPagerAdapter mPagerAdapter;
    private PritaTixPhotoLayout mPagerContainer;
    /**
     * Last scroll state passed to onPageScrollStateChanged. onPageSelected only refreshes the bars
     * while it equals SCROLL_STATE_IDLE, which is also the default value 0.
     */
    private int mState;
    /**
     * Cursor from loader 0, shared by every method that reads the current page. It is repositioned
     * freely, so each reader first moves it to the pager's current item.
     */
    private Cursor mCursor;
    /**
     * Index of the page last passed to onPageSelected, or -1 before any. onLoadFinished reuses it
     * when the shown photo is missing from a new cursor.
     */
    private int mLastPosition = -1;
    /**
     * Comment-screen launch waiting for a suitable idle page selection; startPendingAction runs it
     * once and then clears it.
     */
    private Runnable mPendingAction;
    /**
     * Local _id of the photo to show. It starts as the id from the intent URI and then follows the
     * selected page, so a reload returns to the same photo.
     */
    private String mPhotoBaseId;
    private DisplayImageOptions mImageOptions;
    /**
     * Whether the user had starred the current photo, and its star count, as first read after a
     * page change; null means not read yet. starPressed computes the shown count from these fixed
     * baselines.
     */
    private Boolean mIsStarred;
    private Integer mStarCount;
    private TextView mStarCountView;
    private TextView mCommentCountView;
    private ImageView mStarView;
    private ImageView mCommentView;
    private TextView mUserNameView;
    private TextView mDescriptionView;
    private TextView mDateTakenView;
    private ImageView mAvatarView;
    private View mBottomBar;
    /**
     * True while the bars and system UI are shown; image taps toggle it.
     */
    private boolean mIsShowingControl;
    /**
     * Set from EXTRA_STAR; makes onCreateLoader use the starred-photos query.
     */
    private boolean mIsStarIntent;
    private View mTopBar;
    /**
     * Set when the comment overlay opens. onPageSelected uses it to close the overlay before
     * showing the be-the-first flyout.
     */
    private boolean mIsShowingComment;
    private Uri mPhotoUri;
    /**
     * Runs the read-status update from onPageSelected without blocking the main thread.
     */
    private AsyncQueryHandler mQueryHandler = null;
    private View mShareView;
    /**
     * Kind of flyout currently chosen, or null. Null is also the condition for the pending comment
     * action to run.
     */
    private FlyoutManager.Type mType;
    private FlyoutView mFlyoutView;
    private MainHandler mMainHandler = new MainHandler();
    private UploadIndicatorView mUploadIndicator;
    private View mDeletePhotoButton;
    /**
     * Each flag is set once by a one-shot layout listener. The say-something flyout needs both
     * comment views laid out, and the be-the-first flyout needs the description laid out, before
     * either can target them.
     */
    private boolean mIsCommentGlobalLayouted;
    private boolean mIsCommentCountGlobalLayouted;
    private boolean mIsBeTheFirstFlyoutReady;
    /**
     * Created during construction on the main thread, so onChange arrives there. Any change under
     * the photos or comments URI restarts loader 0.
     */
    private final ContentObserver mObserver = new ContentObserver(
            new Handler()) {
        public void onChange(boolean selfChange) {
            reloadLoader();
        }
    };
    /**
     * Tells onShowcaseViewDidHide to destroy the flyout once its hide finishes. It also stops
     * showFlyoutIfNeeded from re-showing a flyout that is being torn down.
     */
    private boolean mDestroy;
    /**
     * True until the first idle page selection. It lets the first load of a notification launch
     * skip the local _id search, and it limits queuing the comment screen for unread comments to
     * that first selection.
     */
    private boolean mInitialize;
    /**
     * Whether the photo code popup is meant to be open; onSaveInstanceState keeps it across
     * recreation.
     */
    private boolean mIsShowingPhotoCode;

    /**
     * Reads the intent, builds the layout and listeners, starts loader 0 and registers the content
     * observers. The photo to show is chosen later, in onLoadFinished.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        mInitialize = true;
        // When opened from a notification, clears the app's stored notification state and removes
        // the shown notification.
        if (getIntent().getBooleanExtra(EXTRA_FROM_NOTIFICATION, false)) {
            PritaTix.clearNotification();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(GcmIntentService.NOTIFICATION_ID);
        }
        // Shared options for the avatar and for downloads: a blank drawable while loading or for a
        // missing URL, caching in memory and on disk, and RGB_565, which uses half the memory per
        // pixel of ARGB_8888.
        mImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.blank)
                .showImageForEmptyUri(R.drawable.blank)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true)
                .build();
        mPhotoUri = getIntent().getData();
        mQueryHandler = new ConcreteAsyncQueryHandler(getContentResolver());
        if (isFinishing()) {
            return;
        }
        Bundle extras = getIntent().getExtras();
        // The star extra selects the query. The show-comment extra queues opening the comment
        // screen, optionally at a given comment id, until a page is selected.
        if (extras != null) {
            mIsStarIntent = extras.getBoolean(EXTRA_STAR);
            boolean showComment = extras.getBoolean(EXTRA_SHOW_COMMENT);
            if (showComment) {
                String showCommentId = extras.getString(EXTRA_SHOW_COMMENT_ID);
                setLaunchCommentAsPendingAction(showCommentId);
            }
        }
        setContentView(R.layout.activity_photo);
        mPagerContainer = (PritaTixPhotoLayout) findViewById(R.id.pager_container);
        mPagerAdapter = new PhotoPagerAdapter(this, getSupportFragmentManager());
        // The pager lives inside the overscroll container, which reports a full swipe through
        // onFullSwiped.
        mPagerContainer.getOverscrollView().setAdapter(mPagerAdapter);
        mPagerContainer.getOverscrollView().setOnPageChangeListener(this);
        mPagerContainer.setListener(this);
        // Watch for button clicks.
        mBottomBar = findViewById(R.id.bottom_bar);
        mDeletePhotoButton = findViewById(R.id.delete_photo);
        mDeletePhotoButton.setOnClickListener(this);
        findViewById(R.id.download).setOnClickListener(this);
        mShareView = findViewById(R.id.share);
        mShareView.setOnClickListener(this);
        findViewById(R.id.home_wrapper).setOnClickListener(this);

        mCommentView = (ImageView) findViewById(R.id.comment);
        mStarCountView = (TextView) findViewById(R.id.stars_count);
        mCommentCountView = (TextView) findViewById(R.id.comments_count);
        View commentWrapperView = findViewById(R.id.comment_wrapper);
        View starWrapperView = findViewById(R.id.star_wrapper);
        mUserNameView = (TextView) findViewById(R.id.user_name);
        mDescriptionView = (TextView) findViewById(R.id.description);
        mDateTakenView = (TextView) findViewById(R.id.date_taken);
        mAvatarView = (ImageView) findViewById(R.id.profile_image);
        mStarView = (ImageView) findViewById(R.id.star);
        mUploadIndicator = (UploadIndicatorView) findViewById(R.id.upload_indicator);

        starWrapperView.setOnClickListener(this);
        commentWrapperView.setOnClickListener(this);
        // Registers one-shot layout listeners so the flyouts wait until their target views have a
        // size.
        setOnGlobalLayoutListeners();

        mTopBar = findViewById(R.id.top_bar);
        // Loader 0 loads the photo rows; its results arrive in onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
        mPhotoBaseId = PritatixContract.Groups.getPhotoId(getIntent()
                .getData());
        // Descendant notification is on, so a change to any single photo or comment URI under
        // these trees also triggers a reload.
        getContentResolver().registerContentObserver(
                PritatixContract.Photos.CONTENT_URI, true, mObserver);
        getContentResolver().registerContentObserver(
                PritatixContract.Comments.CONTENT_URI, true, mObserver);
        // Controls start visible.
        mIsShowingControl = true;
        // The initial popup state comes from the saved state, else from the launch intent extra.
        mIsShowingPhotoCode = savedInstanceState != null ? savedInstanceState.getBoolean(EXTRA_PHOTO_CODE)
                : shouldShowPhotoCodeFragment();
    }

    /**
     * Runs on resume when no onboarding flyout applies; the prompt may show a do-not-remind
     * button.
     */
    private void showAppRaterIfNeeded() {
        AppRater.setDontRemindButtonVisible(true);
        AppRater.app_launched(this);
    }

    /**
     * Each listener removes itself on its first layout and then records that its view is ready, so
     * it fires once per activity instance. Removal uses the Jelly Bean method where available and
     * the older deprecated name before it.
     */
    private void setOnGlobalLayoutListeners() {
        mCommentCountView.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @SuppressWarnings("deprecation")
                            @SuppressLint("NewApi")
                            @Override
                            public void onGlobalLayout() {
                                if (mCommentCountView.getViewTreeObserver().isAlive()) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        mCommentCountView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    } else {
                                        mCommentCountView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    }
                                }
                                // Either comment view may be laid out last. showFlyout checks both
                                // flags, so the flyout is built from the later of the two
                                // callbacks.
                                mIsCommentCountGlobalLayouted = true;
                                if (FlyoutManager.Type.PHOTO_ACTIVITY_SAY_SOMETHING == mType) {
                                    showFlyout();
                                }
                            }
                        });

        mCommentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @SuppressLint("NewApi")
                    @Override
                    public void onGlobalLayout() {
                        if (mCommentView.getViewTreeObserver().isAlive()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                mCommentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                mCommentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                        mIsCommentGlobalLayouted = true;
                        if (FlyoutManager.Type.PHOTO_ACTIVITY_SAY_SOMETHING == mType) {
                            showFlyout();
                        }
                    }
                });

        mDescriptionView
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @SuppressWarnings("deprecation")
                            @SuppressLint("NewApi")
                            @Override
                            public void onGlobalLayout() {
                                if (mDescriptionView.getViewTreeObserver().isAlive()) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        mDescriptionView
                                                .getViewTreeObserver()
                                                .removeOnGlobalLayoutListener(
                                                        this);
                                    } else {
                                        mDescriptionView
                                                .getViewTreeObserver()
                                                .removeGlobalOnLayoutListener(
                                                        this);
                                    }
                                }
                                // The be-the-first flyout points at the description, so it waits
                                // for this layout.
                                mIsBeTheFirstFlyoutReady = true;
                                if (FlyoutManager.Type.PHOTO_ACTIVITY_BE_THE_FIRST == mType) {
                                    showFlyout();
                                }
                            }
                        });
    }

    /**
     * Builds the flyout for mType once. It does nothing if a flyout exists or if its target views
     * are not laid out yet, so later layout callbacks can retry. The be-the-first branch records
     * in FlyoutManager that neither the be-the-first flyout nor new onboarding flyouts are still
     * needed.
     */
    private void showFlyout() {
        if (mFlyoutView == null) {
            if (FlyoutManager.Type.PHOTO_ACTIVITY_SAY_SOMETHING == mType) {
                if (!isSaySomethingFlyoutReady()) {
                    return;
                }
                mFlyoutView = new FlyoutView.Builder(this, mType)
                        .setTarget(new OffsetViewTarget(this, R.id.comment, 1))
                        .build();

            } else {
                if (!mIsBeTheFirstFlyoutReady) {
                    return;
                } else {
                    FlyoutManager.getInstance(this)
                            .setNeedBeTheFirstFlyout(false);
                    FlyoutManager.getInstance(this).setNeedNewOnboardingFlyouts(
                            false);
                }
                mFlyoutView = new FlyoutView.Builder(this, mType)
                        .setTarget(
                                new OffsetViewTarget(this, R.id.description, 1))
                        .build();
            }
            // This activity receives target clicks and hide events.
            mFlyoutView.setOnCustomShowcaseEventListener(this);
            // Showing is posted to a later main-thread turn instead of running inside the layout
            // or page callback. The overlay views for the comment icon and its count are attached
            // only after show.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mFlyoutView.show();
                    if (FlyoutManager.Type.PHOTO_ACTIVITY_SAY_SOMETHING == mType) {
                        mFlyoutView.setOverlayView(R.id.flyout_comment, R.id.comment, PhotoActivity.this);
                        mFlyoutView.setOverlayView(R.id.flyout_comments_count, R.id.comments_count, PhotoActivity.this);
                    }
                }
            });
        }
    }

    private boolean isSaySomethingFlyoutReady() {
        return mIsCommentGlobalLayouted && mIsCommentCountGlobalLayouted;
    }

    private void disableSwipeCamera() {
        mPagerContainer.setSwipeEnable(false);
    }

    /**
     * Replaces any earlier pending action; a null id opens the comment screen without a target
     * comment. The flyout check runs when the action runs, not when it is stored.
     */
    private void setLaunchCommentAsPendingAction(final String showCommentId) {
        mPendingAction = new Runnable() {
            @Override
            public void run() {
                if (mType == null) {// Only when no flyout is active
                    launchComment(showCommentId, true);
                }
            }
        };
    }

    /**
     * Toggles the comment overlay. If any fragment occupies R.id.overlay, it pops the
     * CommentFragment back stack entry and hides the keyboard. Otherwise it clears the photo's
     * new-comment bit and slides in a CommentFragment for the current page. Without a cursor there
     * is no current photo, so it returns.
     */
    private void launchComment(String commentId, boolean animate) {
        if (mCursor == null || isFinishing()) {
            return;
        }
        if (getSupportFragmentManager().findFragmentById(R.id.overlay) != null) {
            // POP_BACK_STACK_INCLUSIVE also removes the named entry itself, not just the entries
            // above it.
            getSupportFragmentManager().popBackStack(CommentFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            hideKeyboard();
        } else {
            mIsShowingComment = true;
            Uri photoBaseUri = markCommentRead();
            Fragment newFragment = CommentFragment.newFromPhotoUri(photoBaseUri, commentId, animate);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_down);
            transaction.replace(R.id.overlay, newFragment);
            // The back stack entry lets the back key and onCommentClose slide the overlay out with
            // the reverse animation.
            transaction.addToBackStack(newFragment.getClass().getSimpleName());
            transaction.commit();
        }
    }

    private void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
    }

    /**
     * Moves mCursor to the pager's current page and returns that photo's base URI, which is used
     * to open its comments. The update runs synchronously on the calling thread and only when the
     * bit is set, so an already-read photo causes no write.
     */
    private Uri markCommentRead() {
        mCursor.moveToPosition(mPagerContainer.getOverscrollView().getCurrentItem());
        final int readStatus = mCursor.getInt(PhotosQuery.READ_STATUS);
        String photoBaseId =  mCursor.getString(PhotosQuery._ID);
        Uri photoBaseUri = PritatixContract.Photos.buildBaseUri(photoBaseId);
        // Bit 2 marks unread comments.
        if ((readStatus & PritatixContract.Photos.PHOTO_READ_STATUS_NEW_COMMENT) > 0) {
            final ContentValues cv = new ContentValues();
            // ANDing with the inverted mask clears just that bit and keeps every other read flag.
            cv.put("photo_read_status", readStatus
                    & ~PritatixContract.Photos.PHOTO_READ_STATUS_NEW_COMMENT);
            getContentResolver().update(photoBaseUri, cv, null, null);
        }
        return photoBaseUri;
    }

    /**
     * restartLoader discards the old query, so the pager gets fresh rows even while loader 0 is
     * still running.
     */
    private void reloadLoader() {
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Loader 0 chooses one of three photo queries based on the intent. Any other id builds the
     * star lookup for the photo id in args, which loadStarredInfo supplies.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader;
        if (id == 0) {
            // Group feed: rows that are not deleted and have no gif id, newest taken first, with
            // photo_id breaking ties so the order stays stable between reloads.
            if (!mIsStarIntent) {
                if (!isFromActivities()) {
                    loader = new CursorLoader(this,
                            PritatixContract.Groups.buildDetailedPhotosDirUri(
                                    PritatixContract.Groups.getGroupId(mPhotoUri),
                                    String.valueOf(AppUtils.getUserId(this))),
                            PhotosQuery.PROJECTION,
                            "photo_deleted=0 AND photo_gif_id IS NULL",
                            null, "photo_date_taken DESC, photos.photo_id DESC");
                } else {
                    // From the activity feed, only the photo with the intent's local _id is
                    // loaded; LIMIT 1 is appended to the sort order string.
                    String photoBaseId =  PritatixContract.Groups.getPhotoId(getIntent().getData());
                    loader = new CursorLoader(this,
                            PritatixContract.Groups.buildDetailedPhotosDirUri(
                                    PritatixContract.Groups.getGroupId(mPhotoUri),
                                    String.valueOf(AppUtils.getUserId(this))),
                            PhotosQuery.PROJECTION,
                            "photo_deleted=0 AND photos._id =?",
                                    new String[] {photoBaseId},
                            "photo_date_taken DESC, photos.photo_id DESC LIMIT 1");
                }
            } else {
                // The group's starred photos in the same order, excluding only deleted rows.
                loader = new CursorLoader(this,
                        PritatixContract.Groups.buildDetailedStarredPhotosDirUri(
                                PritatixContract.Groups.getGroupId(mPhotoUri),
                                String.valueOf(AppUtils.getUserId(this))),
                        PhotosQuery.PROJECTION, "photo_deleted=0", null,
                        "photo_date_taken DESC, photos.photo_id DESC");
            }
        } else {
            // Returns a row only if the user has a star on this photo; onLoadFinished reads only
            // the row count.
            loader = new CursorLoader(this,
                    PritatixContract.Photos.buildStarUri(args.getString("photo_id"),
                            String.valueOf(AppUtils.getUserId(this))),
                    new String[] { "photo_id" },
                    null, null, null);
        }
        return loader;
    }

    private boolean isFromActivities() {
        return getIntent().getBooleanExtra(EXTRA_FROM_ACTIVITIES, false);
    }

    /**
     * For loader 0, positions the pager on the requested photo or a nearby fallback and refreshes
     * the bars. For loader 1, sets the star icon and records the first star state seen.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == 0) {
            boolean found = false;
            // An empty result, for example after deleting the only photo, closes the screen.
            if (cursor.getCount() <= 0) {
                finish();
            } else {
                int position = getIntent().getIntExtra(EXTRA_POSITION, -1);

                // With a caller-given position, the search starts 20 rows before it, clamped at 0,
                // and stops after endIndex rows or at the end. Position 5 gives startIndex 0 and
                // endIndex 40, so rows 0 to 39 are checked.
                if (position > -1) {
                    int startIndex = Math.max(0, position - 20);
                    int endIndex = startIndex + 40;
                    cursor.moveToPosition(startIndex);
                    for (int i = 0; !cursor.isAfterLast() && i < endIndex; i++) {
                        String id = cursor.getString(PhotosQuery._ID);
                        if (mPhotoBaseId.equals(id)) {
                            found = true;
                            break;
                        }
                        cursor.moveToNext();
                    }
                } else if (!mInitialize || !getIntent().getBooleanExtra(EXTRA_FROM_NOTIFICATION, false)) {
                    // Without a position, the whole cursor is searched by local _id, except on the
                    // first load of a notification launch.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String id = cursor.getString(PhotosQuery._ID);
                        if (mPhotoBaseId.equals(id)) {
                            found = true;
                            break;
                        }
                        cursor.moveToNext();
                    }
                }
                // If the local _id is not found, this matches the server photo_id taken from the
                // URI, which is what a notification's URI holds: its first load skips the _id
                // match. It is only tried when the URI has more than three path segments.
                if (!found && mPhotoUri.getPathSegments().size() > 3) {
                    String photoId = PritatixContract.Groups.getPhotoId(mPhotoUri);
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String id = cursor.getString(PhotosQuery.PHOTO_ID);
                        if (photoId.equals(id)) {
                            found = true;
                            break;
                        }
                        cursor.moveToNext();
                    }
                }
                int currentPosition;
                if (!found) {
                    // When the photo is gone, the previous page index is kept while it stays
                    // within range, otherwise the first row is used. With 10 rows, a previous
                    // index of 9 is kept, but 10 falls back to row 0.
                    if (cursor.getCount() - 1 >= mLastPosition) {
                        if (mLastPosition != -1) {
                            cursor.moveToPosition(mLastPosition);
                        } else {
                            cursor.moveToFirst();
                        }
                    } else {
                        cursor.moveToFirst();
                    }
                    currentPosition = cursor.getPosition();
                } else {
                    // The search loop left the cursor on the matching row.
                    currentPosition = cursor.getPosition();
                }

                // The cursor must be stored before onPageSelected runs, because it reads mCursor.
                mCursor = cursor;
                mPagerAdapter.swapCursor(mCursor);
                // Jumps without animation, then calls onPageSelected directly, because the pager
                // reports a selection only when its item changes.
                mPagerContainer.getOverscrollView().setCurrentItem(currentPosition, false);
                onPageSelected(currentPosition);
            }
        } else if (loader.getId() == 1) {
            // Only the first result after a page change becomes the baseline; later reloads after
            // starring only update the icon.
            if (mIsStarred == null) {
                mIsStarred = cursor.getCount() == 0 ? false : true;
            }
            if (cursor.getCount() == 0) {
                mStarView.setImageResource(R.drawable.ic_star);
            } else {
                mStarView.setImageResource(R.drawable.ic_star_active);
            }
        }
    }

    /**
     * The old cursor is about to be closed. Clearing it makes launchComment return early until new
     * data arrives.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == 0) {
            mCursor = null;
        }
    }

    /**
     * Logs an analytics event and registers this screen as current with the application object;
     * onStop clears it.
     */
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.logEvent("PhotoBrowser_Landed");
        PritaTix.get(this).setCurrentClass(PhotoActivity.class.getName());
    }

    /**
     * Hides any flyout without destroying it, so showFlyoutIfNeeded can show the same one again on
     * resume.
     */
    @Override
    protected void onStop() {
        PritaTix.get(this).clearCurrentClass();
        hideFlyout(false);
        super.onStop();
    }

    /**
     * Onboarding flyouts are considered only when this photo's group is the one FlyoutManager
     * targets; otherwise the rating prompt gets its chance. The viewed group is recorded in both
     * cases.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        final String groupId = PritatixContract.Groups.getGroupId(mPhotoUri);
        final FlyoutManager flyoutManager = FlyoutManager.getInstance(this);
        if (FlyoutManager.getInstance(this).needNewOnboardingFlyout() && groupId.equals(flyoutManager.getTargetGroupId())) {
            showFlyoutIfNeeded();
        } else {
            showAppRaterIfNeeded();
        }
        PritaTix.get(this).setCurrentViewingGroup(groupId);
    }

    /**
     * With no flyout yet, picks say-something if FlyoutManager still needs it, and showFlyout
     * waits for layout if needed. An existing flyout is shown again unless a destroy is pending.
     */
    private void showFlyoutIfNeeded() {
        if (mFlyoutView == null) {
            final FlyoutManager flyoutManager = FlyoutManager.getInstance(this);
            if (flyoutManager.needShowSaySomethingFlyout()) {
                mType = FlyoutManager.Type.PHOTO_ACTIVITY_SAY_SOMETHING;
                showFlyout();
            }
        } else if (!mDestroy){
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mFlyoutView.show();
                }
            });
        }
    }

    /**
     * Soft-deletes the current photo by setting photo_deleted, which every loader 0 query
     * excludes, and then requests a sync. It is reached only through the confirmation dialog's
     * positive button.
     */
    private void deleteImage() {
        mCursor.moveToPosition(mPagerContainer.getOverscrollView().getCurrentItem());
        String baseId = mCursor.getString(PhotosQuery._ID);
        ContentValues cv = new ContentValues();
        cv.put("photo_deleted", true);
        getContentResolver().update(PritatixContract.Photos.buildBaseUri(baseId),
                cv, null, null);
        EventSyncHelper.requestManualSync(PritaTix.get(this).getAccount());
        FlurryAgent.logEvent("Photo_Deleted");
    }

    /**
     * Copies the cached large image into the media store, then shows a toast or opens a share
     * chooser. The file name uses whole seconds, so 1234567 ms gives "Pritatix1234".
     */
    private void downloadImage(final boolean share) {
        // Reads the large URL of the page currently shown, not of the page last loaded.
        mCursor.moveToPosition(mPagerContainer.getOverscrollView().getCurrentItem());
        String url = mCursor.getString(PhotosQuery.LARGE_URL);
        // A URL that does not end in gif is loaded as is. For a gif URL, the "/lrg/" segment is
        // replaced with "/lrg2/" first, and a share is typed image/gif.
        if (!url.endsWith("gif")) {
            // The options keep the loaded file in the disk cache, where the listener looks for it.
            ImageLoader.getInstance().loadImage(url, mImageOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    File file;
                    try {
                        // One timestamp supplies both the media store date and the title.
                        long currentTime = System.currentTimeMillis();
                        file = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache());
                        // Storage.addImage puts the cached file into the media store and returns
                        // its content URI, which the share intent streams.
                        Uri uri = Storage.addImage(getContentResolver(), "Pritatix" + currentTime/1000, currentTime, file, "PritaTix");
                        if (!share) {
                            Toast.makeText(PhotoActivity.this, getString(R.string.toast_message_downloaded), Toast.LENGTH_SHORT).show();
                        } else {
                            // ACTION_SEND with EXTRA_STREAM lets the user pick an app.
                            // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET marks the chosen app's screen to
                            // be cleared from this task when the task is reset.
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/jpeg");
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            intent.putExtra("com.facebook.platform.extra.APPLICATION_ID", getString(R.string.facebook_app_id));
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            startActivity(intent);
                        }

                    } catch (java.lang.NullPointerException npe) {
                        // Any NullPointerException while saving or sharing is logged, and the
                        // action ends without a toast or chooser.
                        Log.e(TAG, "Cannot get the file", npe);
                    }
                }
            });
        } else {
            url = url.replace("/lrg/", "/lrg2/");
            ImageLoader.getInstance().loadImage(url, mImageOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    File file;
                    long currentTime = System.currentTimeMillis();
                    file = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache());
                    Uri uri = Storage.addImage(getContentResolver(), "Pritatix" + currentTime/1000, currentTime, file, "PritaTix");
                    if (!share) {
                        Toast.makeText(PhotoActivity.this, getString(R.string.toast_message_downloaded), Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/gif");
                        // The gif share also sets the app name as both text and title.
                        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name));
                        intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.putExtra("com.facebook.platform.extra.APPLICATION_ID", getString(R.string.facebook_app_id));
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Unregisters the observer registered in onCreate, so it no longer restarts the loader for
     * this destroyed screen.
     */
    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(mObserver);
        super.onDestroy();
    }

    /**
     * Up goes to the photo's group when a URI exists, otherwise to the main screen.
     */
    @Override
    public Intent getParentActivityIntent() {
        return mPhotoUri != null ? new Intent(Intent.ACTION_VIEW,
                PritatixContract.Groups.buildGroupUri(PritatixContract.Groups.getGroupId(mPhotoUri)))
                : new Intent(this, MainActivity.class);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    /**
     * Refreshes every bar view for the selected row and does the per-photo side work: the star
     * loader, clearing read status, the server read request, flyouts, the popup and the pending
     * comment. It is called by the pager, by onLoadFinished, and by onPageScrollStateChanged when
     * a swipe settles. While the pager is moving, it only records the position.
     */
    @Override
    public void onPageSelected(int position) {
        // A different page invalidates the cached star state, so loader 1 and the star count are
        // read again.
        if (mLastPosition != position) {
            mLastPosition = position;
            mIsStarred = null;
            mStarCount = null;
        }
        // Only update the page details while the pager is idle.
        if (mState == ViewPager.SCROLL_STATE_IDLE) {
            Cursor cursor = mCursor;
            cursor.moveToPosition(position);
            mPhotoBaseId = mCursor.getString(PhotosQuery._ID);
            String photoId = mCursor.getString(PhotosQuery.PHOTO_ID);
            loadStarredInfo(photoId);
            String avatarUrl = cursor.getString(PhotosQuery.AVATAR_URL);
            String userName = cursor.getString(PhotosQuery.USER_NAME);
            String type = cursor.getString(PhotosQuery.TYPE);
            // An empty or missing user name falls back to the contact name, and to empty text if
            // that is null too.
            if (userName == null || userName.equals("")) {
                userName = cursor.getString(PhotosQuery.USER_CONTACT_NAME);
            }

            String dateTakenStr = "";
            if (!cursor.isNull(PhotosQuery.DATE_TAKEN)) {
                long dateTaken = cursor.getLong(PhotosQuery.DATE_TAKEN);
                // Camera photos show time since taken and other types show time since added, both
                // from the same column.
                if ("camera".equals(type)) {
                    dateTakenStr = TimeUtils.getTakenTimeAgo(this, dateTaken);
                } else {
                    dateTakenStr = TimeUtils.getAddedTimeAgo(this, dateTaken);
                }
            }
            String starCount = cursor.getString(PhotosQuery.STARS_COUNT);
            // The count is stored as text and is parsed once per page as the baseline for
            // starPressed.
            if (mStarCount == null && starCount != null) {
                mStarCount = Integer.parseInt(starCount);
            }
            int commentCount = cursor.getInt(PhotosQuery.COMMENTS_COUNT);
            boolean uploaded = cursor.getInt(PhotosQuery.UPLOADED) == 1;
            if (starCount != null) {
                mStarCountView.setText(starCount);
            } else {
                mStarCountView.setText("0");
            }
            mCommentCountView.setText(String.valueOf(commentCount));
            if (userName == null) {
                userName = "";
            }
            mUserNameView.setText(userName);

            String description = cursor.getString(PhotosQuery.DESCRIPTION);
            // The description shows only while controls are visible. This is also where the
            // be-the-first flyout may appear in the target group: controls are forced on so its
            // target is visible, an open comment overlay is closed after 100 ms, and the flyout is
            // built from a posted runnable.
            if (description != null) {
                mDescriptionView.setVisibility(mIsShowingControl ? View.VISIBLE : View.INVISIBLE);
                mDescriptionView.setText(description);
                final String groupId = PritatixContract.Groups.getGroupId(mPhotoUri);
                final FlyoutManager flyoutManager = FlyoutManager.getInstance(this);
                if (flyoutManager.needShowBeTheFirstFlyout() && groupId.equals(flyoutManager.getTargetGroupId())) {
                    mType = FlyoutManager.Type.PHOTO_ACTIVITY_BE_THE_FIRST;
                    if (!mIsShowingControl) {
                        mIsShowingControl = true;
                        showNavigationControls();
                        slideUpBottomBar();
                        slideDownTopBar();
                    }
                    if (mIsShowingComment) {
                        mMainHandler.sendEmptyMessageDelayed(CLOSE_COMMENT, 100);
                    }
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showFlyout();
                        }
                    });
                }
            } else {
                mDescriptionView.setVisibility(View.INVISIBLE);
                mDescriptionView.setText("");
            }
            // A wanted popup opens after 100 ms through MainHandler rather than inside this
            // callback; onPopUpPhotoCode skips it if the container already holds one.
            if (mIsShowingPhotoCode) {
                mMainHandler.sendEmptyMessageDelayed(POP_UP_PHOTO_CODE, 100);
            }
            mDateTakenView.setText(dateTakenStr);
            ImageLoader.getInstance().displayImage(avatarUrl, mAvatarView, mImageOptions);

            // With controls shown, gif rows lift the bottom bar fully with margin 0, and other
            // rows sit 60 dp lower. At density 2.0 that is -120 px.
            if (mIsShowingControl) {
                if ("gif".equals(type)) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mBottomBar.getLayoutParams();
                    layoutParams.bottomMargin = 0;
                    mBottomBar.setLayoutParams(layoutParams);
                } else {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mBottomBar.getLayoutParams();
                    layoutParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -60, getResources().getDisplayMetrics());
                    mBottomBar.setLayoutParams(layoutParams);
                }
            }

            // A photo not yet uploaded cannot be shared, so the share button hides while the
            // upload indicator animates.
            if (!uploaded) {
                mUploadIndicator.setVisibility(View.VISIBLE);
                mUploadIndicator.startAnimating();
                mShareView.setVisibility(View.INVISIBLE);
            } else {
                mUploadIndicator.setVisibility(View.INVISIBLE);
                mShareView.setVisibility(View.VISIBLE);
            }

            // Delete is offered to the photo's owner or to the group's owner.
            if (cursor.getInt(PhotosQuery.OWNER) == AppUtils.getUserId(this) || cursor.getInt(PhotosQuery.GROUP_OWNER) == AppUtils.getUserId(this)) {
                mDeletePhotoButton.setVisibility(View.VISIBLE);
            } else {
                mDeletePhotoButton.setVisibility(View.GONE);
            }

            int readStatus = cursor.getInt(PhotosQuery.READ_STATUS);
            // Bit 4 marks an unseen photo.
            if ((readStatus & PritatixContract.Photos.PHOTO_READ_STATUS_NEW_PHOTO) > 0) {
                ContentValues cv = new ContentValues();
                cv.put("photo_read_status", readStatus
                        & ~PritatixContract.Photos.PHOTO_READ_STATUS_NEW_PHOTO);
                // The update goes through the async handler with token -1 and no cookie, so the
                // main thread does not wait for the provider.
                mQueryHandler.startUpdate(-1, null, PritatixContract.Photos.buildPhotoUri(photoId), cv, null, null);
            }

            // Any nonzero read status also sends this photo's read request to the server. The
            // cache key is per photo, and ALWAYS_EXPIRED means a cached result is never reused.
            if (readStatus > 0) {
                ClearBlueDotRequest request = new ClearBlueDotRequest(photoId, PritatixContract.Groups.getGroupId(mPhotoUri));
                getSpiceManager().execute(request, "pritatix-" + photoId, DurationInMillis.ALWAYS_EXPIRED, null);
            }

            // Only the first idle selection queues the comment screen for unread comments, so
            // swiping to other pages does not open it.
            if (mInitialize && (readStatus & PritatixContract.Photos.PHOTO_READ_STATUS_NEW_COMMENT) > 0) {
                setLaunchCommentAsPendingAction(null);
            }
            mInitialize = false;

            // A queued action runs now when there is no description or more than one comment.
            // Removing earlier START_PENDING_ACTION messages keeps only one in the queue.
            if ((description == null || commentCount > 1) && mPendingAction != null) {
                mMainHandler.removeMessages(START_PENDING_ACTION);
                mMainHandler.sendEmptyMessage(START_PENDING_ACTION);
            }
            // With a description and exactly one comment, the new-comment bit is cleared without
            // opening the comments.
            if (description != null && commentCount == 1) {
                markCommentRead();
            }
            FlurryAgent.logEvent("Photo_Swiped");
        }
    }

    /**
     * Runs the queued action once and drops it, so a repeated message does nothing.
     */
    private void startPendingAction() {
        if (mPendingAction != null) {
            mPendingAction.run();
            mPendingAction = null;
        }
    }

    /**
     * Closes the overlay, and hides the keyboard only if the comment input field has focus.
     */
    private void closeComment() {
        onCommentClose();
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focusedView = getCurrentFocus();
        if (focusedView != null && focusedView.getId() == R.id.new_message) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Restarting with the new photo id makes loader 1 query that photo's star, replacing any query
     * for the previous page.
     */
    private void loadStarredInfo(String photoId) {
        Bundle bundle = new Bundle();
        bundle.putString("photo_id", photoId);
        getSupportLoaderManager().restartLoader(1, bundle, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_PHOTO_CODE, mIsShowingPhotoCode);
    }

    /**
     * Records every state change. Only a settle into idle re-runs onPageSelected for the last
     * recorded page, because onPageSelected skipped its work while the pager was settling.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        if (mState == ViewPager.SCROLL_STATE_SETTLING
                && state == ViewPager.SCROLL_STATE_IDLE) {
            mState = state;
            onPageSelected(mLastPosition);
        } else if (mState == ViewPager.SCROLL_STATE_IDLE
                && state == ViewPager.SCROLL_STATE_DRAGGING) {
            mState = state;
        } else {
            mState = state;
        }
    }

    /**
     * Share and download both go through downloadImage. Delete only opens a confirmation dialog,
     * whose positive button reaches doPositiveClick.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.home_wrapper:
                finish();
                break;
            case R.id.share:
                downloadImage(true);
                break;
            case R.id.download:
                downloadImage(false);
                break;
            case R.id.delete_photo: {
                DialogFragment fragment = AlertDialogFragment.newInstance(getString(R.string.dialog_delete_photo_title));
                fragment.show(getSupportFragmentManager(), "confirmation");
            } break;
            case R.id.star_wrapper:
                starPressed();
                break;
            case R.id.comment_wrapper:
                commentPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the comments without a target comment and without the launch animation, or closes them
     * if open.
     */
    private void commentPressed() {
        launchComment(null, false);
    }

    /**
     * Toggles the user's star on the current photo. The synchronous query decides the direction
     * and the bar updates at once. Then a star row and the photo's self-starred flag are written,
     * and a sync is requested.
     */
    private void starPressed() {
        mCursor.moveToPosition(mPagerContainer.getOverscrollView().getCurrentItem());
        String photoId = mCursor.getString(PhotosQuery.PHOTO_ID);
        Cursor starredQuery = getContentResolver().query(
                PritatixContract.Photos.buildStarUri(photoId, String.valueOf(AppUtils.getUserId(this))),
                new String[]{ "photo_id" }, null, null, null);
        boolean hasStarred = starredQuery.getCount() != 0;
        if (!hasStarred) {
            mStarView.setImageResource(R.drawable.ic_star_active);
            // The shown count is relative to the baseline read at page selection. With mStarCount
            // 5 and mIsStarred false, starring shows 6 and unstarring again shows 5. With
            // mIsStarred true, the same presses show 5 and then 4.
            if (mIsStarred != null && mStarCount != null) {
                if (mIsStarred) {
                    mStarCountView.setText("" + mStarCount);
                } else {
                    mStarCountView.setText("" + (mStarCount + 1));
                }
            }
            FlurryAgent.logEvent("Photo_Starred");
        } else {
            mStarView.setImageResource(R.drawable.ic_star);
            if (mIsStarred != null && mStarCount != null) {
                if (mIsStarred) {
                    mStarCountView.setText("" + (mStarCount - 1));
                } else {
                    mStarCountView.setText("" + mStarCount);
                }
            }
            FlurryAgent.logEvent("Photo_Unstarred");
        }
        // The inserted row carries the new state: deleted when a star existed, and marked not
        // uploaded before the sync request below.
        ContentValues cv = new ContentValues();
        cv.put("stars_photos_deleted", hasStarred);
        cv.put("stars_photos_uploaded", false);
        cv.put("photo_id", photoId);
        cv.put("user_id", AppUtils.getUserId(this));
        getContentResolver().insert(PritatixContract.Photos.buildStarUri(photoId), cv);

        final ContentValues cv1 = new ContentValues();
        cv1.put("photo_self_starred", !hasStarred);
        getContentResolver().update(PritatixContract.Photos.buildPhotoUri(photoId), cv1, null, null);

        EventSyncHelper.requestManualSync(PritaTix.get(this).getAccount());
        starredQuery.close();
    }

    /**
     * Called by CommentFragment and by closeComment. Popping by name removes the overlay entry and
     * anything stacked above it.
     */
    @Override
    public void onCommentClose() {
        getSupportFragmentManager().popBackStack(CommentFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Column list for loader 0 and the index constants used to read it. Each constant must equal
     * its column's position in PROJECTION; photo_faces at 17 has no constant here.
     */
    public interface PhotosQuery {
        String[] PROJECTION = {
                "_id", // 0
                "photo_id", // 1
                "photo_large_url", // 2
                "photo_date_taken", // 3
                "photo_star_count", // 4
                "photo_comment_count", // 5
                "user_avatar_url", // 6
                "user_name", // 7
                "user_contact_name", // 8
                "photo_owner_id", // 9
                "photo_uploaded", // 10
                "photo_orientation", // 11
                "group_owner_id", // 12
                "photo_read_status", // 13
                "photo_description", // 14
                "photo_type", // 15
                "photo_self_starred", // 16
                "photo_faces" // 17
        };
        int _ID = 0;
        int PHOTO_ID = 1;
        int LARGE_URL = 2;
        int DATE_TAKEN = 3;
        int STARS_COUNT = 4;
        int COMMENTS_COUNT = 5;
        int AVATAR_URL = 6;
        int USER_NAME = 7;
        int USER_CONTACT_NAME = 8;
        int OWNER = 9;
        int UPLOADED = 10;
        int ORIENTATION = 11;
        int GROUP_OWNER = 12;
        int READ_STATUS = 13;
        int DESCRIPTION = 14;
        int TYPE = 15;
        int SELF_STARRED = 16;
    }

    /**
     * Makes one ImageFragment per cursor row. It starts with no cursor and gets rows through
     * swapCursor in onLoadFinished.
     */
    public static class PhotoPagerAdapter extends BaseCursorPagerAdapter {
        public PhotoPagerAdapter(Context context, FragmentManager fragmentManager) {
            super(context, fragmentManager, null);
        }

        /**
         * Called with the cursor on the requested row; passes both ids, the large URL and the
         * orientation to the fragment.
         */
        @Override
        public Fragment getItem(Context context, Cursor cursor, int position) {
            String url = cursor.getString(PhotosQuery.LARGE_URL);
            return ImageFragment.newWithImageUrl(cursor.getString(PhotosQuery._ID),
                    cursor.getString(PhotosQuery.PHOTO_ID),
                            url, cursor.getInt(PhotosQuery.ORIENTATION));
        }
    }

    /**
     * Consumes the menu key so it does nothing on this screen; other keys keep their default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A tap on the photo toggles the bars, the system UI and the description together. The
     * description comes back only if it has text, since pages without one keep it invisible.
     */
    @Override
    public void onImageClick() {
        if (!mIsShowingControl) {
            mIsShowingControl = true;
            showNavigationControls();
            slideUpBottomBar();
            slideDownTopBar();
            if (!mDescriptionView.getText().equals("")) {
                mDescriptionView.setVisibility(View.VISIBLE);
            }
        } else {
            mIsShowingControl = false;
            hideNavigationControls();
            slideDownBottomBar();
            slideUpTopBar();
            mDescriptionView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A negative top margin equal to the action bar height moves the top bar just out of view.
     */
    private void slideUpTopBar() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTopBar.getLayoutParams();
        layoutParams.topMargin = -getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height);
        mTopBar.setLayoutParams(layoutParams);
    }

    /**
     * Applies only while controls are meant to be visible.
     */
    private void slideDownTopBar() {
        if (mIsShowingControl) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTopBar.getLayoutParams();
            layoutParams.topMargin = 0;
            mTopBar.setLayoutParams(layoutParams);
        }
    }

    /**
     * Reads the current row's type, so it needs mCursor loaded. Gif rows get margin 0 and others
     * -60 dp, matching onPageSelected.
     */
    private void slideUpBottomBar() {
        if (mIsShowingControl) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mBottomBar.getLayoutParams();
            mCursor.moveToPosition(mPagerContainer.getOverscrollView().getCurrentItem());
            String type = mCursor.getString(PhotosQuery.TYPE);
            if (!"gif".equals(type)) {
                layoutParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -60, getResources().getDisplayMetrics());
            } else {
                layoutParams.bottomMargin = 0;
            }
            mBottomBar.setLayoutParams(layoutParams);
        }
    }

    /**
     * -144 dp moves the bar further down than either visible position.
     */
    private void slideDownBottomBar() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mBottomBar.getLayoutParams();
        layoutParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -144, getResources().getDisplayMetrics());
        mBottomBar.setLayoutParams(layoutParams);
    }

    /**
     * On Jelly Bean and later, low-profile plus fullscreen dims the navigation buttons and hides
     * the status bar; older versions leave the system UI as is.
     */
    private void hideNavigationControls() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
    /**
     * SYSTEM_UI_FLAG_VISIBLE clears the flags set by hideNavigationControls.
     */
    private void showNavigationControls() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * A full overscroll swipe in the pager container opens the camera.
     */
    @Override
    public void onFullSwiped(View view) {
        launchCamera();
    }

    /**
     * Stores this photo's group as the selected group before starting the camera with
     * fromGroupList set.
     */
    private void launchCamera() {
        GroupUtils.setSelectedGroup(this, PritatixContract.Groups.getGroupId(mPhotoUri));
        Intent intent = new Intent(this, Camera.class);
        intent.putExtra("fromGroupList", true);
        startActivity(intent);
    }

    /**
     * Runs the delete confirmed in the dialog opened from onClick.
     */
    @Override
    public void doPositiveClick() {
        deleteImage();
    }

    @Override
    public void doNegativeClick() {
    }

    /**
     * Read in onCreate only when there is no saved state.
     */
    public boolean shouldShowPhotoCodeFragment() {
        return getIntent().getBooleanExtra(EXTRA_PHOTO_CODE, false);
    }

    /**
     * Tapping the say-something target records in FlyoutManager that this flyout is no longer
     * needed, tears it down and opens the comments. Tapping the be-the-first target only tears it
     * down.
     */
    @Override
    public void onTargetClicked(FlyoutManager.Type type) {
        if (type == FlyoutManager.Type.PHOTO_ACTIVITY_SAY_SOMETHING) {
            FlyoutManager.getInstance(this).setNeedSaySomethingFlyout(false);
            hideFlyout(true);
            commentPressed();
        } else if (type == FlyoutManager.Type.PHOTO_ACTIVITY_BE_THE_FIRST) {
            hideFlyout(true);
        }
    }

    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {
    }

    /**
     * Runs after the flyout finishes hiding. Only a hide started with destroy set leads to
     * destroyFlyout, and the flag is then reset.
     */
    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        if (mDestroy) {
            destroyFlyout();
            mDestroy = false;
        }
    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {
    }

    /**
     * The flag is set before the posted hide runs, so onShowcaseViewDidHide sees it. The hide from
     * onStop passes false and keeps the flyout for reuse.
     */
    private void hideFlyout(boolean destroy) {
        mDestroy = destroy;
        if (mFlyoutView != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mFlyoutView.hide();
                }
            });
        }
    }

    /**
     * Clearing mFlyoutView and mType lets showFlyout build a new flyout and lets a pending comment
     * action run again.
     */
    private void destroyFlyout() {
        if (mFlyoutView != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mFlyoutView.destroy(PhotoActivity.this);
                    mFlyoutView = null;
                    mType = null;
                }
            });
        }
    }

    @Override
    public void onPopUpPhotoCode() {
        // The flag keeps a second popup from stacking on the first. A flag set by the launch
        // intent has no popup in the container yet.
        if (!mIsShowingPhotoCode || getSupportFragmentManager().findFragmentById(R.id.qrcode_container) == null) {
            mIsShowingPhotoCode = true;
            // The popup is given the large image URL of the page currently shown.
            mCursor.moveToPosition(mPagerContainer.getOverscrollView().getCurrentItem());
            final String photoUrl = mCursor.getString(PhotosQuery.LARGE_URL);
            Fragment newFragment = PhotoCodeFragment.newInstance(photoUrl);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_down);
            transaction.replace(R.id.qrcode_container, newFragment);
            // The back stack entry is named after the fragment's class, so onDismissPhotoCode can
            // pop it by name.
            transaction.addToBackStack(newFragment.getClass().getSimpleName());
            transaction.commit();
        }
    }

    @Override
    public void onDismissPhotoCode() {
        // The popup also detaches when the screen itself goes (finish or rotation); its back
        // stack can no longer be popped then.
        if (mIsShowingPhotoCode && !getSupportFragmentManager().isDestroyed()) {
            mIsShowingPhotoCode = false;
            // Clearing the flag first means a later onPageSelected no longer reopens the popup.
            getSupportFragmentManager().popBackStack(PhotoCodeFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Sends a rating-survey answer to the server as a request with no cache key and no listener.
     */
    @Override
    public void onTrackSurvey(String name, String option, String action) {
        TrackSurveyRequest request = new TrackSurveyRequest(name, option, action);
        getSpiceManager().execute(request, null);
    }

    /**
     * Overrides no completion callback, so the updates it starts report nowhere. The lint
     * suppression covers a Handler subclass holding the activity.
     */
    @SuppressLint("HandlerLeak")
    private class ConcreteAsyncQueryHandler extends AsyncQueryHandler {
        public ConcreteAsyncQueryHandler(ContentResolver cr) {
            super(cr);
        }
    }

    /**
     * Created with the activity on the main thread. It runs the delayed and queued steps from
     * onPageSelected: the pending comment action, the photo code popup and closing the comment
     * overlay.
     */
    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case START_PENDING_ACTION:
                    startPendingAction();
                    break;
                case POP_UP_PHOTO_CODE:
                    onPopUpPhotoCode();
                    break;
                case CLOSE_COMMENT:
                    closeComment();
                    break;
            }
        }
    }
}
