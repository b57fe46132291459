/*
 * Exception record linked to an entity by id and type and to a rule by id and type, with its text
 * and cancel flag. fromOQSMap and toOQSMap route map conversion through OQSMaps.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity archiveExceptionInfo of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class ArchiveExceptionInfo {
    private Long entityId;
    /**
     * Plain String, so no setter here limits it to a fixed set of codes.
     */
    private String isCancel;
    private Long ruleId;
    private String entityType;
    private Long id;
    private String info;
    private String ruleType;
    private String tenantCode;
    private Long tenantId;
    private String type;

    public static ArchiveExceptionInfo fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new ArchiveExceptionInfo());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, ArchiveExceptionInfo.class);
    }
}
