/*
 * Immutable wrapper for one URL string, fixed at construction and exposed by getUrl.
 */
package com.pritatix.event;

/**
 * 图片加载完成事件
 */
public class ImageLoadedCompleteEvent {

    private final String url;

    public ImageLoadedCompleteEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

}
