/*
 * Upload request that extends InsertBillImageRequest with an optional image id, absent from its
 * state until set.
 */
package com.calnelor.elephant.image.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SourceFileUploadRequest extends InsertBillImageRequest {
    @JsonProperty("imageId")
    private Long imageId = null;

    public Long getImageId() {
        return imageId;
    }

    public void setImageId(Long imageId) {
        this.imageId = imageId;
    }

}
