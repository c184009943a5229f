/*
 * Holds no data; constructing one does nothing beyond creating the object.
 */
package com.pritatix.event;

/**
 * 没有网络连接的事件
 *
 */
public class NoInternetConnectionEvent {

    public NoInternetConnectionEvent() {
        ;
    }

}
