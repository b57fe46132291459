/*
 * Request naming a voucher and the bills to add to it or remove from it; it carries no flag saying
 * which operation applies.
 */
package com.calnelor.elephant.archives.core.facade.dto.sort;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * 单据操作（新增/移除）
 */
@ApiModel(description = "单据操作（新增/移除）")
@Data
public class BillOperateDto extends BaseRequest {

    /**
     * Required; a null value fails validation.
     */
    @ApiModelProperty("凭证id")
    @NotNull(message = "凭证id不能为空")
    private Long voucherId;

    /**
     * A null or empty list is rejected.
     */
    @ApiModelProperty("单据id")
    @NotEmpty(message = "单据id不能为空")
    private List<Long> billIds;
}
