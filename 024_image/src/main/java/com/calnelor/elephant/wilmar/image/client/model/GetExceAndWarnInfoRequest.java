/*
 * Request carrying an image id and an integer image type, both null until set. With callSuper =
 * false, equals and hashCode use just these two fields, and the JSON names match the field names.
 */
package com.calnelor.elephant.wilmar.image.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@ApiModel(description = "获取异常预警信息Request")
/**
 * 获取异常预警信息
 */
@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class GetExceAndWarnInfoRequest extends BaseRequest {
    @JsonProperty("imageId")
    private Long imageId = null;
    @JsonProperty("imageType")
    private Integer imageType = null;

}
