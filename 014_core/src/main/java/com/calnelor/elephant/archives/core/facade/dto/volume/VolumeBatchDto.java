/*
 * One batch entry pairing a voucher number segment list with a volumeOrder value.
 */
package com.calnelor.elephant.archives.core.facade.dto.volume;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

@Data
public class VolumeBatchDto {
    @ApiModelProperty(value = "凭证号段")
    private List<Long> segment;
    private Long volumeOrder;
}
