/*
 * Base for notification models whose public fields are filled in by the caller. Subclasses turn
 * the message template into display text through getMessage. They use the helpers here to look up
 * group names in the Groups content provider and user names in contacts, each falling back to the
 * stored fallback names. Two notifications are equal when they are the exact same class with equal
 * groupId and userId.
 */
package com.pritatix.model.notification;

import android.content.ContentResolver;
import android.database.Cursor;

import com.pritatix.provider.PritatixContract;
import com.pritatix.utils.ContactUtils;

public abstract class PritaTixNotification {

    public String fallbackUserName;
    public String fallbackGroupName;

    public long timestamp;
    public String message;
    public String type;
    public String landOn;
    public String userId;
    public String userEmail;
    public String userPhoneNo;
    public String groupId;
    public int id;
    /**
     * Starts at 1, so a notification counts one item until count is set.
     */
    public int count = 1;
    public String photoId;
    public boolean launchCamera;

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PritaTixNotification) {
            PritaTixNotification other = (PritaTixNotification) obj;
            // Comparing getClass values means a CommentNotification never equals a
            // PhotoNotification, even with the same group and user.
            if (this.getClass() == other.getClass()) {
                if (this.groupId.equals(other.groupId) && this.userId.equals(other.userId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public abstract String getMessage(ContentResolver cr, boolean addGroupName);

    /**
     * Reads only the group_name column and returns the first row's value, or the fallback when the
     * query finds no row. The cursor is closed on both paths.
     */
    protected String getGroupName(ContentResolver cr, String groupId, String fallbackGroupName) {
        String result = fallbackGroupName;
        Cursor c = cr.query(PritatixContract.Groups.buildGroupUri(groupId),
                new String[]{"group_name"}, null, null, null);
        if (c.moveToFirst()) {
            result = c.getString(0);
        }
        c.close();
        return result;
    }

    public String getGroupName(ContentResolver cr) {
        return getGroupName(cr, groupId, fallbackGroupName);
    }

    protected String getContactName(ContentResolver cr, String id, String fallbackUserName) {
        return ContactUtils.getContactName(cr, id, fallbackUserName);
    }

    /**
     * Fills %user_name_by_phone_no_and_email%, and each lookup falls back to fallbackUserName when
     * it returns null. The phone name is applied first and uses up the placeholder. So the email
     * name shows only when both the phone lookup and fallbackUserName are null.
     */
    protected String replaceMessage(ContentResolver cr, String message) {
        String userNameByPhoneNo = ContactUtils.getContactNameFromPhone(cr, userPhoneNo);
        String userNameByEmail = ContactUtils.getContactNameFromEmail(cr, userEmail);
        if (userNameByEmail == null) {
            userNameByEmail = fallbackUserName;
        }
        if (userNameByPhoneNo == null) {
            userNameByPhoneNo = fallbackUserName;
        }


        if (userNameByPhoneNo != null) {
            message = message.replace("%user_name_by_phone_no_and_email%", userNameByPhoneNo);
        }
        if (userNameByEmail != null) {
            message = message.replace("%user_name_by_phone_no_and_email%", userNameByEmail);
        }
        return message;
    }
}
