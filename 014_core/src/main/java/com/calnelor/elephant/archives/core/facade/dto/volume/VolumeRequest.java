/*
 * Carries the ids of the volumes to act on and an order number, plus the fields inherited from
 * BaseRequest.
 */
package com.calnelor.elephant.archives.core.facade.dto.volume;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * VolumeRequest
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class VolumeRequest extends BaseRequest {
    private List<Long> ids;
    private Long volumeOrder;
}
