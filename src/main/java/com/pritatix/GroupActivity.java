/*
 * Shows one album as a three-page pager that is tied to action-bar tabs. The album id comes from
 * the launch Uri, and the album name comes from an extra or, failing that, from the content
 * provider. On a fresh start onCreate can also prime onboarding flyouts, show a dialog or open the
 * share sheet. The first options-menu pass registers a one-shot layout listener. That listener
 * posts layout events for the add-photo item, the QR item and the list. The share sheet renders a
 * QR code of the album link plus the id, and posts a cancel event when it closes.
 */
package com.pritatix;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import com.pritatix.adapter.GroupPhotoAdapter;
import com.pritatix.camera.Camera;
import com.pritatix.event.OnGlobalLayoutEvent;
import com.pritatix.event.OnShareAlbumDialogCancelEvent;
import com.pritatix.fragment.ActivityFragment;
import com.pritatix.fragment.GroupPhotoFragment;
import com.pritatix.fragment.GroupStarPhotoFragment;
import com.pritatix.fragment.dialog.PritaTixDialogFragment;
import com.pritatix.provider.PritatixContract.Groups;
import com.pritatix.utils.FlyoutManager;
import com.pritatix.utils.GroupUtils;
import com.pritatix.utils.QRCodeUtils;
import com.pritatix.window.SelectPicPopupWindow;

/**
 * One album: its photos, its starred photos and its activity feed as three tabs. It is opened by
 * ACTION_VIEW on the album's Uri, so it can be started without a Context.
 */
public class GroupActivity extends BaseActivity implements GroupPhotoAdapter.OnCameraListener,
        ActionBar.TabListener {

    /**
     * The link a QR code of the album holds; the scanner in CreateGroupActivity reads it.
     */
    private static final String ALBUM_LINK = "https://albums.example/a/";

    /**
     * Extra keys read in onCreate. Neither newIntent sets the two flyout flags, so a caller that
     * wants flyouts must add those extras itself.
     */
    private static final String EXTRA_GROUP_NAME = "com.pritatix.extra.group_name";
    private static final String EXTRA_DIALOG_TYPE = "com.pritatix.extra.pritatix_dialog_type";
    private static final String EXTRA_IMAGE_COUNT = "com.pritatix.extra.photos_count";
    private static final String EXTRA_SHARE_ALBUM = "com.pritatix.extra.share_album";
    private static final String EXTRA_SHOW_ADD_PHOTO_FLYOUT = "com.pritatix.extra.showAddPhotoFlyout";
    private static final String EXTRA_SHOW_TAKE_PHOTO_FLYOUT = "com.pritatix.extra.showTakePhotoFlyout";

    private Uri groupUri;
    private String groupId;
    private String groupName;
    private ViewPager pager;
    private boolean layoutReported;

    /**
     * The ACTION_VIEW Intent has the album Uri and no component, so the system picks the handling
     * activity. A dialogType below zero shows no dialog, and imageCount is handed to
     * GroupPhotoFragment unchanged.
     */
    public static Intent newIntent(String groupId, String groupName, int dialogType, int imageCount) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Groups.buildGroupUri(groupId));
        intent.putExtra(EXTRA_GROUP_NAME, groupName);
        intent.putExtra(EXTRA_DIALOG_TYPE, dialogType);
        intent.putExtra(EXTRA_IMAGE_COUNT, imageCount);
        return intent;
    }

    /**
     * shareAlbum opens the album's share sheet with its QR code, as after creating it.
     */
    public static Intent newIntent(String groupId, String groupName, boolean shareAlbum) {
        // Passing -1 for both means no dialog and no known photo count.
        Intent intent = newIntent(groupId, groupName, -1, -1);
        intent.putExtra(EXTRA_SHARE_ALBUM, shareAlbum);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);

        // The Uri is the one required input; groupId is derived from it and used for selection,
        // the viewing group and the QR content.
        groupUri = getIntent().getData();
        groupId = Groups.getGroupId(groupUri);
        groupName = getIntent().getStringExtra(EXTRA_GROUP_NAME);
        // When the caller gave no name, the name column is read from the provider. An empty or
        // null cursor leaves groupName null, and the action bar gets that null as its title.
        if (groupName == null) {
            Cursor cursor = getContentResolver().query(groupUri, new String[]{Groups.GROUP_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    groupName = cursor.getString(0);
                }
                cursor.close();
            }
        }
        GroupUtils.setSelectedGroup(this, groupId);

        // Either flag turns on onboarding flyouts for this album, and the add-photo flag wins.
        // With both flags true you get the empty flyout and no snap-it flyout; with only the
        // take-photo flag you get snap-it instead.
        if (getIntent().getBooleanExtra(EXTRA_SHOW_ADD_PHOTO_FLYOUT, false)
                || getIntent().getBooleanExtra(EXTRA_SHOW_TAKE_PHOTO_FLYOUT, false)) {
            FlyoutManager flyoutManager = FlyoutManager.getInstance(this);
            boolean addPhoto = getIntent().getBooleanExtra(EXTRA_SHOW_ADD_PHOTO_FLYOUT, false);
            flyoutManager.setNeedNewOnboardingFlyouts(true);
            flyoutManager.setTargetGroupId(groupId);
            flyoutManager.setNeedEmptyFlyout(addPhoto);
            flyoutManager.setNeedGreatPhotosFlyout(false);
            flyoutManager.setNeedSnapItFlyout(!addPhoto);
        }

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(groupName);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setHasTabs();

        pager = (ViewPager) findViewById(R.id.pager);
        // With three pages, a limit of 2 keeps every page attached whichever tab is current.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        // Positions map as 0 photos, 1 starred and anything else activity. This
                        // mapping must match getCount and the order of the tab titles below.
                        return GroupPhotoFragment.newFromGroupUri(groupUri, getIntent().getIntExtra(EXTRA_IMAGE_COUNT, -1));
                    case 1:
                        return GroupStarPhotoFragment.newFromGroupUri(groupUri);
                    default:
                        return ActivityFragment.newFromGroupUri(groupUri);
                }
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
        // Keeps the tab highlight in step with swipes; onTabSelected does the reverse by moving
        // the pager.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });
        // Adding the first tab selects it and calls onTabSelected, which needs pager and its
        // adapter to be set already.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for (int title : new int[]{R.string.group_tab_photos, R.string.group_tab_starred, R.string.group_tab_activities}) {
            actionBar.addTab(actionBar.newTab().setText(title).setTabListener(this));
        }

        // Runs only on a fresh start, so recreation after rotation does not show the dialog or the
        // share sheet a second time.
        if (savedInstanceState == null) {
            int dialogType = getIntent().getIntExtra(EXTRA_DIALOG_TYPE, -1);
            if (dialogType >= 0) {
                PritaTixDialogFragment.newInstance(dialogType, groupName)
                        .show(getSupportFragmentManager(), PritaTixDialogFragment.class.getSimpleName());
            }
            if (getIntent().getBooleanExtra(EXTRA_SHARE_ALBUM, false)) {
                // Posted so that the popup opens once the pager is attached to a window, which
                // showAtLocation needs for its anchor.
                pager.post(new Runnable() {
                    @Override
                    public void run() {
                        showSelectPicPopupWindow();
                    }
                });
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks this screen as in front; onStop clears the mark before calling super.
        PritaTix.get(this).setCurrentClass(GroupActivity.class.getName());
    }

    @Override
    protected void onStop() {
        PritaTix.get(this).clearCurrentClass();
        super.onStop();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Set on every resume, so returning to this album marks it as viewed again; nothing in
        // this class clears it.
        PritaTix.get(this).setCurrentViewingGroup(groupId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_activity_actions, menu);
        // The flag makes the listener register once per instance, even when the menu is rebuilt.
        if (!layoutReported) {
            layoutReported = true;
            // The flyouts of GroupPhotoFragment point at the action items and the grid, so they
            // wait until those have been laid out.
            final View decorView = getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener is removed on its first callback, so the three events are
                    // posted only once.
                    decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    PritaTix.getEventBus().post(new OnGlobalLayoutEvent(R.id.action_add_photo));
                    PritaTix.getEventBus().post(new OnGlobalLayoutEvent(R.id.action_qr_code));
                    PritaTix.getEventBus().post(new OnGlobalLayoutEvent(android.R.id.list));
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_add_photo) {
            // Marks this album as the target again right before the picker opens, instead of
            // relying on the value set in onCreate.
            GroupUtils.setSelectedGroup(this, groupId);
            startActivity(GalleryPickerActivity.newIntent(this, GalleryPickerActivity.EXTRA_FROM_GROUP));
        } else if (item.getItemId() == R.id.action_qr_code) {
            // showSelectPicPopupWindow hides this progress after building the bitmap, including
            // when the bitmap is null.
            showProgress();
            showSelectPicPopupWindow();
        } else if (item.getItemId() == R.id.action_detail) {
            startActivity(GroupDetailActivity.newIntent(this, groupUri));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCameraClicked() {
        GroupUtils.setSelectedGroup(this, groupId);
        Intent intent = new Intent(this, Camera.class);
        intent.putExtra("fromGroupList", true);
        startActivity(intent);
    }

    /**
     * Shows the album's QR code in the share sheet and hides the progress shown while it is made.
     * Closing the sheet lets GroupPhotoFragment show its flyouts again.
     */
    public void showSelectPicPopupWindow() {
        // The QR side is two thirds of the screen width; for example, a 1080 px wide screen gives
        // 720 px.
        int size = getResources().getDisplayMetrics().widthPixels * 2 / 3;
        Bitmap qrCode = QRCodeUtils.generateBitmapFromRawData(ALBUM_LINK + groupId, size, 4);
        hideProgress();
        // With a null bitmap no sheet opens and no dismiss event is posted.
        if (qrCode == null) {
            return;
        }
        SelectPicPopupWindow popupWindow = new SelectPicPopupWindow(this, qrCode, new boolean[7]);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                PritaTix.getEventBus().post(new OnShareAlbumDialogCancelEvent());
            }
        });
        // The pager serves only as the anchor for the window; the gravity places the sheet at the
        // bottom centre.
        popupWindow.showAtLocation(pager, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The tab position is used directly as the page index, so tab order must match getItem.
        pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
