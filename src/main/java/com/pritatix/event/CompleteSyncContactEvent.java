package com.pritatix.event;

/**
 * 完成 同步联系人事件
 *
 */
public class CompleteSyncContactEvent {
}
