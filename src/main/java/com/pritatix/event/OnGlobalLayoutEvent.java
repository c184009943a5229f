/*
 * Holds one int view id set by the constructor; with no setter, getViewId always returns that
 * value.
 */
package com.pritatix.event;

/**
 * 屏幕布局监听事件
 *
 */
public class OnGlobalLayoutEvent {
    private int viewId;

    public OnGlobalLayoutEvent(int viewId) {
        this.viewId = viewId;
    }

    public int getViewId() {
        return viewId;
    }
}
