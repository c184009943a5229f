/*
 * Stores nothing; only a no-argument constructor is declared, so the type carries the meaning.
 */
package com.pritatix.event;

/** 更新当前分组事件
 *
 */
public class UpdateSelectedGroupEvent {

    public UpdateSelectedGroupEvent() {}
}
