/*
 * Request carrying isMore as a String rather than a boolean. Because callSuper = false, the
 * generated equals and hashCode compare isMore alone.
 */
package com.calnelor.elephant.wilmar.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@ApiModel(description = "影像流")
/**
 * 影像流
 */
@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class GetImageStreamRequest extends BaseRequest {
    private String isMore;
}
