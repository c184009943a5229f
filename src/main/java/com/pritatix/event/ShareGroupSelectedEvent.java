/*
 * Holds nothing; the constructor does no work, so the type alone conveys meaning.
 */
package com.pritatix.event;

/**
 * 分享分组事件
 *
 */
public class ShareGroupSelectedEvent {
    public ShareGroupSelectedEvent() {
        ;
    }
}
