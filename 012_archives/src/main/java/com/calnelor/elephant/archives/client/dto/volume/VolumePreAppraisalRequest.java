/*
 * Pre-appraisal request for a volume. It adds a required result type, an optional renewal year and
 * a free-text comment to the fields inherited from the appraisal relation request.
 */
package com.calnelor.elephant.archives.client.dto.volume;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Equality and hash code also include the parent's fields.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class VolumePreAppraisalRequest extends VolumeAppraisalRelationRequest {

    @NotBlank(message = "鉴定结果不能为空")
    @JsonProperty(value = "result_type")
    private String resultType;

    @JsonProperty(value = "renew_year")
    private Long renewYear;

    /**
     * There is no JsonProperty here, so this field binds under its own name.
     */
    private String comment;

}
