/*
 * Read-only holder of one animated image: its id, thumbnail, cover and large URLs, creation time,
 * location, date text, owner id and Size. Nothing in the class assigns the fields.
 */
package com.pritatix.model;

public class Gif {

    private String id;
    private String thumbnailUrl;
    private String coverUrl;
    private String largeUrl;
    private long dateCreated;
    private String location;
    /**
     * Text date, kept apart from the numeric dateCreated.
     */
    private String date;
    private long ownerId;
    private Size size;

    public String getId() {
        return id;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getLargeUrl() {
        return largeUrl;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public String getLocation() {
        return location;
    }

    public String getDate() {
        return date;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public Size getSize() {
        return size;
    }
}
