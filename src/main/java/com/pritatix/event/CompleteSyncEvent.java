/*
 * Has no state; the explicit no-argument constructor is its only member.
 */
package com.pritatix.event;

/**
 * 完成同步事件
 */
public class CompleteSyncEvent {
   

    public CompleteSyncEvent() {}

}
