/*
 * Uses the default constructor, so the public photoId field stays null until assigned.
 */
package com.pritatix.event;

/**
 * 还没有图片时事件
 *
 */
public class NoPhotoYetEvent {
    public String photoId;

}
