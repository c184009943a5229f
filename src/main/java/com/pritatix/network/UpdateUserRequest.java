/*
 * Updates the user's profile with a multipart upload of a photo file, its source, name, email and
 * notification setting. The PendingUploadProfilePic is never sent; it is attached to the result so
 * the listener gets it back with the reply.
 */
package com.pritatix.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public class UpdateUserRequest extends RetrofitSpiceRequest<UpdateUserResult, PritaTixService> {
    private final TypedFile photo;
    private final TypedString photoSource;
    private final TypedString name;
    private final TypedString email;
    private final TypedString notification;
    private PendingUploadProfilePic profilePic;
    public UpdateUserRequest(TypedFile photo,
                             TypedString photoSource,
                             TypedString name,
                             TypedString email,
                             TypedString notification,
                             PendingUploadProfilePic profilePic){
        super(UpdateUserResult.class, PritaTixService.class);
        this.photo = photo;
        this.photoSource = photoSource;
        this.name = name;
        this.email = email;
        this.notification = notification;
        this.profilePic = profilePic;
    }

    @Override
    public UpdateUserResult loadDataFromNetwork() {
        UpdateUserResult result =  getService().updateUser(photo, photoSource, name, email, notification);
        // This is done inside loadDataFromNetwork, before the result is handed to the listener, so
        // the listener can match the reply to the picture that was uploaded.
        result.setPendingProfilePic(profilePic);
        return result;
    }

}
