/*
 * Carries one volumeAppraisalApply record as a Lombok bean with chained setters, converted to and
 * from an untyped map through OQSMaps.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity volumeAppraisalApply of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class VolumeAppraisalApply {
    private LocalDateTime appraisalFinishTime;
    /**
     * The six approval fields use names and String types taken from Volume's approval group, and
     * they are a subset of it.
     */
    private String approvalRejectFlag;
    private String approvalProcessInfo;
    private String approvalStatus;
    private String businessNo;
    private Long id;
    private String remark;
    /**
     * VolumeCount is a String here, as it is on Volume.
     */
    private String volumeCount;
    /**
     * Year is a LocalDateTime, as on InventoryFlow, not a numeric year.
     */
    private LocalDateTime year;
    private String approvalRejecter;
    private String approvalFlowNo;
    private String approvalBusinessKey;
    private LocalDateTime createTime;
    private Long createUserId;
    private String createUserName;
    private String tenantCode;
    private Long tenantId;
    private LocalDateTime updateTime;
    private Long updateUserId;
    private String updateUserName;

    public static VolumeAppraisalApply fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new VolumeAppraisalApply());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, VolumeAppraisalApply.class);
    }
}
