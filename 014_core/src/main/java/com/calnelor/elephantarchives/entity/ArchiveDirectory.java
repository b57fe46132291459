/*
 * Archive directory node with a parent id, level, left and right values, count and ordering
 * string, plus tenant and audit fields. Lombok generates accessors whose setters return this, and
 * OQSMaps converts the node to and from a map.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity archiveDirectory of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class ArchiveDirectory {
    private Long count;
    private Long leftValue;
    private Long level;
    private Long parentId;
    private Long rightValue;
    private String use;
    private LocalDateTime createTime;
    private Long createUserId;
    private String createUserName;
    private String deleteFlag;
    private String directoryName;
    private String directoryNo;
    /**
     * Held as a String, so a text comparison would place "10" before "9".
     */
    private String directoryOrder;
    private Long id;
    private String tenantCode;
    private Long tenantId;
    private LocalDateTime updateTime;
    private Long updateUserId;
    private String updateUserName;

    public static ArchiveDirectory fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new ArchiveDirectory());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, ArchiveDirectory.class);
    }
}
