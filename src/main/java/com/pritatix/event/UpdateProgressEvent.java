/*
 * One public int progress field, which is zero until a caller assigns it.
 */
package com.pritatix.event;

/**
 * 更新进度事件
 *
 */
public class UpdateProgressEvent {
    public int progress;
    
}
