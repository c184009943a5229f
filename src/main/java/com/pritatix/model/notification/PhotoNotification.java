/*
 * Fills a photo notification's template in four steps: %count% and %plural% from count, then
 * %name% from the user and optional group name, then the phone-or-email name placeholder through
 * replaceMessage. Equality here also requires the same type, on top of the class, group and user
 * checks.
 */
package com.pritatix.model.notification;

import android.content.ContentResolver;

public class PhotoNotification extends PritaTixNotification {

    @Override
    public String getMessage(ContentResolver cr, boolean addGroupName) {
        String msg = message;
        msg = msg.replace("%count%", String.valueOf(count));
        // A count of 3 gives "3" and "s"; a count of 1, 0 or below leaves %plural% empty.
        if (count > 1) {
            msg = msg.replace("%plural%", "s");
        } else {
            msg = msg.replace("%plural%", "");
        }

        String groupName = getGroupName(cr, groupId, fallbackGroupName);
        String userName = getContactName(cr, userId, fallbackUserName);

        if (!addGroupName) {
            msg = msg.replace("%name%", userName);
        } else {
            msg = msg.replace("%name%", userName + " @ " + groupName);
        }

        // Runs after %name% is filled, so only the phone-or-email placeholder is left for this
        // step.
        msg = replaceMessage(cr, msg);

        return msg;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PhotoNotification) {
            PhotoNotification other = (PhotoNotification) obj;
            if (this.getClass() == other.getClass()) {
                // groupId, userId and type on this object must be non-null, or the equals calls
                // throw NullPointerException.
                if (this.groupId.equals(other.groupId) && this.userId.equals(other.userId)
                        && this.type.equals(other.type)) {
                    return true;
                }
            }
        }
        return false;
    }
}
