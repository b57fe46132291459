/*
 * Response built through the Lombok builder, reporting a voucher count, voucher number segments
 * and an error message text.
 */
package com.calnelor.elephant.archives.core.facade.dto.volume;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ConfirmResponse {
    @ApiModelProperty(value = "凭证数量")
    private Integer voucherCount;
    @ApiModelProperty(value = "凭证号断")
    private List<Long> voucherSegment;
    @ApiModelProperty(value = "异常信息")
    private String errMsg;

}
