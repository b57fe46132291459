/*
 * Carries one volumeAppraisalRelation record as a Lombok bean with chained setters, converted to
 * and from an untyped map through OQSMaps.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity volumeAppraisalRelation of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class VolumeAppraisalRelation {
    private LocalDateTime appraisalTime;
    private Long appraisalUserId;
    private String appraisalUserName;
    private Long id;
    /**
     * RenewYear is a Long, unlike the LocalDateTime year fields of InventoryFlow and
     * VolumeAppraisalApply.
     */
    private Long renewYear;
    private String status;
    private String type;
    /**
     * VolumeId, applyId and originWarehouseId are Long, the same type as the id fields of Volume,
     * VolumeAppraisalApply and Warehouse.
     */
    private Long volumeId;
    private String comment;
    private Long applyId;
    private Long originWarehouseId;
    private LocalDateTime createTime;
    private Long createUserId;
    private String createUserName;
    private String tenantCode;
    private Long tenantId;
    private LocalDateTime updateTime;
    private Long updateUserId;
    private String updateUserName;

    public static VolumeAppraisalRelation fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new VolumeAppraisalRelation());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, VolumeAppraisalRelation.class);
    }
}
