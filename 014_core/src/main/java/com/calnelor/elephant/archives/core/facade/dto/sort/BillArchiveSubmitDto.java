/*
 * Request listing the ids of the vouchers to submit.
 */
package com.calnelor.elephant.archives.core.facade.dto.sort;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotEmpty;

import lombok.Data;

/**
 * 凭证提交
 */
@ApiModel(description = "凭证提交")
@Data
public class BillArchiveSubmitDto extends BaseRequest {

    /**
     * At least one id is required, so a null or empty list fails validation.
     */
    @ApiModelProperty("凭证id")
    @NotEmpty(message = "凭证id不能为空")
    private List<Long> voucherIds;

}
