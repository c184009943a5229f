package com.pritatix.network;

/**
 * A profile picture to upload once the profile is saved: its file path and its source, "gallery"
 * or "camera".
 */
public class PendingUploadProfilePic {

    private final String path;
    private final String source;

    public PendingUploadProfilePic(String path, String source) {
        this.path = path;
        this.source = source;
    }

    public String getPath() {
        return path;
    }

    public String getSource() {
        return source;
    }
}
