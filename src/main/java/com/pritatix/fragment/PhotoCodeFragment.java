/*
 * Shows a QR code for the photo URL given to newInstance, sized from the screen width, and tells
 * the activity when the code should be dismissed. onAttach takes the activity as listener when it
 * implements OnDismissPhotoCodeListener, and onCreate reads the URL. onViewCreated then draws the
 * code and wires both the done button and the surrounding container to onClick.
 */
package com.pritatix.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pritatix.R;
import com.pritatix.utils.QRCodeUtils;

public class PhotoCodeFragment extends Fragment implements View.OnClickListener {
	public static final String ARG_PHOTO_URL = "com.pritatix.extra.photo_url";
	private static final int IMAGE_PADDING = 160;
	private static final double IMAGE_DEFAULT_RATIO = 0.7;
	private OnDismissPhotoCodeListener mListener;
	private String photoUrl;

	public static Fragment newInstance(String photoUrl) {
		PhotoCodeFragment f = new PhotoCodeFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PHOTO_URL, photoUrl);
		f.setArguments(args);
		return f;
	}
	
	public interface OnDismissPhotoCodeListener {
		public void onDismissPhotoCode();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		if (activity instanceof OnDismissPhotoCodeListener) {
			mListener = (OnDismissPhotoCodeListener) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		photoUrl = getArguments().getString(ARG_PHOTO_URL);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_photo_code, container, false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);

		// The code is never wider than the default ratio of the screen width
		int imageSize = point.x - IMAGE_PADDING * 2;
		// Keeps the smaller of width minus twice the padding and 70% of width: 1080 px gives 760
		// against 756, so 756; 720 px gives 400 against 504, so 400.
		if(!(imageSize < (point.x * IMAGE_DEFAULT_RATIO))) {
			imageSize = (int) (point.x * IMAGE_DEFAULT_RATIO);
		}
		
		Bitmap qrBitmap = QRCodeUtils.generateBitmapFromRawData(photoUrl, imageSize, 5);

		// If no bitmap comes back, neither click listener is set, so taps on the screen do not
		// dismiss it.
		if (qrBitmap != null) {
			ImageView qrView = (ImageView) view.findViewById(R.id.photo_code);

			view.findViewById(R.id.done).setOnClickListener(this);
			view.findViewById(R.id.container).setOnClickListener(this);

			qrView.setImageBitmap(qrBitmap);
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// The dismissal callback fires on every detach, not only on clicks, when the activity
		// listens for it.
		if (mListener != null) {
			mListener.onDismissPhotoCode();
		}
	}

	/**
	 * Clicks on the done button and on the container both end here and send the same dismissal.
	 */
	@Override
	public void onClick(View v) {
		if (mListener != null) {
			mListener.onDismissPhotoCode();
		}
	}
}
