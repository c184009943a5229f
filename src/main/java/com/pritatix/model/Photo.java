/*
 * Holds one photo's data: its id, its thumbnail, cover and large image URLs, when and where it was
 * taken, its owner id, how it was taken and its size. Each field is read through a getter, and
 * nothing in the class sets any of them.
 */
package com.pritatix.model;

public class Photo {

    private String id;
    private String thumbnailUrl;
    private String coverUrl;
    private String largeUrl;
    private long dateTaken;
    private String location;
    private String date;
    private long ownerId;
    /**
     * "camera" or "gallery".
     */
    private String method;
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

    public long getDateTaken() {
        return dateTaken;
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

    public String getMethod() {
        return method;
    }

    public Size getSize() {
        return size;
    }
}
