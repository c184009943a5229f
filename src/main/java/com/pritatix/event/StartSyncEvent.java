/*
 * Field-less class; every instance is alike, since nothing is stored beyond the type.
 */
package com.pritatix.event;

/**
 * 开始同步事件
 *
 */
public class StartSyncEvent {
    public StartSyncEvent() {
    }
}
