/*
 * Response data for one volume: the vouchers it holds, plus its volume status and borrow status as
 * plain strings.
 */
package com.calnelor.elephant.archives.client.dto.volume;

import com.calnelor.elephant.archives.core.facade.dto.VoucherDto;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

@Data
public class VolumeDetailDto {

    @ApiModelProperty(value = "凭证列表")
    List<VoucherDto> voucherDtos;

    @ApiModelProperty(value = "分册状态")
    private String status;

    @ApiModelProperty(value = "借阅状态")
    private String borrowStatus;
}
