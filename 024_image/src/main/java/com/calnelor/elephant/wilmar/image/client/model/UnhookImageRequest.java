/*
 * Carries a bill code and a list of image ids on top of the base request fields, with accessors
 * generated by @Data.
 */
package com.calnelor.elephant.wilmar.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import java.util.List;

import lombok.Data;

@Data
public class UnhookImageRequest extends BaseRequest {
    private String billCode;
    private List<Long> imageIds;

}
