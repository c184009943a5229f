/*
 * Shows thumbnails from entries of the form url;width;height, sizing each image view to the
 * width-to-height ratio and loading the url through the shared ImageLoader. setItem copies the new
 * array and redraws only when isDifferent reports a change, and isNeedUpdateImages lets the caller
 * read that result afterwards.
 */
package com.pritatix.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pritatix.R;
import com.pritatix.view.KeepAspectImageView;

import java.util.ArrayList;
import java.util.Arrays;

public class GroupThumbnailAdapter extends ArrayAdapter<String> {
    private final Context context;
    /**
     * Result of the latest setItem comparison; it stays false after a setItem that changed
     * nothing.
     */
    private boolean needUpdateImages;
    private ArrayList<String> photos;
    private final ImageLoader imageLoader;

    public GroupThumbnailAdapter(Context context) {
        super(context, R.layout.list_item_thumb);
        this.context = context;
        this.imageLoader = ImageLoader.getInstance();
    }

    public void setItem(String[] photos) {
        needUpdateImages = isDifferent(this.photos, photos);
        if (photos != null) {
            this.photos = new ArrayList<String>(Arrays.asList(photos));
        } else {
            this.photos = null;
        }
        if (needUpdateImages) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns false only when both lists are non-null, the same size and equal element by element;
     * two empty arrays still return true because the loop never runs.
     */
    private boolean isDifferent(ArrayList<String> originalImages, String[] newPhotos) {
        boolean result = true;
        if (originalImages != null && newPhotos != null) {
            ArrayList<String> newImages = new ArrayList<String>(Arrays.asList(newPhotos));
            if (newImages.size() == originalImages.size()) {
                for (int i = 0; i < newImages.size(); i++) {
                    if (!newImages.get(i).equals(originalImages.get(i))) {
                        result = true;
                        break;
                    } else {
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid shows nothing.
        return photos != null ? photos.size() : 0;
    }

    @Override
    public String getItem(int position) {
        return photos.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        KeepAspectImageView view = (KeepAspectImageView) convertView;
        if (view == null) {
            view = (KeepAspectImageView) LayoutInflater.from(getContext()).inflate(
                    R.layout.list_item_thumb, parent, false);
        }

        String urlPlusSize = getItem(position);

        if (!TextUtils.isEmpty(urlPlusSize)) {
            // Example: "a.jpg;400;300" gives url a.jpg and aspect ratio 400/300 = 1.333; if either
            // number fails to parse, the ratio stays 1.
            String[] split = urlPlusSize.split(";");
            String url = split[0];
            float aspectRatio = 1;
            try {
                aspectRatio = Float.valueOf(split[1]) / Float.valueOf(split[2]);
            } catch (NumberFormatException e) {
                // Ignore
            }
            view.setAspectRatio(aspectRatio);

            if (url != null) {
                // Image request
                String imageUrl = url;
                // Any url not starting with http is loaded as a local file path.
                if (!url.startsWith("http") && !url.startsWith("https")) {
                    imageUrl = "file://" + url;
                }
                imageLoader.displayImage(imageUrl, view);
            }
        }

        return view;
    }

    public boolean isNeedUpdateImages() {
        return needUpdateImages;
    }
}
