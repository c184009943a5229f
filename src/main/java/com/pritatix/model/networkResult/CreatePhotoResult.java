/*
 * API result carrying one Photo alongside the base status fields.
 */
package com.pritatix.model.networkResult;

import com.pritatix.model.Photo;

public class CreatePhotoResult extends ApiResult {

    private Photo photo;

    public Photo getPhoto() {
        return photo;
    }
}
