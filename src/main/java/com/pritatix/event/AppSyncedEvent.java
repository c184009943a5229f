/*
 * Holds no fields or methods; an instance carries meaning only through its type.
 */
package com.pritatix.event;

/**
 * 通知App完成了同步操作
 */

public class AppSyncedEvent {
        ;
}
