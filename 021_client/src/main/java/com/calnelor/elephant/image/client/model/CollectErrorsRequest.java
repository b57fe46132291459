package com.calnelor.elephant.image.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;

import lombok.Data;

/**
 * CollectErrorsRequest
 * 单据退回接口
 *
 */
@ApiModel(description = "单据退回接口")
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
public class CollectErrorsRequest extends BaseRequest  {

    /**
     * 发票批次号
     */
    @JsonProperty("pageCode")
    private String pageCode;

    /**
     * 识别错误信息
     */
    @JsonProperty("errors")
    private String errors;

}
