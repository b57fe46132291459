/*
 * Detail view of a volume: its voucher list plus volume and borrow status strings, with Lombok
 * @Data accessors.
 */
package com.calnelor.elephant.archives.core.facade.dto.volume;

import com.calnelor.elephant.archives.core.facade.dto.VoucherDto;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

/**
 * 功能描述: 档案详情信息Dto
 *
 */
@Data
public class VolumeDetailDto {
    /**
     * Package-visible field, so code in this package can also use it directly.
     */
    @ApiModelProperty(value = "凭证列表")
    List<VoucherDto> voucherDtos;
    @ApiModelProperty(value = "分册状态")
    private String status;
    @ApiModelProperty(value = "借阅状态")
    private String borrowStatus;
}
