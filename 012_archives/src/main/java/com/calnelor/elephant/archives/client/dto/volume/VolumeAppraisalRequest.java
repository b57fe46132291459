/*
 * Identifies an appraisal application by id and carries a free-text remark with it.
 */
package com.calnelor.elephant.archives.client.dto.volume;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * VolumeAppraisalRequest
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class VolumeAppraisalRequest extends BaseRequest {
    private Long applyId;
    private String remark;
}
