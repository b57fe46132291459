/*
 * Request naming appraisal applications by id; equals and hashCode include the inherited
 * BaseRequest fields through callSuper.
 */
package com.calnelor.elephant.archives.client.dto.volume;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

import javax.validation.constraints.NotEmpty;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 *Description:类VolumeAppraisalDeleteRequest
 */

@Data
@EqualsAndHashCode(callSuper = true)
public class VolumeAppraisalDeleteRequest extends BaseRequest{
    /**
     * Read from the JSON key apply_ids; bean validation rejects a null or empty list.
     */
    @NotEmpty(message = "鉴定申请单")
    @JsonProperty("apply_ids")
    private List<Long> applyIds;
}
