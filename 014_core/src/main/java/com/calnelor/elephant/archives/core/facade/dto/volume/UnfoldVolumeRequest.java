/*
 * Request naming, by ID, the volumes to unfold, with Lombok @Data accessors.
 */
package com.calnelor.elephant.archives.core.facade.dto.volume;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

import lombok.Data;

/**
 * 展开凭证集请求
 */
@Data
public class UnfoldVolumeRequest extends BaseRequest {
    private List<Long> volumeIds;
}
