/*
 * Lists the volume ids a request acts on, on top of the shared BaseRequest fields.
 */
package com.calnelor.elephant.archives.client.dto.volume;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotEmpty;

import lombok.Data;

@Data
public class UnVoucherVolumeRequest extends BaseRequest {

    /**
     * Bean validation rejects a null or empty list.
     */
    @NotEmpty(message = "分册号不能为空")
    @ApiModelProperty("分册ids")
    private List<Long> volumeIds;
}
