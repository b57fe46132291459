/*
 * Result object built through the Lombok builder, reporting a voucher count, a list of voucher
 * numbers and an error message.
 */
package com.calnelor.elephant.archives.client.dto.volume;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class ConfirmResponse {
    @ApiModelProperty(value = "凭证数量")
    private Integer voucherCount;

    @ApiModelProperty(value = "凭证号断")
    private List<Long> voucherSegment;

    @ApiModelProperty(value = "异常信息")
    private String errMsg;
}
