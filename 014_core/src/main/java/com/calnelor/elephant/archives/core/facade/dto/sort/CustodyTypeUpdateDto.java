/*
 * Request changing the custody type of the record identified by id.
 */
package com.calnelor.elephant.archives.core.facade.dto.sort;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * 更新保管状态参数
 */
@ApiModel(description = "更新保管状态参数")
@Data
public class CustodyTypeUpdateDto extends BaseRequest {

    @ApiModelProperty("id")
    @NotNull(message = "id不能为空")
    private Long id;

    @ApiModelProperty("保管形式")
    @NotBlank(message = "保管形式不能为空")
    private String custodyType;

}
