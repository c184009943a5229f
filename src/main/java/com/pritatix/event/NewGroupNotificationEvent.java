/*
 * Mutable pair of a notification and a group id, both assigned directly through public fields.
 */
package com.pritatix.event;

import com.pritatix.model.notification.PritaTixNotification;

/**
 * 新分组通知事件
 *
 */
public class NewGroupNotificationEvent {
    public PritaTixNotification notification;
    public String groupId;
}
