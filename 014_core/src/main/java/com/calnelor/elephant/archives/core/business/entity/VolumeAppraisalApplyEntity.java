package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalUser;
import com.calnelor.elephantarchives.entity.VolumeAppraisalApply;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * VolumeAppraisalApplyEntity
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class VolumeAppraisalApplyEntity extends VolumeAppraisalApply implements BaseEntity {
    private Map<String, Object> ext;
    private List<ApprovalUser> approvalUsers;
    private List<ApprovalUser> approvalProcessInfos;
}
