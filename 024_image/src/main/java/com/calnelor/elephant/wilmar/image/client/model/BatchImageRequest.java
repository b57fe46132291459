/*
 * Request for ImageApi.deleteImage: a list of image ids plus an Integer businessType, both null
 * unless set.
 */
package com.calnelor.elephant.wilmar.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import java.util.List;

import lombok.Data;

@Data
public class BatchImageRequest extends BaseRequest {
    private List<Long> ids;
    private Integer businessType;

}
