/*
 * Immutable value object that GalleryLoader builds from the first, newest row it sees for a
 * bucket, plus that bucket's image count.
 */
package com.pritatix.model;

/**
 * A device image bucket (album), shown by its newest image.
 */
public class GalleryItem {

    /**
     * The media store bucket id, kept as text.
     */
    private final String id;
    /**
     * The _id of the bucket's newest image; rotation holds that image's orientation column value.
     */
    private final long imageId;
    private final int rotation;
    private final String displayName;
    private final int count;

    public GalleryItem(String id, long imageId, int rotation, String displayName, int count) {
        this.id = id;
        this.imageId = imageId;
        this.rotation = rotation;
        this.displayName = displayName;
        this.count = count;
    }

    public String getId() {
        return id;
    }

    public long getImageId() {
        return imageId;
    }

    public int getRotation() {
        return rotation;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getCount() {
        return count;
    }
}
