/*
 * Carries no data; its empty public constructor yields a type-only signal.
 */
package com.pritatix.event;

/**
 * 完成同步图片数据
 */

public class CompleteSyncGroupAllPhotosEvent {
    public CompleteSyncGroupAllPhotosEvent() {
        
    }
}
