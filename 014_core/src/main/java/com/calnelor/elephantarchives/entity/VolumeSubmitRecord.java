/*
 * Carries one volumeSubmitRecord record as a Lombok bean with chained setters, converted to and
 * from an untyped map through OQSMaps.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity volumeSubmitRecord of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class VolumeSubmitRecord {
    private String createUserName;
    /**
     * Shares submitName and voucherCount with VolumePartitionRecord, with the same types, and adds
     * the six create/update fields and the tenant fields.
     */
    private Long voucherCount;
    private String submitName;
    private LocalDateTime createTime;
    private Long createUserId;
    private String tenantCode;
    private Long tenantId;
    private LocalDateTime updateTime;
    private Long updateUserId;
    private String updateUserName;

    public static VolumeSubmitRecord fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new VolumeSubmitRecord());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, VolumeSubmitRecord.class);
    }
}
