/*
 * Request that names one bill code for fetching cover images. @Data generates the accessors, and
 * NON_NULL drops a null billCode from the JSON.
 */
package com.calnelor.elephant.image.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;

import lombok.Data;

/**
 * GetCoverImageListRequest
 * 获取封面影像Request
 *
 */
@ApiModel(description = "获取封面影像Request")
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
public class GetCoverImageListRequest extends BaseRequest {

    private String billCode;
}
