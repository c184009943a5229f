package com.pritatix.imagechooser.api;

/**
 * An image picked from the gallery or taken with the camera, as a local thumbnail file.
 */
public class ChosenImage {

    private final String fileThumbnail;

    public ChosenImage(String fileThumbnail) {
        this.fileThumbnail = fileThumbnail;
    }

    public String getFileThumbnail() {
        return fileThumbnail;
    }
}
