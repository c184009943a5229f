/*
 * Holds two photo id strings in public mutable fields: photoId first, then newPhotoId, in
 * constructor argument order.
 */
package com.pritatix.event;

/**
 * 图片上传完成事件
 *
 */
public class UploadCompletedEvent {
    public String photoId;
    public String newPhotoId;

    public UploadCompletedEvent(String photoId, String newPhotoId) {
        this.photoId = photoId;
        this.newPhotoId = newPhotoId;
    }
}
