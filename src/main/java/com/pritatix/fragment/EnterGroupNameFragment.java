/*
 * Asks for a group or album name and hands it to the host activity through
 * EnterGroupNameFragmentListener. Pressing ENTER and the action_next menu item both go through
 * nextStep. An empty name is not passed on; an alert crouton is shown instead. The soft keyboard
 * is shown or hidden to follow the fragment's menu visibility, 150 ms after the change.
 */
package com.pritatix.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.pritatix.R;
import com.pritatix.utils.PritaTixCroutonStyle;

import java.util.UUID;

/**
 * Fragment that asks the user for the name of their group or album
 */
public class EnterGroupNameFragment extends BaseFragment implements View.OnKeyListener {
	private EnterGroupNameFragmentListener listener;
	private EditText					   nameView;
	private String                         uuid;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(
				R.layout.fragment_enter_group_name, container, false);
				
		nameView = (EditText) view.findViewById(R.id.create_album_enter_name);
		nameView.setOnKeyListener(this);
		
		setHasOptionsMenu(true);
		
		InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(nameView, 0);
        nameView.requestFocus();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Generate a fresh UUID each time the fragment resumes
		uuid = UUID.randomUUID().toString();
	}

	@Override
	public void setMenuVisibility(final boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// Only acts when the fragment is visible at the moment of the call. The posted Runnable
		// checks isVisible again after the 150 ms delay.
		if(isVisible()) {
			nameView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(isVisible()) {
						InputMethodManager inputMethodManager =
								(InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
						if(menuVisible) {
							inputMethodManager.showSoftInput(nameView, 0);
							nameView.requestFocus();
						} else {
							inputMethodManager.hideSoftInputFromWindow(nameView.getWindowToken(), 0);
						}
					}
				}
			}, 150);
		}
	}

    @Override
    public void onStart() {
        super.onStart();

        //Flurry analytic for landing on this page
        FlurryAgent.logEvent("GroupName_Landed");
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails fast with ClassCastException if the activity does not implement the listener.
			listener = (EnterGroupNameFragmentListener)activity;
		}
		catch(ClassCastException e) {
			throw new ClassCastException(activity.toString() +
					" must implement EnterGroupNameFragmentListener");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.enter_group_name_fragment_actions, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consume = false;
		switch(item.getItemId()) {
			case R.id.action_next:
				nextStep();
				consume = true;
				break;
		}
		return consume;
	}

	private void nextStep() {
		// Only an exactly empty string is rejected, so a name made only of spaces is passed on.
		if(!nameView.getText().toString().equals("")) {
			listener.onGroupNameTyped(nameView.getText().toString());
		} else {
			makeCrouton(getActivity().getString(R.string.error_create_album_empty_name), PritaTixCroutonStyle.ALERT);
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Fires once per ENTER press, on key up. Returning false also passes the event on to the
		// EditText.
		if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
			nextStep();
		}
		return false;
	}

	/**
	 * Receives the untrimmed text from the name field.
	 */
	public interface EnterGroupNameFragmentListener {
		public void onGroupNameTyped(String name);
	}
}
