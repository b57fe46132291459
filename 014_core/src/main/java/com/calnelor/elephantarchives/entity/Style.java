/*
 * Carries one style record as a Lombok bean with chained setters, converted to and from an untyped
 * map through OQSMaps.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity style of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class Style {
    /**
     * EnableStatus is a String rather than a Boolean, and it is the only Style field
     * EntityMeta.Style names.
     */
    private String enableStatus;
    private String biNo;
    private String businessType;
    private String largeType;
    private String name;
    private String smallType;
    private LocalDateTime createTime;
    private Long createUserId;
    private String createUserName;
    private String tenantCode;
    private Long tenantId;
    private LocalDateTime updateTime;
    private Long updateUserId;
    private String updateUserName;

    /**
     * Hands a new Style to OQSMaps.fromMap and returns that call's result. The raw Map parameter
     * leaves keys and value types unchecked at compile time.
     */
    public static Style fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new Style());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, Style.class);
    }
}
