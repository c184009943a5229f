/*
 * An ApiResult that also carries the PendingUploadProfilePic, which UpdateUserRequest sets after
 * the call returns.
 */
package com.pritatix.network;

import com.pritatix.model.networkResult.ApiResult;

public class UpdateUserResult extends ApiResult{

    public void setPendingProfilePic(PendingUploadProfilePic pendingProfilePic) {
        this.pendingProfilePic = pendingProfilePic;
    }

    private PendingUploadProfilePic pendingProfilePic;

    public PendingUploadProfilePic getPendingProfilePic(){
        return pendingProfilePic;
    }

}
