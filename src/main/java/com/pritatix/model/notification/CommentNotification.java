/*
 * Builds a comment notification's text by replacing %name% in the message with the contact name.
 * When addGroupName is true, the replacement is the name, then " @ ", then the group name. Both
 * lookups get this notification's fallback names.
 */
package com.pritatix.model.notification;

import android.content.ContentResolver;

public class CommentNotification extends PritaTixNotification {

    @Override
    public String getMessage(ContentResolver cr, boolean addGroupName) {
        String msg = message;

        String groupName = getGroupName(cr, groupId, fallbackGroupName);
        String userName = getContactName(cr, userId, fallbackUserName);

        if (!addGroupName) {
            msg = msg.replace("%name%", userName);
        } else {
            msg = msg.replace("%name%", userName + " @ " + groupName);
        }

        return msg;
    }
}
