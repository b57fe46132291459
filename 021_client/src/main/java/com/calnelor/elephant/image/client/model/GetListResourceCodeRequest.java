/*
 * Request carrying a page code and bill data status to look up a bill list's resource code;
 * equality covers only these fields.
 */
package com.calnelor.elephant.image.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@ApiModel(description = "获取单据列表资源码Request")
/**
 * 获取单据列表资源码
 */
@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class GetListResourceCodeRequest extends BaseRequest {
    /**
     * JSON keys match the field names; both start null.
     */
    @JsonProperty("pageCode")
    private String pageCode = null;
    @JsonProperty("billDataStatus")
    private String billDataStatus;

}
