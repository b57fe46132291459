/*
 * Pairs a voucher number segment with a volume order number, adding both to the inherited
 * BaseRequest fields.
 */
package com.calnelor.elephant.archives.client.dto.volume;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

@Data
public class VolumeBatchDto extends BaseRequest {
    @ApiModelProperty(value = "凭证号段")
    private List<Long> segment;

    @ApiModelProperty(value = "册次号")
    private Long volumeOder;
}
