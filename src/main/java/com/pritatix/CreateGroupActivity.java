/*
 * Runs the album-creation wizard on a three-page pager (album type, name, people) and, when
 * started with the add-people action, shows only the people page and hands the selection back to
 * the caller. The path is: type chosen, then name typed, then a create request; on success the
 * group is written to the local provider and the gallery picker opens. When the picker returns,
 * the people page follows, and each picked person gets an add-people request. The group page opens
 * once every response has been counted. A scanned code instead joins an existing group as a guest,
 * fetches its info and opens it. Shared fields (groupId, groupName, selectedType, the two
 * counters) carry state between these asynchronous callbacks and are kept across recreation.
 */
package com.pritatix;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.pritatix.event.CompleteSyncGroupAllPhotosEvent;
import com.pritatix.event.StartSyncGroupAllPhotosEvent;
import com.pritatix.fragment.EnterGroupNameFragment;
import com.pritatix.fragment.SelectAlbumTypeFragment;
import com.pritatix.fragment.SelectPeopleFragment;
import com.pritatix.model.Group;
import com.pritatix.model.networkResult.AddPeopleResult;
import com.pritatix.model.networkResult.CreateGroupResult;
import com.pritatix.model.networkResult.GroupInfoResult;
import com.pritatix.network.AddPeopleRequest;
import com.pritatix.network.CreateGroupRequest;
import com.pritatix.network.GroupInfoRequest;
import com.pritatix.network.PritaTixRequestListener;
import com.pritatix.provider.PritatixContract;
import com.pritatix.scanner.Scanner;
import com.pritatix.sync.ContactSyncHelper;
import com.pritatix.sync.EventSyncHelper;
import com.pritatix.sync.SyncGroupAllPhotosService;
import com.pritatix.utils.AppUtils;
import com.pritatix.utils.GroupUtils;
import com.pritatix.utils.PritaTixCroutonStyle;
import com.pritatix.utils.PhoneUtils;
import com.pritatix.utils.UserUtils;
import com.pritatix.view.PritaTixSwipeRefreshLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;

public class CreateGroupActivity extends BaseActivity implements ViewPager.OnPageChangeListener, SelectPeopleFragment.SelectPeopleFragmentListener,
        EnterGroupNameFragment.EnterGroupNameFragmentListener, SelectAlbumTypeFragment.SelectAlbumTypeFragmentListener {
    /**
     * Page count of the full wizard. For the "only_me" type the subtitle shows one step fewer,
     * because returning from the gallery skips the people page.
     */
    private static final int NUM_PAGES = 3;
    private ViewPager viewPager;
    private PritaTixSwipeRefreshLayout swipeRefreshLayout;

    private String groupName;
    private String selectedType;
    public static final String EXTRA_EXCLUDE_PEOPLE = "com.pritatix.extra.excluded_people";
    /**
     * When true, onCreate hides the Up affordance so the wizard can only be left through back
     * handling.
     */
    public static final String EXTRA_DISABLE_UP = "com.pritatix.extra.disable_up";
    /**
     * Intent action that switches the activity to a single people page whose selection is returned
     * with setResult instead of being sent to the server.
     */
    public static final String ACTION_ADD_PEOPLE = "com.pritatix.action.ADD_PEOPLE";
    /**
     * Seeds selectedType. If the extra is absent, selectedType stays null until a type is picked,
     * and isOnlyMeType is false.
     */
    public static final String EXTRA_GROUP_TYPE = "com.pritatix.extra.group_type";

    private static final int REQUEST_CODE_SCAN = 100;
    public static final int REQUEST_CODE_GALLERY = 101;

    /**
     * Created once per activity instance in onCreate, so repeating the create request after a
     * failure sends the same value. The uuid parameter of sendAddPeopleRequests shadows this
     * field.
     */
    private String uuid;

    public static final String TAG = "CreateGroupActivity";

    /**
     * Posts the delayed page moves after a type is picked. It is created with the activity, so the
     * runnables run on the main thread.
     */
    private Handler handler = new Handler();

    private static final String EXTRA_ADD_PEOPLE_COUNT = "com.pritatix.extra.add_people_count";
    private static final String EXTRA_ADD_PEOPLE_SENT = "com.pritatix.extra.add_people_sent";

    /**
     * Number of add-people responses received so far. Success and failure both count, so every
     * response counts once.
     */
    private int addPeopleRequestSent;
    /**
     * Number of add-people responses expected. When addPeopleRequestSent reaches it, the group
     * page opens.
     */
    private int addPeopleRequestCount;
    /**
     * Set either by a successful create response or by the group id in a scan-join result.
     * Add-people requests, the group page and the photo sync all read it.
     */
    private String groupId;
    /**
     * Value forwarded to launchGroup once group info arrives: 0 after a successful join, 1 when
     * the user was already a member.
     */
    private int dialogType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);
        selectedType = getIntent().getStringExtra(EXTRA_GROUP_TYPE);
        viewPager = (ViewPager) findViewById(R.id.pager);
        swipeRefreshLayout = (PritaTixSwipeRefreshLayout) findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setCanPullDown(false);
        swipeRefreshLayout.setColorScheme(R.color.group_color_scheme_green, R.color.group_color_scheme_orange, R.color.group_color_scheme_blue, R.color.group_color_scheme_purple);
        PagerAdapter pagerAdapter = new CreateGroupPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // Requests a manual contact sync for the app account each time the screen is created.
        ContactSyncHelper.requestManualSync(PritaTix.get(this).getAccount());
        if (!isAddPeopleIntent()) {
            getSupportActionBar().setTitle(R.string.create_album);
        } else {
            getSupportActionBar().setTitle(R.string.add_people);
        }

        if (getIntent().getBooleanExtra(EXTRA_DISABLE_UP, false)) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }

        // Page index 0 is shown first, and the subtitle uses one-based step numbers.
        updateStepNumber(1);
        //Generated once and sent with the create-group request
        uuid = UUID.randomUUID().toString();
    }

    /**
     * Formats the subtitle from the one-based page number and the total. For example, selecting
     * pager position 1 gives step 2 of 3, or step 2 of 2 for "only_me". In add-people mode the
     * subtitle is left unset.
     */
    private void updateStepNumber(int pageNumber) {
        if (!isAddPeopleIntent()) {
            if (isOnlyMeType()) {
                getSupportActionBar().setSubtitle(String.format(getString(R.string.create_group_step_message), pageNumber, NUM_PAGES - 1));
            } else {
                getSupportActionBar().setSubtitle(String.format(getString(R.string.create_group_step_message), pageNumber, NUM_PAGES));
            }
        }
    }

    private boolean isOnlyMeType() {
        // The constant is on the left, so a null selectedType yields false instead of throwing.
        return "only_me".equals(selectedType);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up is routed through onBackPressed, so it follows the same page-by-page rules as the
            // back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Pager positions are zero-based, and steps are shown one-based.
        updateStepNumber(position + 1);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Creates the group with only its name, uuid and type. The four member lists are sent as empty
     * JSON arrays, because people are added later by separate requests. Progress stays shown until
     * CreateGroupRequestListener hides it.
     */
    public void sendCreateGroupRequest() {
        CreateGroupRequest createGroupRequest = new CreateGroupRequest(groupName, new JSONArray(new ArrayList<String>()).toString(),
                new JSONArray(new ArrayList<String>()).toString(), new JSONArray(new ArrayList<String>()).toString(),
                new JSONArray(new ArrayList<String>()).toString(), uuid, selectedType);

        showProgress();
        getSpiceManager().execute(createGroupRequest, new CreateGroupRequestListener(this));
    }

    @Override
    public void onUserSelected(final Set<String> addedPritatixUsers, final Collection<String> addedPritatixUserPhones,
                               final Collection<String> addedPritatixUserEmails, final Collection<String> addedPhones) {
        // These bundle keys are shared with sendAddPeopleRequests. In add-people mode they are
        // also the result extras the caller reads.
        final Bundle data = new Bundle();
        data.putStringArrayList("users", new ArrayList<>(addedPritatixUsers));
        data.putStringArrayList("phones", new ArrayList<>(addedPritatixUserPhones));
        data.putStringArrayList("emails", new ArrayList<>(addedPritatixUserEmails));
        data.putStringArrayList("raw_phones", new ArrayList<>(addedPhones));

        if (!isAddPeopleIntent()) {
            // The emptiness test checks exactly the three lists that sendAddPeopleRequests counts.
            // The request path is therefore only taken with a non-zero expected count, which lets
            // the last response open the group.
            if (addedPritatixUsers.isEmpty() && addedPhones.isEmpty() && addedPritatixUserEmails.isEmpty()) { //Nobody was picked, so open the group directly
                enterGroupPage();
            } else {
                sendAddPeopleRequests(data, null);
            }
        } else {
            // In add-people mode nothing is sent from here. The caller receives all four lists and
            // decides what to do with them.
            Intent result = new Intent();
            result.putExtras(data);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    /**
     * The expected count is set before any request is executed, so a response arriving early is
     * compared against the full total. For example, with 2 user ids, 1 raw phone and 0 emails the
     * count is 3, and the third response of any outcome opens the group page.
     */
    private void sendAddPeopleRequests(Bundle data, String uuid) {
        ArrayList<String> users = data.getStringArrayList("users");
        ArrayList<String> rawPhones = data.getStringArrayList("raw_phones");
        ArrayList<String> emails = data.getStringArrayList("emails");
        // The expected response count is registered ids plus raw phone numbers plus emails. The
        // "phones" list is carried in the bundle but gets no request of its own.
        addPeopleRequestCount = users.size() + rawPhones.size() + emails.size();
        if (users.size() > 0) {
            showProgress();
            for (String s : users) {
                AddPeopleRequest addPeopleRequest = new AddPeopleRequest(groupId, s, null, null, null, uuid);
                // Each request is keyed by "pritatix-" plus the id or phone number, with a cache
                // duration of -1.
                getSpiceManager().execute(addPeopleRequest, "pritatix-" + s, DurationInMillis.ALWAYS_EXPIRED,
                        new SimpleAddPeopleRequestListener());
            }
        }
        if (rawPhones.size() > 0) {
            showProgress();
            for (String s : rawPhones) {
                // The raw number is sent twice, once normalized with the device's country code and
                // once unchanged, in separate request arguments.
                AddPeopleRequest addPeopleRequest = new AddPeopleRequest(groupId, null, PhoneUtils.sanitize(s, PhoneUtils.getCountryCode(this)), s, null, uuid);
                getSpiceManager().execute(addPeopleRequest, "pritatix-" + s, DurationInMillis.ALWAYS_EXPIRED,
                        new SimpleAddPeopleRequestListener());
            }
        }
        // Email requests are issued the same way as the two loops above. showProgress is called
        // once per email here, not once per list.
        for (String s : emails) {
            showProgress();
            getSpiceManager().execute(new AddPeopleRequest(groupId, null, null, null, s, uuid), "pritatix-" + s, DurationInMillis.ALWAYS_EXPIRED,
                    new SimpleAddPeopleRequestListener());
        }
    }

    private void moveToEnterGroupName() {
        viewPager.setCurrentItem(1);
    }

    @Override
    public void onTypeSelected(final String type) {
        // The scan choice does not change selectedType. It only opens the scanner, and the wizard
        // stays on the type page until a result comes back.
        if (getResources().getString(R.string.album_type_scan_code).equals(type)) {
            // Both branches wait the same 600 ms before acting on the choice.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(CreateGroupActivity.this, Scanner.class);
                    startActivityForResult(intent, REQUEST_CODE_SCAN);
                }
            }, 600);
        } else {
            // Stored before the delayed page move, so the type is already set when later pages and
            // the create request read it.
            selectedType = type;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    moveToEnterGroupName();
                }
            }, 600);
        }
    }

    @Override
    public void onGroupNameTyped(String groupName) {
        // The name is stored first because the create request and the later group page both read
        // the field.
        this.groupName = groupName;
        sendCreateGroupRequest();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sync events reach this activity only while it is started, between this call and the
        // matching unregister in onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The event bus dispatches to methods named onEvent by their parameter type. A completed group
     * photo sync stops the refresh indicator.
     */
    public void onEvent(CompleteSyncGroupAllPhotosEvent completeSyncGroupAllPhotosEvent) {
        swipeRefreshLayout.setRefreshing(false);
    }

    public void onEvent(StartSyncGroupAllPhotosEvent startSyncGroupAllPhotosEvent) {
        // A started group photo sync shows the refresh indicator, which cannot be pulled down by
        // hand because onCreate disables it.
        swipeRefreshLayout.setRefreshing(true);
    }

    private class CreateGroupPagerAdapter extends FragmentStatePagerAdapter {

        public CreateGroupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // In add-people mode there is one page, so every position maps to the people fragment.
            if (isAddPeopleIntent()) {
                fragment = createSelectPeopleFragment();
            } else {
                switch (position) {
                    case 0:
                        fragment = new SelectAlbumTypeFragment();
                        break;
                    case 1:
                        fragment = new EnterGroupNameFragment();
                        break;
                    // Any position other than 0 to 2 would return null, but getCount keeps the
                    // pager within that range.
                    case 2:
                        fragment = createSelectPeopleFragment();
                        break;
                }
            }
            return fragment;

        }

        @Override
        public int getCount() {
            return isAddPeopleIntent() ? 1 : NUM_PAGES;
        }

    }

    private Fragment createSelectPeopleFragment() {
        // Reads selectedType when the pager instantiates the page, so the type picked on page 0 is
        // what the people fragment receives.
        return SelectPeopleFragment.newInstance(selectedType);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A cancelled scan does nothing, and the user stays on the type page.
            case REQUEST_CODE_SCAN:
                if (resultCode == RESULT_OK) {
                    String qrMetaData = data.getStringExtra("result");
                    if (!qrMetaData.isEmpty()) {
                        // Only text after a fixed link prefix is taken as the short code. For
                        // example, with the prefix at index 0, the code is everything after the
                        // prefix's length. Text without the prefix gets the invalid-code alert.
                        int idx = qrMetaData.indexOf("https://albums.example/a/");
                        if (idx != -1) {
                            String shortCode = qrMetaData.substring(idx + "https://albums.example/a/".length());
                            long guestId = AppUtils.getUserId(this);
                            showProgress();
                            // Joins the scanned group as the current user. The short code stands
                            // in the group-id slot, and AddPeopleRequestListener reads the real
                            // group id from the response.
                            AddPeopleRequest addPeopleRequest = new AddPeopleRequest(shortCode, String.valueOf(guestId), null, null, null, null, true);
                            getSpiceManager().execute(addPeopleRequest, "pritatix-" + guestId, DurationInMillis.ALWAYS_EXPIRED, new AddPeopleRequestListener());
                        } else {
                            makeCrouton(R.string.scanner_invalid_code, PritaTixCroutonStyle.ALERT);
                        }
                    } else {
                        makeCrouton(R.string.scanner_invalid_code, PritaTixCroutonStyle.ALERT);
                    }
                }
                break;
            case REQUEST_CODE_GALLERY:
                // The result code is ignored: the people page follows, or the group for "only_me".
                if (isOnlyMeType()) {
                    enterGroupPage();
                } else {
                    viewPager.setCurrentItem(2);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // From the type page back leaves the activity, and from the name page it returns to the
        // type page. From the people page the group already exists, so back opens it instead of
        // stepping back. In add-people mode only page 0 exists, so back always exits.
        if (viewPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else if (viewPager.getCurrentItem() == 1) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        } else {
            enterGroupPage();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Both counters are restored so that responses arriving after recreation still reach the
        // final count and open the group page. The new group and its type are restored for the
        // people page and the group page that follow the gallery.
        addPeopleRequestCount = savedInstanceState.getInt(EXTRA_ADD_PEOPLE_COUNT);
        addPeopleRequestSent = savedInstanceState.getInt(EXTRA_ADD_PEOPLE_SENT);
        groupId = savedInstanceState.getString("group_id");
        groupName = savedInstanceState.getString("group_name");
        selectedType = savedInstanceState.getString("group_type");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both counters are saved so that pending add-people responses can still be counted after
        // recreation, and the new group and its type so that they are not lost with it.
        outState.putInt(EXTRA_ADD_PEOPLE_SENT, addPeopleRequestSent);
        outState.putInt(EXTRA_ADD_PEOPLE_COUNT, addPeopleRequestCount);
        outState.putString("group_id", groupId);
        outState.putString("group_name", groupName);
        outState.putString("group_type", selectedType);
    }

    /**
     * Opens the group built from the current groupId and groupName, then finishes so back does not
     * return into the wizard.
     */
    private void enterGroupPage() {
        Intent intent = GroupActivity.newIntent(groupId, groupName, true);
        startActivity(intent);
        finish();
    }

    private boolean isAddPeopleIntent() {
        return ACTION_ADD_PEOPLE.equals(getIntent().getAction());
    }

    /**
     * Handles the create response for the name page. On failure the user stays on that page with
     * an alert, so the name can be submitted again with the same uuid.
     */
    public final class CreateGroupRequestListener extends PritaTixRequestListener<CreateGroupResult> {

        public CreateGroupRequestListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            hideProgress();
            if (e.getCause() instanceof NoNetworkException) {
                makeCrouton(getString(R.string.no_internet_connection),
                        PritaTixCroutonStyle.ALERT);
            } else {
                makeCrouton(getString(R.string.server_error),
                        PritaTixCroutonStyle.ALERT);
            }
        }

        /**
         * A response whose isSuccess is false only hides progress here, and the wizard stays on
         * the name page.
         */
        @Override
        public void onRequestSuccess(CreateGroupResult createGroupResult) {
            super.onRequestSuccess(createGroupResult);
            hideProgress();
            if (createGroupResult.isSuccess()) {
                Group group = createGroupResult.getGroup();
                groupId = String.valueOf(group.getId());
                groupName = group.getName();

                //Insert group to db immediately
                ContentValues cv = new ContentValues();
                cv.put("updated", System.currentTimeMillis());
                cv.put("group_id", groupId);
                cv.put("group_name", groupName);
                cv.put("group_event_count", 0);
                cv.put("group_owner_id", group.getOwnerId());
                cv.put("group_created_at", group.getCreatedAt());
                cv.put("group_type", group.getType());
                getContentResolver().insert(PritatixContract.Groups.CONTENT_URI, cv);

                FlurryAgent.logEvent("Group_Created");
                AppUtils.setHasGroup(CreateGroupActivity.this, true);

                // Request a manual event sync
                EventSyncHelper.requestManualSync(PritaTix.get(CreateGroupActivity.this).getAccount());

                // Marks the new group as the selected one, so later screens that read this
                // preference refer to it.
                GroupUtils.setSelectedGroup(CreateGroupActivity.this, groupId);

                //update preference
                AppUtils.setEnableSharing(CreateGroupActivity.this, true);
                AppUtils.setFromSignUp(CreateGroupActivity.this, false);

                // Whatever result the picker returns, REQUEST_CODE_GALLERY then moves on.
                Intent intent = GalleryPickerActivity.newIntent(CreateGroupActivity.this, GalleryPickerActivity.EXTRA_FROM_CREATE_GROUP);

                startActivityForResult(intent, REQUEST_CODE_GALLERY);
            }
        }
    }

    /**
     * Handles the scan-join response. Unlike the wizard listeners, a failure leaves the wizard
     * entirely: it opens the main screen with a dialog-type extra and finishes.
     */
    public final class AddPeopleRequestListener implements RequestListener<AddPeopleResult> {
        @Override
        public void onRequestFailure(SpiceException e) {
            hideProgress();
            Intent intent = new Intent(CreateGroupActivity.this, MainActivity.class);
            intent.putExtra("com.pritatix.extra.pritatix_dialog_type", 2);
            startActivity(intent);
            finish();
        }

        @Override
        public void onRequestSuccess(AddPeopleResult result) {
            hideProgress();
            // On success the membership is stored locally, and with a group id the group info is
            // fetched, which then opens the group. The group photo sync starts alongside it.
            if (result != null && result.isSuccess()) {
                groupId = result.getGroupId();
                //Insert to realtime
                insertUserIntoGroup(result);

                if (groupId != null) {
                    dialogType = 0;
                    getGroupInfo();
                    startGroupAllPhotosSync();
                }

                // Request a manual event sync
                EventSyncHelper.requestManualSync(PritaTix.get(CreateGroupActivity.this).getAccount());
            } else {
                // An "already a member" reply still fetches group info and opens the group, with
                // dialog type 1 and without starting the photo sync. Any other failure only shows
                // the server's message, or a generic error when there is no result.
                if (result != null && getResources().getString(R.string.pritatix_already_member_msg_code).equals(result.getMessageCode())) {
                    groupId = result.getGroupId();
                    if (groupId != null) {
                        dialogType = 1;
                        getGroupInfo();
                    }
                } else {
                    makeCrouton(result != null ? result.getMessage() : getString(R.string.server_error), PritaTixCroutonStyle.ALERT);
                }
            }
        }
    }

    /**
     * Listener for the per-person requests sent from the people page. Each response, success or
     * failure, shows its own alert if needed and then increments the shared counter. When the
     * counter reaches the expected count, the group page opens, so one failed person never blocks
     * the others.
     */
    public final class SimpleAddPeopleRequestListener implements RequestListener<AddPeopleResult> {
        @Override
        public void onRequestFailure(SpiceException e) {
            if (e.getCause() instanceof NoNetworkException) {
                makeCrouton(getString(R.string.no_internet_connection),
                        PritaTixCroutonStyle.ALERT);
            } else {
                makeCrouton(getString(R.string.server_error),
                        PritaTixCroutonStyle.ALERT);
            }

            addPeopleRequestSent++;

            if (addPeopleRequestSent == addPeopleRequestCount) {
                hideProgress();
                enterGroupPage();
            }
        }

        @Override
        public void onRequestSuccess(AddPeopleResult result) {
            // Only a successful result is written to the provider. A failed one is still counted
            // below, so the total can be reached.
            if (result != null && result.isSuccess()) {
                //Insert to real time DB first
                insertUserIntoGroup(result);

                // Request a manual event sync
                EventSyncHelper.requestManualSync(PritaTix.get(CreateGroupActivity.this).getAccount());
            } else {
                makeCrouton(result != null ? result.getMessage() : getString(R.string.server_error), PritaTixCroutonStyle.ALERT);
            }
            addPeopleRequestSent++;

            if (addPeopleRequestSent == addPeopleRequestCount) {
                hideProgress();
                enterGroupPage();
            }
        }
    }

    /**
     * The all-photos sync for the joined group starts only when AppUtils reports the app as
     * synced.
     */
    private void startGroupAllPhotosSync() {
        if (AppUtils.isSynced(this)) {
            startService(SyncGroupAllPhotosService.newIntent(this, groupId));
        }
    }

    private void insertUserIntoGroup(AddPeopleResult result) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        // A registered user needs only the membership row. A bare phone number or email first gets a
        // local user row whose id is derived from it. The membership row reuses that same id, so
        // the two rows must be inserted in this order and share userId.
        if (result.getUserId() != null) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(PritatixContract.Groups.buildUsersDirUri(result.getGroupId()));
            builder.withValue("group_id", result.getGroupId());
            builder.withValue("user_id", result.getUserId());
            builder.withValue("registered", Boolean.TRUE);
            builder.withValue("is_admin", Boolean.FALSE);
            builder.withValue("active", Boolean.TRUE);

            batch.add(builder.build());
        } else {
            //Insert phone number or email as an unregistered user
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(PritatixContract.Users.CONTENT_URI);
            builder.withValue("updated", System.currentTimeMillis());
            int userId = UserUtils.genId(result.getEmail(), result.getPhone());
            builder.withValue("user_id", userId);
            builder.withValue("user_name", result.getPhone() != null ? result.getPhone() : result.getEmail());
            builder.withValue("user_phone", result.getPhone());
            builder.withValue("user_email", result.getEmail());
            builder.withValue("user_updated_at", System.currentTimeMillis());
            builder.withValue("user_regiser", Boolean.FALSE);

            batch.add(builder.build());

            builder = ContentProviderOperation.newInsert(PritatixContract.Groups.buildUsersDirUri(result.getGroupId()));
            builder.withValue("group_id", result.getGroupId());
            builder.withValue("user_id", userId);
            builder.withValue("registered", Boolean.FALSE);
            builder.withValue("is_admin", Boolean.FALSE);
            builder.withValue("active", Boolean.TRUE);

            batch.add(builder.build());
        }
        // Insert failures are only logged, and callers continue as if the rows were written.
        try {
            getContentResolver().applyBatch("com.pritatix", batch);
        } catch (RemoteException e) {
            Log.e(TAG, "Cannot insert group user record", e);
        } catch (OperationApplicationException e) {
            Log.e(TAG, "Cannot insert group user record", e);
        }
    }

    /**
     * Reads the groupId field, so callers set it first. Every call shares one cache key and is
     * always fetched from the network.
     */
    private void getGroupInfo() {
        GroupInfoRequest groupInfoRequest = new GroupInfoRequest(groupId);
        getSpiceManager().execute(groupInfoRequest, "pritatix-group-info", DurationInMillis.ALWAYS_EXPIRED, new GroupInfoRequestListener(this));
    }

    /**
     * Finishes the scan-join path. A successful reply supplies the group name, and the group opens
     * with the dialogType chosen by AddPeopleRequestListener. A failure leaves the user on the
     * wizard with an alert.
     */
    private class GroupInfoRequestListener extends PritaTixRequestListener<GroupInfoResult> {
        public GroupInfoRequestListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            hideProgress();
            if (e.getCause() instanceof NoNetworkException) {
                makeCrouton(getString(R.string.no_internet_connection), PritaTixCroutonStyle.ALERT);
            } else {
                makeCrouton(getString(R.string.server_error), PritaTixCroutonStyle.ALERT);
            }
        }

        @Override
        public void onRequestSuccess(GroupInfoResult groupInfoResult) {
            super.onRequestSuccess(groupInfoResult);
            hideProgress();
            if (groupInfoResult.isSuccess()) {
                Group group = groupInfoResult.getGroup();
                groupName = group.getName();
                launchGroup(groupId, groupName, dialogType);
            }
        }
    }

    /**
     * Uses the GroupActivity intent overload that takes a dialog type and -1 as its last argument,
     * then finishes so the wizard is not left behind.
     */
    private void launchGroup(String groupId, String groupName, int dialogType) {
        Intent intent = GroupActivity.newIntent(groupId, groupName, dialogType, -1);
        startActivity(intent);
        finish();
    }
}
