/*
 * Stateless type with only an empty constructor, so its class is its whole content.
 */
package com.pritatix.event;

public class OnGroupPhotoCameraReopenEvent {
    public OnGroupPhotoCameraReopenEvent(){}
}
