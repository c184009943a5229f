/*
 * Contains no state; the empty constructor only creates an instance of this type.
 */
package com.pritatix.event;

/**
 * 开始同步图片数据
 */
public class StartSyncGroupAllPhotosEvent {
    public StartSyncGroupAllPhotosEvent() {
      
    }
}
