/*
 * Keeps the chosen PritaTix users and phone contacts while a UserCursorLoader fills a
 * sticky-header list, filtered by the search box and by excluded ids. User rows toggle straight
 * into selectedUser. Contact rows open SelectPhoneAndEmailDialogFragment, whose callbacks store
 * the chosen phone and e-mail keyed by contact id or undo the choice. Between attach and detach
 * the fragment listens on the event bus, so a finished contact sync reloads the list and removes
 * the blocking progress dialog. The next action hands the maps' values to the activity, which must
 * implement SelectPeopleFragmentListener.
 */
package com.pritatix.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pritatix.PritaTix;
import com.pritatix.R;
import com.pritatix.adapter.CreateGroupUserAdapter;
import com.pritatix.event.CompleteSyncContactEvent;
import com.pritatix.fragment.dialog.SelectPhoneAndEmailDialogFragment;
import com.pritatix.loader.UserCursorLoader;
import com.pritatix.utils.AppUtils;
import com.pritatix.utils.PhoneUtils;
import com.pritatix.view.LightProgressDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Picks PritaTix users and phone contacts for a new album. The choices go to the activity when the
 * "next" action is pressed.
 */
public class SelectPeopleFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemClickListener,
		SelectPhoneAndEmailDialogFragment.SelectPhoneAndEmailDialogFragmentListener {

	/**
	 * The group type only picks the list title; any type other than the four matched in
	 * onCreateView keeps the layout's title.
	 */
	public static Fragment newInstance(String groupType) {
		Fragment f = new SelectPeopleFragment();

		Bundle b = new Bundle();
		b.putString("group_type", groupType);
		f.setArguments(b);

		return f;
	}

	public interface SelectPeopleFragmentListener {
		/**
		 * The phone collection holds the sanitized numbers and originalPhones the numbers as
		 * picked, both keyed by the same contact ids.
		 */
		void onUserSelected(Set<String> pritatixUserIds, Collection<String> phone, Collection<String> emails, Collection<String> originalPhones);
	}

	/**
	 * Current search text; onCreateLoader reads it, so it has to be set before each restart.
	 */
	private CharSequence constraint = "";
	private SelectPeopleFragmentListener listener;
	private CreateGroupUserAdapter adapter;

	/**
	 * Ids of PritaTix user rows, as strings of the row id.
	 */
	private Set<String> selectedUser;
	/**
	 * Keyed by the positive contact id, while selectedContacts holds the negative row ids.
	 */
	private Map<String, String> selectedPhones;
	private Map<String, String> selectedEmails;
	private Map<String, String> selectedOriginalPhones;
	/**
	 * Row ids of contacts marked as added, including any whose dialog is still open.
	 */
	private Set<String> selectedContacts;

	private TextView numberOfUserView;

	private AlertDialog mProgressDialog;
	private ArrayList<String> excludedPeople;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectedUser = new HashSet<>();
		selectedPhones = new HashMap<>();
		selectedOriginalPhones = new HashMap<>();
		selectedEmails = new HashMap<>();
		selectedContacts = new HashSet<>();

		excludedPeople = getActivity().getIntent().getStringArrayListExtra("com.pritatix.extra.excluded_people");
		if(excludedPeople == null) {
			excludedPeople = new ArrayList<>();
		}
		// The current user's id is always added, so the loader is asked to leave out the signed-in
		// user along with any ids the activity passed.
		excludedPeople.add(String.valueOf(AppUtils.getUserId(getActivity())));
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.logEvent("SelectPeople_Landed");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			listener = (SelectPeopleFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement SelectPeopleFragmentListener");
		}

		// Registered here and unregistered in onDetach, so sync events arrive only while the
		// fragment is attached.
		PritaTix.getEventBus().register(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		PritaTix.getEventBus().unregister(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(
				R.layout.fragment_select_people, container, false);

		StickyListHeadersListView listView = (StickyListHeadersListView) view
				.findViewById(android.R.id.list);
		EditText searchView = (EditText) view.findViewById(R.id.search);

		// The adapter gets the same set object that clicks change.
		adapter = new CreateGroupUserAdapter(getActivity(), selectedUser);

		String type = getArguments().getString("group_type");
		TextView titleView = (TextView) view.findViewById(R.id.friend_list_title);
		if("family".equals(type)) {
			titleView.setText(R.string.friend_list_add_people_to_album_family);
		} else if("close_friends".equals(type)) {
			titleView.setText(R.string.friend_list_add_people_to_album_close_friends);
		} else if("couple".equals(type)) {
			titleView.setText(R.string.friend_list_add_people_to_album_couple);
		} else if("event".equals(type)) {
			titleView.setText(R.string.friend_list_add_people_to_album_event);
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		numberOfUserView = (TextView) view.findViewById(R.id.num_of_people);
		numberOfUserView
				.setText(getActivity()
						.getString(R.string.create_group_select_people));

		searchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				constraint = s;
				// Each keystroke stores the text first and then restarts loader 0, which is
				// rebuilt with the new constraint.
				getLoaderManager().restartLoader(0, null,
						SelectPeopleFragment.this);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		setHasOptionsMenu(true);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Until contacts have been synced, a non-cancelable progress dialog blocks the screen. It
		// is dismissed by CompleteSyncContactEvent, or with the view.
		if(!AppUtils.isSyncedContact(getActivity())) {
			// Created once and reused if the view is created again.
			if (mProgressDialog == null) {
				mProgressDialog = LightProgressDialog.create(getActivity(), getActivity().getString(R.string.loading));
			}

			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		hideProgress();
	}

	private void hideProgress() {
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Runs on the main thread after contacts sync; restarting the loader pulls in the new
	 * contacts, then the dialog is dismissed.
	 */
	public void onEventMainThread(CompleteSyncContactEvent event) {
		getLoaderManager().restartLoader(0, null, this);
		hideProgress();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader 0 starts here; later restarts come from the search box and from sync events.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new UserCursorLoader(getActivity(), excludedPeople, constraint.toString());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Each new cursor replaces the adapter's, and on reset the adapter gets null so it stops
		// using the old cursor.
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.select_people_fragment_actions, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.action_next:
			launchEnterNameFragment();
			result = true;
			break;

		default:
			break;
		}

		// Returns true only for the next action, so other items go on to the default handling.
		return result;
	}

	private void launchEnterNameFragment() {
		// Passes the maps' live value views; a contact adds to phones only if onPhoneSelected ran
		// for it, and to emails only if onEmailSelected did.
		listener.onUserSelected(selectedUser, selectedPhones.values(), selectedEmails.values(), selectedOriginalPhones.values());
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// PritaTix users and contacts share this id space. A contact's id is negated to get the
		// contact key used by the dialog.
		String sid = String.valueOf(id);

		if (adapter.isPritaTixUser(position)) {
			// A first tap adds the user and greys the button; a second tap removes the user and
			// restores it.
			if (selectedUser.contains(sid)) {
				selectedUser.remove(sid);
				view.findViewById(R.id.user_checkbox).setBackgroundResource(
						R.drawable.btn_blue_normal);
				((TextView) view.findViewById(R.id.user_checkbox)).setText(R.string.add);
			} else {
				selectedUser.add(sid);
				view.findViewById(R.id.user_checkbox).setBackgroundResource(
						R.drawable.btn_grey_normal);
				((TextView) view.findViewById(R.id.user_checkbox)).setText(R.string.added);
			}
		} else {
			if (selectedContacts.contains(sid)) {
				// Phones and e-mails are keyed by the positive contact id given to the dialog
				String contactId = String.valueOf(-1*id);
				selectedContacts.remove(sid);
				selectedPhones.remove(contactId);
				selectedOriginalPhones.remove(contactId);
				selectedEmails.remove(contactId);
				view.findViewById(R.id.user_checkbox).setBackgroundResource(
					R.drawable.btn_blue_normal);
				((TextView) view.findViewById(R.id.user_checkbox)).setText(R.string.invite);
			} else {
				// The contact is marked added and counted at once, before the dialog answers;
				// onCancelled undoes the mark.
				SelectPhoneAndEmailDialogFragment dialog = SelectPhoneAndEmailDialogFragment.newInstance(String.valueOf(-1*id));
				dialog.setListener(this);
				dialog.show(getChildFragmentManager(), "SelectPhoneAndEmailDialogFragment");
				selectedContacts.add(sid);
				view.findViewById(R.id.user_checkbox).setBackgroundResource(
						R.drawable.btn_grey_normal);
				((TextView) view.findViewById(R.id.user_checkbox)).setText(R.string.added);
			}
		}

		// Counts users plus contacts; with none selected, the prompt text comes back.
		int numberOfUser = selectedUser.size() + selectedContacts.size();
		if (numberOfUser == 0) {
			numberOfUserView
					.setText(R.string.create_group_select_people);
		} else {
			numberOfUserView.setText(getActivity().getString(
					R.string.num_people_added, numberOfUser));
		}
	}

	@Override
	public void onPhoneSelected(DialogFragment dialog, String contactId, String phone) {
		// The stored phone is sanitized with the device's country code, and the raw number is kept
		// beside it.
		selectedPhones.put(contactId, PhoneUtils.sanitize(phone, PhoneUtils.getCountryCode(getActivity())));
		selectedOriginalPhones.put(contactId, phone);
	}

	@Override
	public void onEmailSelected(DialogFragment dialog, String contactId, String email) {
		// A second pick for the same contact replaces the first.
		selectedEmails.put(contactId, email);
	}

	@Override
	public void onCancelled(DialogFragment dialog, String contactId) {
		// This rebuilds the row-id key, for example "42" becomes "-42", then redraws the list so
		// the row shows "invite" again, and the count no longer holds the contact.
		selectedContacts.remove("-" + contactId);
		adapter.notifyDataSetChanged();
		int numberOfUser = selectedUser.size() + selectedContacts.size();
		numberOfUserView.setText(numberOfUser == 0 ? getActivity().getString(R.string.create_group_select_people)
				: getActivity().getString(R.string.num_people_added, numberOfUser));
	}
}
