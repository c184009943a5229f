/*
 * Runs as a CursorLoader that, on the background thread and before its own query, counts the
 * current user's gallery and camera photos in one group and reads that group's type and creation
 * time. These results are kept in fields and read afterward through getType, getGroupType and
 * getGroupCreatedAt, which return null, 0 or NONE until loadInBackground has run. getType turns
 * the counts and the group type into a hint about whether the user still needs to add or take
 * photos.
 */
package com.pritatix.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import com.pritatix.provider.PritatixContract;
import com.pritatix.utils.AppUtils;

public class GroupPhotoStatCursorLoader extends CursorLoader {
	private String groupId;
	private boolean hasAddedEnough;
	private boolean hasTakenEnough;
	private String groupType;
	private long groupCreatedAt;
	
    public GroupPhotoStatCursorLoader(Context context, String groupId, Uri uri,
            String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        this.groupId = groupId;
    }
    
    @Override
    public Cursor loadInBackground() {
    	// Here "enough" means at least one matching photo, so a single gallery photo sets
    	// hasAddedEnough.
    	this.hasAddedEnough = getPhotoCount("gallery") > 0;
    	this.hasTakenEnough = getPhotoCount("camera") > 0;
    	
    	// load group info
    	this.findGroupInfo();
    	
    	return super.loadInBackground();
    }
    
    /**
     * Projects a constant "1" because only the number of matching rows is used, for example 3
     * camera photos owned by the current user in this group give 3.
     */
    private int getPhotoCount(String type) {
    	Cursor c = getContext().getContentResolver().query(
				PritatixContract.Photos.CONTENT_URI, 
				new String[] {"1"}, 
				"photo_type=? AND photo_owner_id=? AND group_id=?", 
				new String[] {type, String.valueOf(AppUtils.getUserId(getContext())), groupId}, 
				null);
		c.moveToFirst();
		int photoCount = c.getCount();
		c.close();
		return photoCount;
    }
    
    /**
     * When no group row matches, groupType keeps its earlier value, which is null on a first load,
     * and getType then returns NONE.
     */
    private String findGroupInfo() {
    	Cursor c = getContext().getContentResolver().query(
    			PritatixContract.Groups.CONTENT_URI, 
    			new String[] {"group_type",
    				"group_created_at",}, 
				"group_id=?", 
				new String[] {groupId}, 
				null);
    	
    	if (c.moveToFirst()) {
    		groupType = c.getString(0);
    		groupCreatedAt = c.getLong(1);
    	}
    	c.close();
		return groupType;
    }
    
    /**
     * Checks run in a fixed order: an unknown or unsupported type, then the two override flags,
     * then the counts. For example, added true and taken false gives NOT_TAKEN_ENOUGH, neither
     * gives NOT_ADDED_ENOUGH, and taken true with added false gives NONE.
     */
    public GroupPhotoStatCursorLoader.INFO getType(boolean showAddOnly, boolean showTakeOnly) {
    	if (notSupportedType() || groupType == null) {
    		return GroupPhotoStatCursorLoader.INFO.NONE;
    	}
    	
    	if (showAddOnly) {
    		return GroupPhotoStatCursorLoader.INFO.NOT_ADDED_ENOUGH;
    	}
    	
    	if (showTakeOnly) {
    		return GroupPhotoStatCursorLoader.INFO.NOT_TAKEN_ENOUGH;
    	}
    	
    	// priority 1 add, 2 take
    	if (!hasAddedEnough && !hasTakenEnough) {
    		return GroupPhotoStatCursorLoader.INFO.NOT_ADDED_ENOUGH;
    	}
    	
    	if (!hasTakenEnough) {
    		return GroupPhotoStatCursorLoader.INFO.NOT_TAKEN_ENOUGH;
    	}
    	
    	return GroupPhotoStatCursorLoader.INFO.NONE;
    }
    
    public GroupPhotoStatCursorLoader.INFO getType() {
    	return this.getType(false, false);
    }
    
    /**
     * A null groupType matches none of the listed names and so counts as unsupported.
     */
    private boolean notSupportedType() {
    	return !("family".equals(groupType) 
    			|| "close_friends".equals(groupType)
    			|| "couple".equals(groupType)
    			|| "event".equals(groupType)
    			|| "trip".equals(groupType)
    			|| "only_me".equals(groupType)
    			|| "custom".equals(groupType));
    }
    
    public String getGroupType() {
    	return groupType;
    }
    
    public long getGroupCreatedAt() {
    	return groupCreatedAt;
    }
    
    public enum INFO {
    	NONE, NOT_ADDED_ENOUGH, NOT_TAKEN_ENOUGH
    }

}
