/*
 * Links one appraisal application to a list of volumes, read from snake_case JSON keys.
 */
package com.calnelor.elephant.archives.client.dto.volume;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 *Description:类VolumeAppraisalRelationRequest
 */

@Data
@EqualsAndHashCode(callSuper = true)
public class VolumeAppraisalRelationRequest extends BaseRequest{
    /**
     * Neither field carries a validation constraint, so either may arrive null.
     */
    @JsonProperty("apply_id")
    private Long applyId;
    @JsonProperty("volume_ids")
    private List<Long> volumeIds;
}
