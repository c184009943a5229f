/*
 * Shows one group's details and lets the user rename it, add or remove members, mute or unmute it,
 * clear its unread markers, resend invitations or leave it. Two cursor loaders fill the screen:
 * loader 0 reads the group row and loader 1 reads its active members into the adapter. A server
 * group-info request supplies the mute state. Each user action goes out as a RoboSpice request,
 * and listeners mirror successful results into the content provider and then request a manual
 * sync. The group URI taken from the launching intent must be set before the loaders and requests
 * start, because every query and request derives the group id from it.
 */
package com.pritatix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.pritatix.adapter.GroupDetailAdapter;
import com.pritatix.fragment.ResendDialogFragment;
import com.pritatix.fragment.dialog.EditDialogFragment;
import com.pritatix.fragment.dialog.MuteDialogFragment;
import com.pritatix.fragment.dialog.UnmuteDialogFragment;
import com.pritatix.model.Group;
import com.pritatix.model.networkResult.AddPeopleResult;
import com.pritatix.model.networkResult.ApiResult;
import com.pritatix.model.networkResult.DeletePeopleResult;
import com.pritatix.model.networkResult.GroupInfoResult;
import com.pritatix.network.AddPeopleRequest;
import com.pritatix.network.ClearGroupBlueDotsRequest;
import com.pritatix.network.DeletePeopleRequest;
import com.pritatix.network.GroupInfoRequest;
import com.pritatix.network.MuteGroupRequest;
import com.pritatix.network.PritaTixRequestListener;
import com.pritatix.network.ResendInvitationRequest;
import com.pritatix.network.UnmuteGroupRequest;
import com.pritatix.network.UpdateGroupInfoRequest;
import com.pritatix.provider.PritatixContract;
import com.pritatix.provider.PritatixContract.Groups;
import com.pritatix.sync.EventSyncHelper;
import com.pritatix.utils.AppUtils;
import com.pritatix.utils.GroupUtils;
import com.pritatix.utils.PritaTixCroutonStyle;
import com.pritatix.utils.PhoneUtils;
import com.pritatix.utils.UserUtils;

import java.util.ArrayList;

/**
 * Group Detail activity.
 */
public class GroupDetailActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, EditDialogFragment.EditDialogFragmentListener,
        MuteDialogFragment.MuteDialogFragmentListener, ResendDialogFragment.ResendDialogListener,
        UnmuteDialogFragment.UnmuteDialogFragmentListener {
    private static final String TAG = "GroupDetailActivity";
    public static final String EXTRA_GROUP = "com.pritatix.extra.group";

    /**
     * Request code for the add-people screen, matched in onActivityResult so that only its result
     * triggers add requests.
     */
    private static final int REQUEST_CODE_ADD_PEOPLE = 1;

    private GroupDetailAdapter adapter;
    private Uri groupUri;
    private String groupName;
    /**
     * Owner id from the group row, 0 until loader 0 delivers; the long-click rule treats any value
     * of 0 or below as "not owner".
     */
    private long groupOwner;
    /**
     * Read from the group row and forwarded to the add-people screen so it knows which kind of
     * group it is adding to.
     */
    private String groupType;

    /**
     * Stays null until the server's group info succeeds; while null, the mute row opens no dialog.
     */
    private GroupInfoResult groupInfoResult;

    /**
     * User ids of the current active members, rebuilt on every delivery of loader 1 and handed to
     * the add-people screen as people to exclude.
     */
    private ArrayList<String> users = new ArrayList<String>();

    /**
     * The Handler is created when the activity is constructed, on the main thread, so onChange
     * runs there and may touch the loader manager directly.
     */
    private final ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Loader 0 is only forced to reload, while loader 1 is restarted so its member query
            // and cursor are built fresh.
            final Loader<Cursor> loader = getSupportLoaderManager().getLoader(0);
            if(loader != null) {
                loader.forceLoad();
            }
            getSupportLoaderManager().restartLoader(1, null, GroupDetailActivity.this);
        }
    };

    /**
     * The group URI travels under EXTRA_GROUP, which onCreate reads back.
     */
    public static Intent newIntent(Context packageContext, Uri uri) {
        Intent intent = new Intent(packageContext, GroupDetailActivity.class);
        intent.putExtra(EXTRA_GROUP, uri);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_detail);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras groupUri stays null, and every later call that derives the group id
            // from it receives null.
            groupUri = extras.getParcelable(EXTRA_GROUP);
        }

        adapter = new GroupDetailAdapter(this);

        ListView lv = (ListView) findViewById(android.R.id.list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        // Registering the list gives every row a context menu, and the long-click listener below
        // decides which rows actually show it.
        registerForContextMenu(lv);
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                GroupDetailAdapter adapter = (GroupDetailAdapter) adapterView.getAdapter();
                // Returning true consumes the long press so no context menu appears. The menu
                // therefore appears only on base-type rows and only when the signed-in user is the
                // known owner (groupOwner above 0 and equal to their id).
                return adapter.getItemViewType(position) >= adapter.getBaseItemViewCount()
                        || (AppUtils.getUserId(GroupDetailActivity.this) != groupOwner ||
                        groupOwner <= 0);
            }
        });

        getSupportActionBar().setTitle(getString(R.string.activity_album_details));

        // The observer watches descendants too (true), so any change at or below the groups URI
        // reloads both loaders.
        getContentResolver().registerContentObserver(Groups.CONTENT_URI, true, observer);
        getSupportLoaderManager().initLoader(0, null, this);
        getSupportLoaderManager().initLoader(1, null, this);

        getGroupInfo();
    }

    private void getGroupInfo() {
        GroupInfoRequest request = new GroupInfoRequest(Groups.getGroupId(groupUri));
        // ALWAYS_EXPIRED forces a network fetch instead of a cached result for this key.
        getSpiceManager().execute(request, "pritatix-group-info", DurationInMillis.ALWAYS_EXPIRED, new GroupInfoRequestListener(this));
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.logEvent("GroupDetail_Landed");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Publishes which group is on screen to app-wide state each time the activity resumes.
        PritaTix.get(this).setCurrentViewingGroup(Groups.getGroupId(groupUri));
    }

    @Override
    public Intent getParentActivityIntent() {
        // Up navigation opens the group URI with ACTION_VIEW when one is known, and falls back to
        // the main screen otherwise.
        return groupUri != null ? new Intent(Intent.ACTION_VIEW, groupUri) : new Intent(this, MainActivity.class);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader 1 lists only rows with active=1, with registered members first, then admins, then
        // names without regard to case. Any other id loads the group row with three columns that
        // onLoadFinished reads by index 0, 1 and 2, so their order here must match.
        return id == 1 ? new CursorLoader(this, Groups.buildUsersDirUri(Groups.getGroupId(groupUri)),
                GroupDetailAdapter.GroupUsersQuery.PROJECTION, "active=1", null,
                "registered DESC, is_admin DESC, user_name COLLATE NOCASE")
                : new CursorLoader(this, Groups.buildGroupUri(Groups.getGroupId(groupUri)),
                new String[]{ "group_name", "group_owner_id", "group_type" }, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if(loader.getId() == 1) {
            // The list is emptied first so members removed since the last load don't linger in the
            // exclusion list.
            users.clear();
            // A redelivered cursor may already have been moved, so reading starts from the top.
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                // The user id of each member row is collected here and later passed as
                // "excluded_people" to the add-people screen.
                users.add(data.getString(GroupDetailAdapter.GroupUsersQuery.USER_ID));
            }

            // The adapter takes the same cursor whose position was just moved to the end; it is
            // expected to position rows itself.
            adapter.swapCursor(data);
        }
        else {
            // An empty group cursor leaves the name, owner and type from any earlier load
            // unchanged.
            if (data.moveToFirst()) {
                groupName = data.getString(0);
                getSupportActionBar().setSubtitle(groupName);
                adapter.setGroupName(groupName);
                groupOwner = data.getLong(1);
                groupType = data.getString(2);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only loader 1's cursor is held by the adapter, so only that one has to be released.
        if(loader.getId() == 1) {
            adapter.swapCursor(null);
        }
    }

    @Override
    public void updateData(String field, String newData) {
        // Only the "group_name" field is handled, and any other field from the edit dialog is
        // ignored.
        if ("group_name".equals(field)) {
            FlurryAgent.logEvent("Group_ChangedName");
            // The adapter and the cached name update before the server answers, so the new name
            // shows at once while the request is in flight.
            adapter.setGroupName(newData);
            groupName = newData;

            UpdateGroupInfoRequest updateGroupInfoRequest = new UpdateGroupInfoRequest(Groups.getGroupId(groupUri), newData);
            showProgress();
            getSpiceManager().execute(updateGroupInfoRequest, "pritatix-update-data", DurationInMillis.ALWAYS_EXPIRED, new UpdateInfoRequestListener(this));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Position 0 edits the name. The last four positions are fixed actions counted from the
        // end: with 10 rows, 6 adds people, 7 mutes, 8 clears the markers and 9 leaves. Positions
        // 2 through count-5 are read as member rows, and position 1 does nothing.
        if (position == 0) {
            DialogFragment newFragment = EditDialogFragment.newInstance(getString(R.string.album_name), groupName, "group_name");
            newFragment.show(getSupportFragmentManager(), "EditGroupNameDialogFragment");
        }
        else if (position == adapter.getCount() - 4) {
            Intent intent = new Intent(this, CreateGroupActivity.class);
            intent.putExtra("com.pritatix.extra.group_type", groupType);
            intent.setAction("com.pritatix.action.ADD_PEOPLE");
            intent.putStringArrayListExtra("com.pritatix.extra.excluded_people", users);
            startActivityForResult(intent, REQUEST_CODE_ADD_PEOPLE);
        }
        else if (position == adapter.getCount() - 3) {
            showMuteGroupDialog();
        }
        else if (position == adapter.getCount() - 2) {
            askClearBlueDots();
        }
        else if (position == adapter.getCount() - 1) {
            leaveGroup();
        }
        else if (position > 1){
            // The adapter item at a member position is a cursor already moved to that member's
            // row.
            Cursor cursor = (Cursor)adapterView.getAdapter().getItem(position);
            // Only members who are not registered get the resend-invitation dialog.
            boolean registration = (cursor.getInt(GroupDetailAdapter.GroupUsersQuery.REGISTERED) == 1);

            if (!registration) {
                // The unregistered member is addressed by e-mail and phone, which the dialog
                // passes back to doPositiveClick.
                String email = cursor.getString(GroupDetailAdapter.GroupUsersQuery.EMAIL);
                String phone = cursor.getString(GroupDetailAdapter.GroupUsersQuery.PHONE);
                DialogFragment fragment = ResendDialogFragment.newInstance(getString(R.string.dialog_resend_invitation_title), email, phone);
                fragment.show(getSupportFragmentManager(), "Confirmation");
            }
        }
    }

    private void askClearBlueDots() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so only Yes or No closes the dialog, and only Yes clears the markers.
        builder.setMessage(R.string.dialog_clear_blue_dots_title)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        clearBlueDots();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void clearBlueDots() {
        String groupId = Groups.getGroupId(groupUri);

        ClearGroupBlueDotsRequest request = new ClearGroupBlueDotsRequest(groupId);
        // No listener is attached and the result is not checked. The group id in the cache key
        // keeps requests for different groups apart.
        getSpiceManager().execute(request, "pritatix-clear-group-blue-dots" + groupId, DurationInMillis.ALWAYS_EXPIRED, null);

        ContentValues cv = new ContentValues();
        // Every photo in the group is reset locally to the default read status right away, without
        // waiting for the server.
        cv.put("photo_read_status", PritatixContract.Photos.PHOTO_READ_STATUS_DEFAULT);
        getContentResolver().update(PritatixContract.Groups.buildPhotosDirUri(groupId), cv, null, null);
    }

    private void showMuteGroupDialog() {
        if (groupInfoResult != null) {
            DialogFragment newFragment;
            // The group counts as muted when it has a positive due date and notifications are off.
            // That is the same test the group-info listener uses to set the adapter, so the dialog
            // shown matches the displayed state.
            if (groupInfoResult.getGroup().getDueDate() > 0 && !groupInfoResult.getGroup().isNotification()) {
                newFragment = new UnmuteDialogFragment();
            }
            else {
                newFragment = new MuteDialogFragment();
            }
            newFragment.show(getSupportFragmentManager(), "MuteDialogFragment");
        }
    }

    private void leaveGroup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_leave_album_title)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Leaving is a removal of the signed-in user by id, and
                        // DeletePeopleRequestListener recognises that id and closes the group
                        // locally.
                        deleteUser(String.valueOf(AppUtils.getUserId(GroupDetailActivity.this)), null, null);
                        FlurryAgent.logEvent("User_LeftGroup");
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void deleteUser(String userId, String userEmail, String userPhone) {
        // The caller fills either userId or the e-mail and phone pair, and the rest stay null.
        DeletePeopleRequest requestObj = new DeletePeopleRequest(Groups.getGroupId(groupUri), userId, userPhone, userEmail);
        showProgress();
        getSpiceManager().execute(requestObj, "pritatix-delete-user", DurationInMillis.ALWAYS_EXPIRED, new DeletePeopleRequestListener(this));
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super keeps the observer from firing into a destroyed activity.
        getContentResolver().unregisterContentObserver(observer);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code is accepted as long as the add-people screen returned a data intent.
        if(requestCode == REQUEST_CODE_ADD_PEOPLE) {
            if(data != null) {
                sendAddPeopleRequests(data, null);
                FlurryAgent.logEvent("Group_AddedUser");
            }
        }
    }

    private void sendAddPeopleRequests(Intent data, String forcePemCode) {
        // The returned intent may carry three independent lists, registered user ids, raw phone
        // numbers and e-mails, and each non-empty list sends its own requests.
        ArrayList<String> users = data.getStringArrayListExtra("users");
        ArrayList<String> rawPhones = data.getStringArrayListExtra("raw_phones");

        if(users != null && users.size() > 0) {
            showProgress();
            // One request goes out per selected user id, each under its own cache key "pritatix-"
            // plus the id.
            for(String userId : users) {
                AddPeopleRequest requestObj = new AddPeopleRequest(Groups.getGroupId(groupUri), userId, null, null, null, forcePemCode);
                getSpiceManager().execute(requestObj, "pritatix-" + userId, DurationInMillis.ALWAYS_EXPIRED, new AddPeopleRequestListener());
            }
        }
        if(rawPhones != null && rawPhones.size() > 0){
            showProgress();
            for(String phone : rawPhones){
                // The sanitized number, built with the device's country code, goes in the phone
                // slot, and the phone exactly as typed is sent next to it.
                AddPeopleRequest requestObj = new AddPeopleRequest(Groups.getGroupId(groupUri), null,
                        PhoneUtils.sanitize(phone, PhoneUtils.getCountryCode(this)), phone, null, forcePemCode);
                getSpiceManager().execute(requestObj, "pritatix-" + phone, DurationInMillis.ALWAYS_EXPIRED, new AddPeopleRequestListener());
            }
        }
        ArrayList<String> emails = data.getStringArrayListExtra("emails");
        if(emails != null && emails.size() > 0){
            showProgress();
            for(String email : emails){
                AddPeopleRequest requestObj = new AddPeopleRequest(Groups.getGroupId(groupUri), null, null, null, email, forcePemCode);
                // Every reply is handled by a new AddPeopleRequestListener, which writes the
                // confirmed membership locally and requests a sync.
                getSpiceManager().execute(requestObj, "pritatix-" + email, DurationInMillis.ALWAYS_EXPIRED, new AddPeopleRequestListener());
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(getString(R.string.action));
        String[] menuItems = new String[]{getString(R.string.remove_user), getString(R.string.cancel)};
        for (int i = 0; i < menuItems.length; i++) {
            // Each item's id equals its index, so item 0 is remove and item 1 is cancel, which
            // onContextItemSelected relies on.
            menu.add(Menu.NONE, i, i, menuItems[i]);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info's position and id point at the long-pressed row of the list.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case 0: {
                // The adapter item at that position is the member cursor moved to the long-pressed
                // row.
                Cursor cursor = (Cursor) adapter.getItem(info.position);
                boolean registration = false;
                if (cursor != null) {
                    registration = (cursor.getInt(GroupDetailAdapter.GroupUsersQuery.REGISTERED) == 1);
                }
                if (registration) {
                    // Registered members are removed by the adapter's row id. Unregistered ones
                    // are removed by their email and phone.
                    long userId = info.id;
                    deleteUser(String.valueOf(userId), null, null);
                }
                else {
                    String email = cursor.getString(GroupDetailAdapter.GroupUsersQuery.EMAIL);
                    String phone = cursor.getString(GroupDetailAdapter.GroupUsersQuery.PHONE);
                    deleteUser(null, email, phone);
                }
                FlurryAgent.logEvent("Group_DeletedUser");
                break;
            }
            // Item 1 (cancel) lands here and just closes the menu. The method returns true for
            // every item.
            default: {
                //do nothing
            }
        }
        return true;
    }

    @Override
    public void onMuteOptionSelect(DialogFragment dialog, int muteOption) {
        // Due dates are in epoch seconds. With currentTimeMillis() at 5,000,000, option 0 gives
        // 5,000 + 28,800 = 33,800. An option other than 0, 1 or 2 leaves -1, and nothing is sent.
        long dueDate = -1;
        if (muteOption == 0) { //8 hours 28800
            dueDate = (System.currentTimeMillis() / 1000) + 28800;
        }
        else if (muteOption == 1) { //1 day    86400
            dueDate = (System.currentTimeMillis() / 1000) + 86400;
        }
        else if (muteOption == 2) { //1 week   604800
            dueDate = (System.currentTimeMillis() / 1000) + 604800;
        }
        if (dueDate > 0) {
            MuteGroupRequest requestObj = new MuteGroupRequest(Groups.getGroupId(groupUri), dueDate);
            getSpiceManager().execute(requestObj, "pritatix-mute-group", DurationInMillis.ALWAYS_EXPIRED, null);
            // The adapter is updated before any reply. The request has no listener, so a failure
            // is not reflected back.
            adapter.setDueDate(dueDate); //This is to show mute has been updated in the view.
            if (groupInfoResult != null) {
                // The cached group is changed to match, so the next tap on the mute row opens the
                // unmute dialog.
                groupInfoResult.getGroup().setDueDate(dueDate);
                groupInfoResult.getGroup().setNotification(false);
            }
        }
    }

    @Override
    public void onUnmuteOptionSelect(DialogFragment dialog, int unmuteOption) {
        // Only option 0 unmutes. Due date 0 with notifications on matches the "not muted" test in
        // showMuteGroupDialog.
        if (unmuteOption == 0) {
            UnmuteGroupRequest requestObj = new UnmuteGroupRequest(Groups.getGroupId(groupUri));
            getSpiceManager().execute(requestObj, "pritatix-unmute-group", DurationInMillis.ALWAYS_EXPIRED, null);
            adapter.setDueDate(0); //This is to show unmute has been updated in the view.
            if (groupInfoResult != null) {
                groupInfoResult.getGroup().setDueDate(0);
                groupInfoResult.getGroup().setNotification(true);
            }
        }
    }

    @Override
    public void doPositiveClick(String email, String phone) {
        // The e-mail and phone arrive from the resend dialog opened in onItemClick, and the
        // request has no listener.
        ResendInvitationRequest requestObj = new ResendInvitationRequest(Groups.getGroupId(groupUri), email, phone);
        getSpiceManager().execute(requestObj, "pritatix-resend-invitation", DurationInMillis.ALWAYS_EXPIRED, null);
    }

    @Override
    public void doNegativeClick() {
        // do nothing..
    }

    /**
     * A registered user gets only a membership row. An invitee first gets a users row with an id
     * generated from the e-mail or phone number, then a membership row with registered false that
     * points at that id. Both rows go in one batch, and failures are only logged.
     */
    private void insertUserIntoGroup(AddPeopleResult result) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        String groupId = result.getGroupId();

        if(result.getUserId() != null) {
            // The membership row goes under the group's users directory with the same fields
            // loader 1 reads: registered, is_admin and active.
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Groups.buildUsersDirUri(groupId));
            builder.withValue("group_id", groupId);
            builder.withValue("user_id", result.getUserId());
            builder.withValue("registered", true);
            builder.withValue("is_admin", false);
            builder.withValue("active", true);
            batch.add(builder.build());
        }
        else {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(PritatixContract.Users.CONTENT_URI);
            builder.withValue("updated", System.currentTimeMillis());
            int userId = UserUtils.genId(result.getEmail(), result.getPhone());
            builder.withValue("user_id", userId);
            // The display name falls back to the phone number first and to the e-mail only when no
            // phone is present.
            builder.withValue("user_name", result.getPhone() != null ? result.getPhone() : result.getEmail());
            builder.withValue("user_phone", result.getPhone());
            builder.withValue("user_email", result.getEmail());
            builder.withValue("user_updated_at", System.currentTimeMillis());
            builder.withValue("user_regiser", false);
            batch.add(builder.build());

            builder = ContentProviderOperation.newInsert(Groups.buildUsersDirUri(String.valueOf(groupId)));
            builder.withValue("group_id", groupId);
            builder.withValue("user_id", userId);
            builder.withValue("registered", false);
            builder.withValue("is_admin", false);
            builder.withValue("active", true);
            batch.add(builder.build());
        }
        try {
            // Both inserts of an invitee travel in one applyBatch call under the "com.pritatix"
            // authority, which the URIs used here belong to.
            getContentResolver().applyBatch("com.pritatix", batch);
        }
        catch(RemoteException e) {
            Log.e(TAG, "Cannot insert group user record", e);
        }
        catch(OperationApplicationException e) {
            Log.e(TAG, "Cannot insert group user record", e);
        }
    }

    /**
     * Extends the project listener so the superclass success handling runs before the result is
     * inspected.
     */
    private class GroupInfoRequestListener extends PritaTixRequestListener<GroupInfoResult> {

        public GroupInfoRequestListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {

        }

        @Override
        public void onRequestSuccess(GroupInfoResult groupInfoResult) {
            super.onRequestSuccess(groupInfoResult);

            if (groupInfoResult.isSuccess()) {
                // The result is kept for the mute and unmute handlers, which edit its group in
                // place.
                GroupDetailActivity.this.groupInfoResult = groupInfoResult;
                Group group = groupInfoResult.getGroup();
                if (group.getDueDate() > 0 && !group.isNotification()) {
                    adapter.setDueDate(group.getDueDate());
                }
                else {
                    adapter.setDueDate(0); //default 0 means not "Muted"
                }
            }
        }
    }

    /**
     * Implements the plain RoboSpice listener, so all handling, including hiding progress, happens
     * here.
     */
    public final class AddPeopleRequestListener implements RequestListener<AddPeopleResult> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            hideProgress();
            // A missing network is reported with its own message, and every other failure cause
            // gets the generic server error.
            if(spiceException.getCause() instanceof NoNetworkException) {
                makeCrouton(getString(R.string.no_internet_connection), PritaTixCroutonStyle.ALERT);
            }
            else {
                makeCrouton(getString(R.string.server_error), PritaTixCroutonStyle.ALERT);
            }
        }

        @Override
        public void onRequestSuccess(AddPeopleResult addPeopleResult) {
            hideProgress();
            // Only a successful reply is written to the content provider. A failed reply shows the
            // server's own message, or the generic error when the reply is null.
            if (addPeopleResult != null && addPeopleResult.isSuccess()) {
                insertUserIntoGroup(addPeopleResult);
                // The manual sync follows the local insert so server-side details can replace the
                // locally built rows.
                EventSyncHelper.requestManualSync(PritaTix.get(GroupDetailActivity.this).getAccount());
            }
            else {
                makeCrouton(addPeopleResult != null ? addPeopleResult.getMessage() : getString(R.string.server_error), PritaTixCroutonStyle.ALERT);
            }
        }
    }

    public final class DeletePeopleRequestListener extends PritaTixRequestListener<DeletePeopleResult> {

        public DeletePeopleRequestListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            hideProgress();
            if(spiceException.getCause() instanceof NoNetworkException) {
                makeCrouton(getString(R.string.no_internet_connection), PritaTixCroutonStyle.ALERT);
            }
            else {
                makeCrouton(getString(R.string.server_error), PritaTixCroutonStyle.ALERT);
            }
        }

        @Override
        public void onRequestSuccess(DeletePeopleResult deletePeopleresult) {
            super.onRequestSuccess(deletePeopleresult);

            hideProgress();
            Context context = GroupDetailActivity.this;
            // A null reply is treated as success: nothing is changed locally, but a sync is still
            // requested.
            if (deletePeopleresult == null || deletePeopleresult.isSuccess()) {
                if (deletePeopleresult != null && deletePeopleresult.getUserId() != null) {
                    // The removed user is the signed-in user, so this was a leave. The local group
                    // row is deleted and the user is returned to the main screen.
                    if (deletePeopleresult.getUserId().equals(String.valueOf(AppUtils.getUserId(context)))) {
                        // Sharing is switched off only when the group being left is the selected
                        // group, which is then cleared.
                        if(deletePeopleresult.getGroupId().equals(GroupUtils.getSelectedGroup(context))){
                            GroupUtils.setSelectedGroup(context, null);
                            AppUtils.setEnableSharing(context, false);
                        }
                        GroupDetailActivity.this.getContentResolver().delete(Groups.buildGroupUri(deletePeopleresult.getGroupId()), null, null);

                        Intent intent = new Intent(GroupDetailActivity.this, MainActivity.class);
                        // CLEAR_TOP with SINGLE_TOP reuses an existing main screen and drops this
                        // activity from the back stack above it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    } else {
                        ContentValues cv = new ContentValues();
                        // Another member is marked inactive instead of deleted, and loader 1's
                        // active=1 filter then drops them from the list.
                        cv.put("active", false);
                        GroupDetailActivity.this.getContentResolver().update(
                                Groups.buildUsersDirUri(deletePeopleresult.getGroupId()), cv, "user_id=?",
                                new String[] { deletePeopleresult.getUserId() });
                    }
                }
                EventSyncHelper.requestManualSync(PritaTix.get(context).getAccount());
            }
        }
    }

    public final class UpdateInfoRequestListener extends PritaTixRequestListener<ApiResult> {

        public UpdateInfoRequestListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            hideProgress();
            if(spiceException.getCause() instanceof NoNetworkException) {
                makeCrouton(getString(R.string.no_internet_connection), PritaTixCroutonStyle.ALERT);
            }
            else {
                makeCrouton(getString(R.string.server_error), PritaTixCroutonStyle.ALERT);
            }
        }

        @Override
        public void onRequestSuccess(ApiResult result) {
            super.onRequestSuccess(result);
            hideProgress();
            // A null reply counts as success here too. The rename was already shown in updateData,
            // so only a sync is requested.
            if (result == null || result.isSuccess()) {
                EventSyncHelper.requestManualSync(PritaTix.get(GroupDetailActivity.this).getAccount()); //resync data
            }
        }
    }
}
