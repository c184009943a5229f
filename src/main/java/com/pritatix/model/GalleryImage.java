/*
 * Immutable value object: the constructor sets each field once, with no checks, and callers read
 * the public final fields directly.
 */
package com.pritatix.model;

/**
 * A device image picked in the gallery.
 */
public class GalleryImage {

    public final long id;
    public final String filePath;
    public final long dateTaken;
    public final int rotation;
    public final int width;
    public final int height;

    public GalleryImage(long id, String filePath, long dateTaken, int rotation, int width, int height) {
        this.id = id;
        this.filePath = filePath;
        this.dateTaken = dateTaken;
        this.rotation = rotation;
        this.width = width;
        this.height = height;
    }
}
