/*
 * Carries company, accounting period and voucher type as a plain Lombok @Data bean with no
 * validation constraints.
 */
package com.calnelor.elephant.archives.client.dto.volume;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
public class ConfirmRequest {
    @ApiModelProperty(value = "公司ID")
    private Long companyId;

    @ApiModelProperty(value = "会计期间")
    private Long accountingPeriod;

    @ApiModelProperty(value = "凭证类型")
    private String voucherType;
}
