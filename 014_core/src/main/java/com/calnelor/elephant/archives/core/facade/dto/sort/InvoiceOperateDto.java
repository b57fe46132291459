/*
 * Request naming a voucher and the invoices to add to it or remove from it; both fields must be
 * present for validation to pass.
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
 * 发票档案操作（新增/移除）
 */
@ApiModel(description = "发票档案操作（新增/移除）")
@Data
public class InvoiceOperateDto extends BaseRequest {

    @ApiModelProperty("凭证id")
    @NotNull(message = "凭证id不能为空")
    private Long voucherId;

    /**
     * A null or empty list is rejected, and duplicate ids are not filtered out.
     */
    @ApiModelProperty("发票id")
    @NotEmpty(message = "发票id不能为空")
    private List<Long> invoiceIds;

}
