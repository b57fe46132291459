/*
 * Request naming a company, accounting period and voucher type, with Lombok @Data accessors; its
 * equals and hashCode compare only these fields, not inherited ones.
 */
package com.calnelor.elephant.archives.core.facade.dto.volume;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
public class ConfirmRequest extends BaseRequest {
    @ApiModelProperty(value = "公司ID")
    private Long companyId;
    @ApiModelProperty(value = "会计期间")
    private Long accountingPeriod;
    @ApiModelProperty(value = "凭证类型")
    private String voucherType;
}
