/*
 * Shows one photo in a zoomable PhotoView, loading it from the web or from a local path with the
 * shared ImageLoader. newWithImageUrl packs the ids and the URL into the arguments. onCreateView
 * reads the ids and builds the display options, and onViewCreated starts the load, posts
 * ImageLoadedCompleteEvent when it finishes and takes the activity as tap listener. Both
 * onViewCreated and setUserVisibleHint record this photo's id on the application object while the
 * page is the visible one, so whichever runs last with the page shown sets the current photo.
 */
package com.pritatix.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pritatix.PritaTix;
import com.pritatix.R;
import com.pritatix.event.ImageLoadedCompleteEvent;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageFragment extends Fragment implements PhotoViewAttacher.OnPhotoTapListener {
	private static final String ARG_IMAGE = "com.pritatix.extra.IMAGE";
	private static final String ARG_PHOTO_ID = "com.pritatix.extra.photoid";
	private static final String ARG_ID = "com.pritatix.extra.id";
	private static final String ARG_ORIENTATION = "com.pritatix.extra.ORIENTATION";

	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;

	private PhotoView imageView;
	private OnImageClickListener listener;
	private String photoId;
	private String id;

	public interface OnImageClickListener {
		public void onImageClick();
	}

	/**
	 * The id is compared with the view tag before loading, the photoId is recorded as the current
	 * photo, and the imageUrl is the image source.
	 */
	public static ImageFragment newWithImageUrl(String id, String photoId, String imageUrl, int orientation) {
		ImageFragment f = new ImageFragment();
		Bundle args = new Bundle();
		args.putString(ARG_ID, id);
		args.putString(ARG_PHOTO_ID, photoId);
		args.putString(ARG_IMAGE, imageUrl);
		args.putInt(ARG_ORIENTATION, orientation);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_image, container, false);

		imageView = (PhotoView) view.findViewById(R.id.photo_view_image);
		imageView.setOnPhotoTapListener(this);

		// No memory cache but a disk cache, 16-bit RGB_565 bitmaps, EXIF rotation applied, and
		// integer subsampling to fit the view.
		displayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(false)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.build();

		id = getArguments().getString(ARG_ID);
		photoId = getArguments().getString(ARG_PHOTO_ID);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The pager makes the neighbouring pages too; only the page on screen is the current photo.
		if (getUserVisibleHint()) {
			((PritaTix) getActivity().getApplicationContext()).setCurrentPhotoId(photoId);
		}

		String url = getArguments().getString(ARG_IMAGE);

		if(url != null) {
			if (!url.startsWith("http") && !url.startsWith("https")) {
				url = "file://" + url;
			}

			// Loading is skipped when the view already carries this id as its tag; the tag is set
			// only after this check.
			if(!id.equals(imageView.getTag())) {
				final String finalUrl = url;
				imageLoader.displayImage(url, imageView, displayOptions, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
						PritaTix.getEventBus().post(new ImageLoadedCompleteEvent(finalUrl));
					}
				});
			}
		}

		imageView.setTag(id);

		// The activity becomes the tap listener only if it implements OnImageClickListener;
		// otherwise taps are ignored.
		if (getActivity() instanceof OnImageClickListener) {
			listener = (OnImageClickListener) getActivity();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The hint can change before the view exists; isResumed guards that case, and
		// onViewCreated then records the id instead.
		if (isVisibleToUser && isResumed()) {
			((PritaTix) getActivity().getApplicationContext()).setCurrentPhotoId(photoId);
		}
	}

	@Override
	public void onPhotoTap(View view, float x, float y) {
		if (listener != null) {
			listener.onImageClick();
		}
	}
	
}
