/*
 * Adds an extra-values map to Volume, plus a helper that writes a list of approvers as JSON into
 * the inherited approvalProcessInfo field. Unlike the appraisal apply entity, it keeps no object
 * copy of the list.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalUser;
import com.calnelor.elephant.archives.core.business.util.JsonUtils;
import com.calnelor.elephantarchives.entity.Volume;

import java.util.List;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.apache.commons.collections.CollectionUtils;

/**
 * VolumeEntity
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class VolumeEntity extends Volume implements BaseEntity {
    /**
     * Starts as an empty HashMap, so values can be put without a null check.
     */
    private Map<String, Object> ext = new HashMap<>();

    /** The approvers the flow starts with, kept on the volume as its approval process info. */
    public void setApprovalProcessInfos(List<ApprovalUser> processInfos) {
        // For null or empty input nothing is written, so any earlier approvalProcessInfo is kept.
        // Clearing it needs the plain setter.
        if (CollectionUtils.isNotEmpty(processInfos)) {
            setApprovalProcessInfo(JsonUtils.toJsonString(processInfos));
        }
    }
}
