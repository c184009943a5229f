/*
 * Carries one photo id in a public field that can be reassigned after construction.
 */
package com.pritatix.event;

/**
 * 新的图片到来事件
 *
 */
public class NewPhotoArrivedEvent {
    public String photoId;

    public NewPhotoArrivedEvent(String photoId) {
        this.photoId = photoId;
    }
}
