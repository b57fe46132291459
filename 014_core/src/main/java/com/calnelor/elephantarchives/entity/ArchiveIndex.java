/*
 * Index node that places an entity, by id and type, under a parent entity, with level, left and
 * right values, voucher and org links, status flags and audit fields. fromOQSMap and toOQSMap
 * convert it through OQSMaps.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity archiveIndex of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class ArchiveIndex {
    private String custodyFormType;
    private Long entityId;
    private String entityType;
    /**
     * Status-like fields such as this one are Strings, so their setters accept any text, not only
     * dictionary codes.
     */
    private String exceptionFlag;
    private String invoiceType;
    private Long leftValue;
    private String materialStatus;
    private Long rightValue;
    private Long voucherId;
    private String businessType;
    private LocalDateTime createTime;
    private Long createUserId;
    private String createUserName;
    private String deleteFlag;
    private String directionType;
    private Long id;
    private String imageOrder;
    private Long level;
    private Long orgId;
    private Long parentEntityId;
    private String parentEntityType;
    private String tenantCode;
    private Long tenantId;
    /**
     * LocalDateTime has no zone or offset, so the stored value is a local wall-clock time.
     */
    private LocalDateTime updateTime;
    private Long updateUserId;
    private String updateUserName;

    public static ArchiveIndex fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new ArchiveIndex());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, ArchiveIndex.class);
    }
}
