package com.calnelor.elephant.archives.core.facade.dto.volume;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Data;

/**
 * 凭证集出库命令.
 */
@Data
public class VolumeOutbound extends BaseRequest {

    /**
     * 凭证集ID.
     */
    @NotNull
    private List<Long> ids;

    /**
     * 出库原因.
     */
    @Size(max = 200, message = "原因长度不能大于200")
    private String outboundReason;
}
