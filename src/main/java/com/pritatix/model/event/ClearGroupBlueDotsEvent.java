/*
 * Resets the read status to the default for the photos the provider serves at a group's photos
 * URI. This clears that group's blue-dot flags with a single update operation.
 */
package com.pritatix.model.event;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.pritatix.provider.PritatixContract;

import java.util.ArrayList;

public class ClearGroupBlueDotsEvent extends Event {

    private String groupId;

    public String getGroupId() {
        return groupId;
    }

    @Override
    protected void addToDBUpdateBatch(Context context, ArrayList<ContentProviderOperation> operations) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newUpdate(PritatixContract.Groups.buildPhotosDirUri(getGroupId()));
        // No selection is given, so the update covers every row the provider maps to that URI.
        builder.withValue("photo_read_status", PritatixContract.Photos.PHOTO_READ_STATUS_DEFAULT);
        operations.add(builder.build());
    }
}
