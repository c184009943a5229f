/*
 * Shows the comments and stars for one photo, with a text box for writing a new comment. Two
 * CursorLoaders feed a CommentAdapter: one for the people who starred the photo and one for the
 * comments that are not marked deleted. New comments and deletions are written through the
 * ContentResolver and followed by a manual sync request. After each of these writes the photo's
 * description is recomputed from its comment rows. The unsent draft is kept per photo in
 * PritaTix's key-value store between pause and resume. A ContentObserver and an
 * UploadCompletedEvent subscription reload the comment loader when the data or the photo id
 * changes.
 */
package com.pritatix.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.pritatix.PritaTix;
import com.pritatix.R;
import com.pritatix.adapter.CommentAdapter;
import com.pritatix.event.UploadCompletedEvent;
import com.pritatix.provider.PritatixContract;
import com.pritatix.sync.EventSyncHelper;
import com.pritatix.utils.AppUtils;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Displays all of the comments for an Pritatix photo and a comment textedit
 */
public class CommentFragment extends BaseListFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener {

	private static final String ARG_PHOTO	= "com.pritatix.extra.photo";
	private static final String ARG_COMMENT_ID = "com.pritatix.extra.commentId";
    private static final String ARG_POPUP = "com.pritatix.extra.popup";

    private OnCommentCloseListener mListener;

    /**
     * Photo id used by the loaders and writes; it starts null and is resolved from the database
     * while it is null or contains '-'.
     */
    private String mPhotoId;
    /**
     * Id parsed from the ARG_PHOTO URI, cached on first use.
     */
    private String mBasePhotoId;
    /**
     * True until the first comments load, so the keyboard is offered at most once per fragment
     * creation.
     */
    private boolean mInitialize;
    private String mCommentKey;
    /**
     * Comment to scroll to; it is cleared after the first comments load, whether or not it was
     * found.
     */
    private String mSelectedCommentId;
    private Handler mHandler;
    private Runnable mPendingAction;

	private EditText mMessageView;
	private CommentAdapter mAdapter;
    /**
     * Records which comment-box layout was last applied, so layout params are changed only when
     * the comment count crosses zero.
     */
    private boolean mHalved;

    // Reload the comments whenever they change
    private final ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // isAdded() guards getLoaderManager(). Only the comments loader is forced here; the
            // stars loader is not reloaded by this observer.
            if(isAdded()) {
                Loader<Cursor> loader = getLoaderManager().getLoader(CommentAdapter.CommentsQuery._TOKEN);
                if(loader != null) {
                    loader.forceLoad();
                }
            }
        }
    };

	/**
	 * Create a new instance of CommentFragment, initialized to
     * show the comment data for the specified photo
	 *
	 * @param photoBaseUri a photo base URI
	 * @param commentId the comment to scroll to, or null
	 * @param popup stored in the arguments as the popup flag
	 */
	public static Fragment newFromPhotoUri(Uri photoBaseUri, String commentId, boolean popup) {
		CommentFragment f = new CommentFragment();

		Bundle args = new Bundle();

		args.putParcelable(ARG_PHOTO, photoBaseUri);
		// The comment id is left out when null, so getString in onCreate returns null and no
		// scrolling happens.
		if(commentId != null) {
			args.putString(ARG_COMMENT_ID, commentId);
		}
		args.putBoolean(ARG_POPUP, popup);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onClick(View view) {
		// A tap on the wrapper closes the comment view and hides the keyboard. The send button
		// posts the typed text.
		switch(view.getId()) {
			case R.id.wrapper:
				mListener.onCommentClose();
				InputMethodManager imm =
                        (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mMessageView.getWindowToken(), 0);
				break;
			case R.id.send:
				sendMessage();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Saves the draft under the per-photo key, so onResume can put it back even after the view
		// is rebuilt.
		PritaTix.get(getActivity()).setKV(getmCommentKey(),
				mMessageView.getText().toString());
	}
	
	private String getmCommentKey() {
		if(mCommentKey == null) {
			// For example, a base id of 42 gives the key "comment-42".
			mCommentKey = "comment-" + getBasePhotoId();
		}
		return mCommentKey;
	}
	
	private String getBasePhotoId() {
		if(mBasePhotoId == null) {
			// Requires the fragment arguments set by newFromPhotoUri.
			Uri photoBaseUri = getArguments().getParcelable(ARG_PHOTO);
			mBasePhotoId = PritatixContract.Photos.getId(photoBaseUri);
		}
		return mBasePhotoId;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		String cacheValue = PritaTix.get(getActivity()).getKV(getmCommentKey());
		if(cacheValue != null) {
			mMessageView.setText(cacheValue);
			// Puts the cursor after the restored text so typing continues at the end.
			mMessageView.setSelection(cacheValue.length());
		}
	}

	private void sendMessage() {
		// The text is trimmed first, so input made only of whitespace sends nothing.
		String message = mMessageView.getText().toString().trim();

		if(!message.isEmpty()) {
			mPhotoId = getPhotoIdFromBaseId();

			ContentValues cv = new ContentValues();
			cv.put("comment_uuid", UUID.randomUUID().toString());
			cv.put("photo_id", mPhotoId);
			cv.put("comment_message", message);
			// The created time is stored in seconds, while "updated" on the next lines is in
			// milliseconds.
			cv.put("comment_created_at", System.currentTimeMillis() / 1000);
			cv.put("user_id", AppUtils.getUserId(getActivity()));
			cv.put("comment_uploaded", false);
			cv.put("comment_deleted", false);
			cv.put("updated", System.currentTimeMillis());

			getActivity().getContentResolver().insert(PritatixContract.Comments.CONTENT_URI, cv);

			// The row is saved locally with comment_uploaded false; the sync request is what sends
			// it.
			EventSyncHelper.requestManualSync(PritaTix.get(getActivity()).getAccount());

			mMessageView.setText("");

			// The new comment can change the photo's description, so the description is rebuilt
			// after the insert.
			updateDescription();

            //Flurry analytic for left a comment
            FlurryAgent.logEvent("Comment_Left");
		}
	}

	private void updateDescription() {
		mPhotoId = getPhotoIdFromBaseId();
		// Reads comment_message from the photo's description URI. The first row becomes
		// photo_description, or the column is set to null when there are no rows. If the cursor is
		// null, nothing is written.
		Cursor cursor = getActivity().getContentResolver().query(PritatixContract.Photos.buildDescriptionUri(mPhotoId),
				new String[] {"comment_message"}, null, null, null);

		ContentValues updateDescriptionCV = new ContentValues();

		if(cursor != null) {
			if(cursor.moveToNext()) {
				updateDescriptionCV.put("photo_description", cursor.getString(0));
			} else {
				updateDescriptionCV.putNull("photo_description");
			}
			getActivity().getContentResolver().update(PritatixContract.Photos.buildPhotoUri(mPhotoId), updateDescriptionCV, null, null);
			cursor.close();
		}
	}

	private String getPhotoIdFromBaseId() {
		// Queries the base photo URI for photo_id while the id is missing or contains '-'. The
		// first row's value is returned but not stored; callers assign it to mPhotoId. When the
		// query gives no row, the current mPhotoId, possibly null, is returned.
		if(mPhotoId == null	|| mPhotoId.contains("-")) {
			//We don't have a photoId, it's not in our arguments, so grab it from database
			Cursor photoCursor = getActivity().getContentResolver().query(PritatixContract.Photos.buildBaseUri(getBasePhotoId()),
					new String[] {"photo_id"}, null, null, null);

			if(photoCursor != null) {
				if(photoCursor.moveToNext()) {
					String photoId = photoCursor.getString(0);
					photoCursor.close();
					return photoId;
				} else {
					photoCursor.close();
				}
			}
		}

		return mPhotoId;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		ContentValues cv = new ContentValues();
		cv.put("comment_deleted", true);
		getActivity().getContentResolver().update(PritatixContract.Comments.buildBaseUri(String.valueOf(id)), cv, null, null);

		EventSyncHelper.requestManualSync(PritaTix.get(getActivity()).getAccount());

		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_comment, container, false);

        rootView.findViewById(R.id.wrapper).setOnClickListener(this);

		View sendButton = rootView.findViewById(R.id.send);
		sendButton.setOnClickListener(this);

		mMessageView = (EditText) rootView.findViewById(R.id.new_message);

		mAdapter = new CommentAdapter(getActivity());
		setListAdapter(mAdapter);

        mMessageView.requestFocus();

		return rootView;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setOnItemLongClickListener(this);
        registerForContextMenu(getListView());

        // Ignore long press on the first item
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                return position == 0;
            }
        });
    }

	private void showKeyboard() {
		// The keyboard is shown 150 ms later, after the view is laid out. getActivity() is read
		// again when the Runnable runs, and is null once the fragment has left its activity.
		if(getActivity() != null) {
			mMessageView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(getActivity() != null) {
						InputMethodManager inputMethodManager =
								(InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(mMessageView, 0);
					}
				}
			}, 150);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both loaders report to this fragment; their ids tell them apart in the callbacks.
		getLoaderManager().initLoader(StarsQuery._TOKEN, null, this);
		getLoaderManager().initLoader(CommentAdapter.CommentsQuery._TOKEN, null, this);
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Register content observer to reload the comments when they change
        activity.getContentResolver().registerContentObserver(
                PritatixContract.Comments.CONTENT_URI, true, observer);

        try {
            mListener = (OnCommentCloseListener)activity;
        }
        catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() +
                    " must implement OnCommentCloseListener");
        }
        PritaTix.getEventBus().register(this);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mInitialize is set so the first comments load may show the keyboard.
		mSelectedCommentId = getArguments().getString(ARG_COMMENT_ID);
		mBasePhotoId = getBasePhotoId();
		mHandler = new Handler();
		mInitialize = true;
	}

    @Override
    public void onDetach() {
        super.onDetach();
        // getActivity() is still set here because super.onDetach() has not cleared it yet.
        getActivity().getContentResolver().unregisterContentObserver(observer);
        PritaTix.getEventBus().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        //Flurry analytic for viewing comments
        FlurryAgent.logEvent("Comment_Viewed");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;

        // Remove header position from list
        Cursor cursor = (Cursor) mAdapter.getItem(position - 1);

        menu.setHeaderTitle("Action");
        menu.add(0, R.id.copy_comment, 0, R.string.copy_comment);
		// The owner id is compared with the current user id, so only the user's own comments get a
		// delete item.
		if(cursor.getInt(CommentAdapter.CommentsQuery.OWNER_ID) == AppUtils.getUserId(getActivity())) {
            menu.add(0, R.id.delete_comment, 0, R.string.delete_comment);
        }
        menu.add(0, R.id.cancel, 0, R.string.cancel);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case R.id.delete_comment:
                ContentValues cv = new ContentValues();
                cv.put("comment_deleted", true);
                // info.id is the long-pressed row's id; the comment is soft-deleted by setting its
                // flag, not removed.
                getActivity().getContentResolver().update(PritatixContract.Comments.buildBaseUri(String.valueOf(info.id)), cv, null, null);

                EventSyncHelper.requestManualSync(PritaTix.get(getActivity()).getAccount());

                // Deleting a comment can change the description in the same way an insert does.
                updateDescription();

                //Flurry analytic for Deleted Comment
                FlurryAgent.logEvent("Comment_Deleted");

                return true;
            case R.id.copy_comment:
                int position = info.position;

                // Remove header position from list
                Cursor cursor = (Cursor) mAdapter.getItem(position - 1);
                String comment = cursor.getString(CommentAdapter.CommentsQuery.MESSAGE);

                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Pritatix comment", comment);
                clipboard.setPrimaryClip(clip);
                return true;
            case R.id.cancel:
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle data) {
		CursorLoader loader = null;
		// Both loaders resolve the photo id first. If it is still null, null is returned and that
		// loader is not created.
		mPhotoId = getPhotoIdFromBaseId();
		if(id == StarsQuery._TOKEN) {
			if(mPhotoId != null) {
				String[] projection = StarsQuery.PROJECTION;
				loader = new CursorLoader(getActivity(), PritatixContract.Photos.buildStarUri(mPhotoId), projection,
						"stars_photos_deleted=?", new String[] {"0"}, null);
			}
		} else {
			if(mPhotoId != null) {
				String[] projection = CommentAdapter.CommentsQuery.PROJECTION;
				String selection = "comment_deleted=0";
				loader = new CursorLoader(getActivity(), PritatixContract.Photos.buildCommentUri(mPhotoId), projection, selection, null, null);
			}
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A load delivered after the fragment has left its activity is ignored.
		if(getActivity() == null) {
			return;
		}

		if(loader.getId() == StarsQuery._TOKEN) {
			ArrayList<String> names = new ArrayList<String>();

			// A redelivered cursor is already past its last row, so it is rewound first.
			cursor.moveToPosition(-1);
			while(cursor.moveToNext()) {
				String name;
				name = cursor.getString(CommentFragment.StarsQuery.USER_CONTACT_NAME);
				// The contact name is preferred; if it is null or empty, the user_name column is
				// used.
				if(name == null || name.equals("")) {
					name = cursor.getString(CommentFragment.StarsQuery.USER_NAME);
				}
				names.add(name);
			}
			mAdapter.setStarredPeople(names);
		} else {
			// With comments present, the box gets its resource margins and MATCH_PARENT height.
			// With none, the top margin is 0 and the height is 600 pixels. mHalved starts false,
			// so a first non-empty load leaves the inflated layout unchanged.
			if(cursor.getCount() > 0) {
                if(mHalved) {
                    View commentBox = getView().findViewById(R.id.comment_box);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)commentBox.getLayoutParams();
                    lp.topMargin = (int)getResources().getDimension(R.dimen.comment_box_margin);
                    lp.bottomMargin = (int)getResources().getDimension(R.dimen.comment_box_margin);
                    lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    commentBox.setLayoutParams(commentBox.getLayoutParams());
                }
                mHalved = false;
			} else {
                if(!mHalved) {
                    View commentBox = getView().findViewById(R.id.comment_box);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)commentBox.getLayoutParams();
                    lp.topMargin = 0;
                    lp.height = 600;
                    commentBox.setLayoutParams(commentBox.getLayoutParams());
                }
                mHalved = true;
            }
			// On the first comments delivery only, the keyboard is shown when there is at most one
			// row.
			if(mInitialize && cursor.getCount() <= 1) {
				showKeyboard();
			}
			mInitialize = false;
			// The cursor is scanned by scrollToSelectedComment below, after it has been handed to
			// the adapter.
			mAdapter.swapCursor(cursor);

			scrollToSelectedComment(cursor);
		}
	}

	public void onEventMainThread(UploadCompletedEvent uploadCompletedEvent) {
        // Only a '-' id matching the uploaded photo is replaced; a photo id that was never resolved
        // is left alone. Destroying before initLoader forces onCreateLoader to run again with the
        // new id; initLoader alone would reuse the old loader.
        if(mPhotoId != null && mPhotoId.contains("-") && mPhotoId.equals(uploadCompletedEvent.photoId)) {
			mPhotoId = uploadCompletedEvent.newPhotoId;

			getLoaderManager().destroyLoader(CommentAdapter.CommentsQuery._TOKEN);
			getLoaderManager().initLoader(CommentAdapter.CommentsQuery._TOKEN, null, this);
			getLoaderManager().destroyLoader(StarsQuery._TOKEN);
			getLoaderManager().initLoader(StarsQuery._TOKEN, null, this);
		}
	}

	private void scrollToSelectedComment(Cursor cursor) {
		if(mSelectedCommentId != null) {
			// The cursor is rewound because the adapter may already have moved it.
			cursor.moveToPosition(-1);
			while(cursor.moveToNext()) {
				if(mSelectedCommentId.equals(cursor.getString(CommentAdapter.CommentsQuery.COMMENT_ID))) {
					final int position = cursor.getPosition();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Adds one for the header row; the call is posted so it runs after the
							// list has taken the new cursor.
							getListView().setSelection(position + 1);
						}
					});
					break;
				}
			}
			mSelectedCommentId = null;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Called for either loader, and in both cases it clears the adapter's comment cursor.
		mAdapter.swapCursor(null);
	}

    /**
     * The host activity must implement this, or onAttach throws ClassCastException.
     */
    public interface OnCommentCloseListener {
        public void onCommentClose();
    }

    /**
     * {@link com.pritatix.fragment.CommentFragment.StarsQuery} set of columns we
     * need to determine who starred this photo
     */
    public interface StarsQuery
    {
        /**
         * Loader id for the stars query; the comments loader uses
         * CommentAdapter.CommentsQuery._TOKEN.
         */
        int _TOKEN = 5;

        String[] PROJECTION = {
                "user_id",
                "user_name",
                "user_contact_name"
        };

        int USER_ID = 0;
        int USER_NAME = 1;
        int USER_CONTACT_NAME = 2;
    }
}
