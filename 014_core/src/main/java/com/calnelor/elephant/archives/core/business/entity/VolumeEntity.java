package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalUser;
import com.calnelor.elephantarchives.entity.Volume;

import java.util.List;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * VolumeEntity
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class VolumeEntity extends Volume implements BaseEntity {
    private Map<String, Object> ext = new HashMap<>();
    private List<ApprovalUser> approvalProcessInfos;
}
