/*
 * Holds one volume pre-appraisal request: the apply id, the volume ids, the appraisal type, a
 * renew year and a comment.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephantarchives.dict.AppraisalType;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class VolumePreAppraisalEntity {

    private Long applyId;

    private List<Long> volumeIds;

    private AppraisalType appraisalType;

    private Long renewYear;

    private String comment;
}
