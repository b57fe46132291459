/*
 * Request that triggers a comparison for a bill, with Lombok accessors and Swagger labels; only
 * userCode is validated.
 */
package com.calnelor.elephant.image.openapi.client.model;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class TriggerCompareRequestDTO {

    @ApiModelProperty(value = "billCode")
    private String billCode;

    @ApiModelProperty(value = "businessTypes")
    private List<String> businessTypes;

    /**
     * Kept as a plain string, with no format enforced.
     */
    @ApiModelProperty(value = "createTime")
    private String createTime;

    @ApiModelProperty(value = "userCode")
    @NotNull(message = "【userCode】不能为空")
    private String userCode;
}
