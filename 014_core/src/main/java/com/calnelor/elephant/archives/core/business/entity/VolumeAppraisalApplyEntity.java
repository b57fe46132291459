/*
 * Adds an extra-values map to a VolumeAppraisalApply, along with the approver list in object form.
 * setApprovalProcessInfos keeps that list and writes it as JSON into the inherited
 * approvalProcessInfo field.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalUser;
import com.calnelor.elephant.archives.core.business.util.JsonUtils;
import com.calnelor.elephantarchives.entity.VolumeAppraisalApply;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * VolumeAppraisalApplyEntity
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class VolumeAppraisalApplyEntity extends VolumeAppraisalApply implements BaseEntity {
    /**
     * Starts as an empty HashMap, so values can be put without a null check.
     */
    private Map<String, Object> ext = new HashMap<>();
    private List<ApprovalUser> approvalUsers;

    /** The approvers the flow starts with, kept on the apply as its approval process info. */
    public VolumeAppraisalApplyEntity setApprovalProcessInfos(List<ApprovalUser> processInfos) {
        // The list is stored even when it is null or empty.
        this.approvalUsers = processInfos;
        // For null or empty input, the JSON field is left unchanged. It can then disagree with
        // approvalUsers, which was just overwritten.
        if (CollectionUtils.isNotEmpty(processInfos)) {
            setApprovalProcessInfo(JsonUtils.toJsonString(processInfos));
        }
        // Returns this so further setters can be chained.
        return this;
    }
}
