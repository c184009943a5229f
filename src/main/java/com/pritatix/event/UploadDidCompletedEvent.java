/*
 * Carries a single photo id string, passed to the constructor and held in a public field.
 */
package com.pritatix.event;

/**
 * 图片上传完成类
 *
 */
public class UploadDidCompletedEvent {
    public String photoId;

    public UploadDidCompletedEvent(String photoId) {
        this.photoId = photoId;
    }
}
